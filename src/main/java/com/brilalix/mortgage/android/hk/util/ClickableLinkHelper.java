/*
 * Turns the first occurrence of the spannable_string resource inside a TextView's text into a
 * colored link that opens a page chosen by language. setClickableLink wraps a click listener in
 * ColorClickableSpan. Clicks call openKfsPage, which picks the url string resource by current
 * language and hands it to BrowserLauncher.openLink.
 */
package com.brilalix.mortgage.android.hk.util;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.brilalix.mortgage.android.hk.share.LanguageManager;
import com.ncbhk.mortgage.android.hk.R;

public class ClickableLinkHelper {

    public static void setClickableLink(final Context context, TextView tv, int mClickableLinkColor) {
        // The span is applied to a trimmed copy, and that copy replaces the view's text, so
        // surrounding whitespace is removed.
        String tvString = tv.getText().toString().trim();
        String clickableString = context.getResources().getString(R.string.spannable_string);
        SpannableString textSpan = new SpannableString(tvString);
        ColorClickableSpan colorClickableSpan = new ColorClickableSpan(mClickableLinkColor, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openKfsPage(context);
            }
        });
        // If the resource text is absent, indexOf returns -1 and setSpan rejects the range with an
        // exception.
        textSpan.setSpan(colorClickableSpan, tvString.indexOf(clickableString),
                tvString.indexOf(clickableString) + clickableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(textSpan);
        // LinkMovementMethod is what routes touches on the span to its onClick.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private static class ColorClickableSpan extends ClickableSpan {
        private int color;
        private View.OnClickListener listener;

        public ColorClickableSpan(int color, View.OnClickListener listener) {
            this.color = color;
            this.listener = listener;
        }

        @Override
        public void onClick(View widget) {
            listener.onClick(widget);
        }

        /**
         * Sets only the color and skips the superclass, so no underline is applied.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(color);
        }
    }

    private static void openKfsPage(Context context) {
        String url;
        // zh_CN and zh_TW get their own url resources; any other value falls back to
        // config_kfs_en.
        switch (LanguageManager.getCurrentLanguage()) {
            case "zh_CN":
                url = context.getString(R.string.config_kfs_sc);
                break;
            case "zh_TW":
                url = context.getString(R.string.config_kfs_tc);
                break;
            default:
                url = context.getString(R.string.config_kfs_en);
        }
        BrowserLauncher.openLink(context, url);
    }
}
