/*
 * Renders a ShareBean into a white ARGB bitmap. The bitmap has a centred logo asset at the top, an
 * optional wrapped prompt, and then each transinfo entry as a key column and a value column, or as
 * one full-width value. The bitmap height is computed before drawing by totalRowCount and
 * countLines. These run the same wrapText routine, at the same text size, that the drawing loop
 * uses, so the measuring pass and the drawing pass must stay in step. wrapText breaks text by
 * measured glyph widths and splits on newlines. For language "EN" it switches to wrapTextByWord to
 * break at spaces. The method returns null when the logo asset cannot be read.
 */
package com.brilalix.mortgage.android.hk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.brilalix.mortgage.android.hk.bean.LabelTextBean;
import com.brilalix.mortgage.android.hk.bean.ShareBean;
import com.brilalix.mortgage.android.hk.constants.PictureDrawerConfig;
import com.ncbhk.mortgage.android.hk.R;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class ImageRenderer {
    /**
     * Builds a new array holding first followed by second. Arrays.copyOf keeps first's runtime
     * component type. For example, ["a"] plus ["b","c"] gives ["a","b","c"]. Neither argument may
     * be null.
     */
    public static <T> T[] concatArrays(T[] first, T[] second) {
        T[] result= Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return  result;
    }

    public static Bitmap createTransactionImage(Context context, ShareBean shareBean, String language) {
        // 计算总行数, 取高
        float valuePercent = PictureDrawerConfig.RIGHT_RATIO;
        float labelPercent = PictureDrawerConfig.LEFT_RATIO;
        // The content width is 1024 minus 128 on each side, which is 768. Both column widths are
        // truncated fractions of it. With a LEFT_RATIO of 0.4, for example, labelWidth is
        // (int)(768 × 0.4) = 307.
        int width = 1024 - 128 - 128;
        int labelWidth = (int)(width * labelPercent);
        int valueWidth = (int)(width * valuePercent);
        Paint paint = new Paint();

        paint.setColor(context.getResources().getColor(R.color.gray_text));

        paint.setAntiAlias(true);
        Typeface mainfont = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        paint.setTypeface(mainfont);
        paint.setTextSize(PictureDrawerConfig.TEXT_SIZE_PROMPT);

        String prompt = shareBean.getPrompt();
        // The prompt wraps at a fixed 808 px, wider than the 768 content width. It is measured at
        // TEXT_SIZE_PROMPT, so the text size must be set before this call.
        String[] promptRows = wrapText(prompt, 808, paint, language);

        // Entry rows are counted at TEXT_SIZE, the same size used to draw them below. If only one
        // of the two sizes changed, the bitmap would come out too short or too tall.
        paint.setTextSize(PictureDrawerConfig.TEXT_SIZE);
        int totalRows = totalRowCount(1024 - 128 - 128, paint, shareBean.getTransinfo(), language);
        try {
            Bitmap bmpLogo = BitmapFactory.decodeStream(context.getAssets().open("boc.png"));
            // The height is logo + 80 top + 80 gap, plus 44 per prompt row + 80 when there is a
            // prompt, plus 55 per entry row, plus LINE_SPACING per entry, plus 80 bottom. For
            // example, a 100 px logo, 2 prompt rows, and 5 rows over 3 entries with LINE_SPACING
            // 10 give 260 + 168 + 275 + 30 + 80 = 813.
            Bitmap bitmap = Bitmap.createBitmap(PictureDrawerConfig.PIC_WIDTH,
                    bmpLogo.getHeight() + 80 + 80 + (TextUtils.isEmpty(prompt) ? 0 : 44 * promptRows.length + 80) + totalRows * 55 + PictureDrawerConfig.LINE_SPACING * shareBean.getTransinfo().size() + 80,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            // The logo is centred horizontally, with its top at y = 80.
            canvas.drawBitmap(bmpLogo, (bitmap.getWidth() - bmpLogo.getWidth()) / 2, 80, paint);

            paint.setTextSize(PictureDrawerConfig.TEXT_SIZE_PROMPT);
            if (!TextUtils.isEmpty(prompt)) {
                for (int i = 0; i < promptRows.length; i++) {
                    // Prompt baselines start 44 px below the 160 + logo height mark and are spaced
                    // 44 px apart.
                    canvas.drawText(promptRows[i], PictureDrawerConfig.MARGIN_LEFT, 160 + bmpLogo.getHeight() + (i +1)*44, paint);
                }
            }
            paint.setTextSize(PictureDrawerConfig.TEXT_SIZE);
            // y marks where the entry block begins. Each entry's baseline adds i × LINE_SPACING
            // for the gaps between entries and 55 for every row used so far.
            int y = 160 + bmpLogo.getHeight() + (TextUtils.isEmpty(prompt) ? 0 : 44 * promptRows.length + 80);
            int idx = 0;
            for (int i = 0; i < shareBean.getTransinfo().size(); i++) {
                LabelTextBean transInfo = shareBean.getTransinfo().get(i);
                String[] keyRows = new String[0];
                String[] valRows = new String[0];
                // idx is a 1-based running row count. It rises by one per entry here and by extra
                // rows minus one at the end of the loop. For example, if the first entry wraps to
                // 2 rows, it draws at y+55 and y+110. idx then becomes 2, so the next entry starts
                // at y + LINE_SPACING + 165.
                idx += 1;

                // For SPECIAL_KEY and SPECIAL_LEFT_KEY the key is not drawn. keyRows stays empty,
                // and the value wraps across the full 808 px from the left margin. The two keys
                // differ only in colour further down.
                if (PictureDrawerConfig.SPECIAL_KEY.equals(transInfo.getKey())) {
                    valRows = wrapText(transInfo.getValue(), 808, paint, language);
                } else if (PictureDrawerConfig.SPECIAL_LEFT_KEY.equals(transInfo.getKey())) {
                    valRows = wrapText(transInfo.getValue(), 808, paint, language);
                } else {
                    keyRows = wrapText(transInfo.getKey(), labelWidth, paint, language);
                    valRows = wrapText(transInfo.getValue(), valueWidth, paint, language);
                }

                int exTextRows = keyRows.length;
                int exValueRows = valRows.length;

                // The colour is reset for each entry because the value branches below switch it to
                // right_text.
                paint.setColor(context.getResources().getColor(R.color.gray_text));
                for (int k = 0; k < exTextRows; k++) {
                    canvas.drawText(keyRows[k], PictureDrawerConfig.MARGIN_LEFT, y + i * PictureDrawerConfig.LINE_SPACING + (idx + k) * 55, paint);
                }

                if (PictureDrawerConfig.SPECIAL_KEY.equals(transInfo.getKey())) {
                    paint.setColor(context.getResources().getColor(R.color.gray_text));
                    for (int k = 0; k < exValueRows; k++) {
                        canvas.drawText(valRows[k], PictureDrawerConfig.MARGIN_LEFT, y + i * PictureDrawerConfig.LINE_SPACING + (idx + k) * 55, paint);
                    }
                } else if (PictureDrawerConfig.SPECIAL_LEFT_KEY.equals(transInfo.getKey())) {
                    paint.setColor(context.getResources().getColor(R.color.right_text));
                    for (int k = 0; k < exValueRows; k++) {
                        canvas.drawText(valRows[k], PictureDrawerConfig.MARGIN_LEFT, y + i * PictureDrawerConfig.LINE_SPACING + (idx + k) * 55, paint);
                    }
                } else {
                    paint.setColor(context.getResources().getColor(R.color.right_text));
                    for (int k = 0; k < exValueRows; k++) {
                        // In the two-column case, values start at x = 80 plus the label column
                        // width.
                        canvas.drawText(valRows[k], 80 + (width * labelPercent), y + i * PictureDrawerConfig.LINE_SPACING + (idx + k) * 55, paint);
                    }
                }

                // Adds the rows this entry used beyond its first, so the next entry starts below
                // the taller of its key and its value.
                idx += Math.max(exTextRows, exValueRows) - 1;
            }
            return bitmap;
        } catch (IOException e) {
            Logger.logError("PictureEditUtil", e.getMessage());
        }
        // Reached only when the logo asset fails to open. Callers get no bitmap.
        return null;
    }

    /**
     * Mirrors the branch choice in createTransactionImage. For the special keys, wrapping ""
     * yields one empty row, so the value rows, always at least one, decide the count. Any change
     * to the widths or branches in the drawing loop must be copied here.
     */
    private static int countLines(int width, String key, String val, Paint paint, String language) {
        int exTextRows = 0;
        int exValueRows = 0;
        float valuePercent = PictureDrawerConfig.RIGHT_RATIO;
        float labelPercent = PictureDrawerConfig.LEFT_RATIO;

        if (PictureDrawerConfig.SPECIAL_KEY.equals(key)) {
            exTextRows = wrapText("", (int)(width * 0f), paint, language).length;
             exValueRows = wrapText(val, 808, paint, language).length;
        } else if (PictureDrawerConfig.SPECIAL_LEFT_KEY.equals(key)) {
            exTextRows = wrapText("", (int)(width * 0f), paint, language).length;
            exValueRows = wrapText(val, 808, paint, language).length;
        } else {
            exTextRows = wrapText(key, (int)(width * labelPercent), paint, language).length;
            exValueRows = wrapText(val, (int)(width * valuePercent), paint, language).length;
        }
        return  Math.max(exTextRows, exValueRows);
    }
    /**
     * 字符拆分
     */
    private static String[] wrapText(String text, int width, Paint paint, String language) {
        // Null or empty text falls through to a one-element array holding the text itself. Every
        // path returns at least one row, and callers rely on that for their counts.
        if (text != null && text.length() > 0) {
            int len = text.length();
            float[] widths = new float[len];
            // widths[i] is the advance of character i at the paint's current text size.
            paint.getTextWidths(text, widths);

            // Text with embedded newlines is wrapped line by line, and the pieces are joined.
            // split drops trailing empty strings, so "a\n" gives a single element and is not split
            // here.
            String[] brs = text.split("\n");
            if (brs != null && brs.length > 1) {
                String[] total = new String[0];
                for (int i = 0; i < brs.length; i++) {
                    String[] items = wrapText(brs[i], width, paint, language);
                    total = concatArrays(total, items);
                }
                return total;
            }

            // size adds up the ceiling of each glyph width, so it can run slightly ahead of the
            // true float sum.
            int size = 0;
            for (int i = 0; i < len; i++) {
                size += Math.ceil(widths[i]);
                String chars = text.substring(0, i + 1);
                // This triggers on overflow, or on an exact fit when the prefix contains a space.
                // For "EN", a space anywhere in the prefix sends the whole text to word-based
                // wrapping instead.
                if (size > width ||  (size == width && chars.contains(" ") )) {
                    if (chars.contains(" ") && "EN".equalsIgnoreCase(language)){
                        return wrapTextByWord(text, width, paint, language);
                    } else if ((size - width) < (widths[i] * 0.5)){
                        if (text.substring(i + 1).length() == 0) {
                            break;
                        }
                        String[] items ={text.substring(0, i + 1)};
                        String[] t2 ={};
                        t2 = wrapText(text.substring(i + 1).trim(), width, paint, language);
                        return concatArrays(items, t2);
                    }

                    // Otherwise glyph i starts the next line, and the remainder is trimmed before
                    // being wrapped.
                    String[] items ={text.substring(0, i)};
                    String[] t2 ={};
                    t2 = wrapText(text.substring(i).trim(), width, paint, language);

                    return concatArrays(items, t2);
                }
                // An exact fit without spaces breaks after glyph i. Unlike the overflow branches,
                // the remainder here is not trimmed.
                if (size == width && !chars.contains(" ")) {
                    if (text.substring(i + 1).length() == 0) {
                        break;
                    }

                    String[] items ={text.substring(0, i + 1)};
                    String[] t2 ={};
                    t2 = wrapText(text.substring(i + 1), width, paint, language);

                    return  concatArrays(items, t2);
                }
            }
        }

        return new String[]{text};
    }

    /**
     * Sums the per-entry row counts from countLines. The list must be non-null.
     */
    private static int totalRowCount(int width, Paint paint, List<LabelTextBean> transinfo, String language){
        int total = 0;
        for (LabelTextBean transInfo: transinfo) {
            total += countLines(width, transInfo.getKey(), transInfo.getValue(), paint, language);

        }
        return total;
    }

    /**
     * Adds up raw float widths, without the ceiling wrapText applies, and breaks only when the
     * width is strictly exceeded. It cuts after the last space before the overflowing glyph, so
     * with a width that fits "hello wo", "hello world" becomes "hello" then "world". A prefix with
     * no space, meaning one word wider than the line, is split by wrapText, and the rest continues
     * word by word.
     */
    private static String[] wrapTextByWord(String text, int width, Paint paint, String language) {
        int len = text.length();
        float[] widths = new float[len];
        paint.getTextWidths(text, widths);
        float size = 0;

        for (int i = 0; i < len; i++) {
            size += widths[i];
            if (size > width) {
                String s = text.substring(0, i);
                if (s.contains(" ")) {
                    int index = s.lastIndexOf(" ") + 1;
                    String[] items ={text.substring(0, index).trim()};
                    items = concatArrays(items, wrapTextByWord(text.substring(index).trim(), width, paint, language));

                    return items;
                } else {
                    String[] items ={};
                    items = concatArrays(items, wrapText(s.trim(), width, paint, language));
                    items = concatArrays(items, wrapTextByWord(text.substring(i).trim(), width, paint, language));

                    return items;
                }

            }
        }
        return new String[]{text};
    }

}
