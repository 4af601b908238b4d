/*
 * Static view helpers that draw text wrapped to a pixel width, count whole years between two
 * calendars, dim and reset a view when disabling it, and check an email string against a pattern.
 * The methods share no state.
 */
package com.brilalix.mortgage.android.hk.applynow;

import android.MTEL.spinner.MTELSpinner;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.RadioButton;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewUtils {
    /**
     * Draws text, automatically wrapping to the specified width.
     */
    public static void drawWrappedText(Canvas c, Paint p, float x, float y, int w, CharSequence text) {
        int start, len, fitLen, remaining, advance;
        float drawY = y;
        // Holds the last index rather than the length, so the loop runs while start is at or before
        // the last character.
        int textLength = (text.length() - 1);
        int lineHeight = p.getFontMetricsInt(null);

        // Each pass draws one line. fitLen shrinks until the measured run fits w, len backs up to
        // just after the last whitespace, and a newline cuts the line short. Example: for "ab cd"
        // where only four characters fit, fitLen is 4 and len backs to 3 ("ab "), then the next
        // pass draws "cd".
        for (start = 0; start <= textLength; start += advance) {
            remaining = (textLength - start) + 1;

            fitLen = remaining;
            // Does it fit?
            while ((fitLen > 0) && p.measureText(text, start, start + fitLen) > w)
                fitLen--;

            len = fitLen;
            if (fitLen < remaining) {
                // Too long for the width
                // Stop at the word boundary
                while (len > 0 && !Character.isWhitespace(text.charAt(start + len - 1)))
                    len--;
            }
            boolean explicitNewline = false;
            // Check in case it was an explicit newline
            for (int i = 0; i < len; i++)
                if (text.charAt(start + i) == '\n') {
                    explicitNewline = true;
                    len = i;
                    break;
                }
            // No word boundary found: break at the fitted length
            if (len < 1 && !explicitNewline)
                len = fitLen;

            if (len > 0)
                c.drawText(text, start, start + len, x, drawY, p);
            // A newline is consumed but not drawn, so a newline at the start of a line yields a
            // blank line with advance 1.
            advance = len + (explicitNewline ? 1 : 0);
            // Advance to the next line
            drawY += lineHeight;
            // When not even one character fits and no newline was hit, advance is 0; breaking here
            // prevents an endless loop.
            if (advance < 1)
                break;
        }
    }

    public static int getFullYearsBetween(Calendar startCal, Calendar endCal) {
        int years = endCal.get(Calendar.YEAR) - startCal.get(Calendar.YEAR);

        // && binds tighter than ||, so a year is taken off when the end month is earlier, or when
        // the month is the same and the end day is earlier. Example: month 5 day 15 to month 5 day
        // 14, ten years later, gives 9.
        if (startCal.get(Calendar.MONTH) > endCal.get(Calendar.MONTH) || startCal.get(Calendar.MONTH) == endCal.get(Calendar.MONTH)
                && startCal.get(Calendar.DATE) > endCal.get(Calendar.DATE)) {
            return years - 1;
        } else {
            return years;
        }
    }

    public static void setViewEnabled(View v, boolean enabled) {
        v.setEnabled(enabled);
        if (enabled) {
            v.clearAnimation();
        } else {
            // A zero-length animation with fillAfter keeps the view at half opacity until
            // clearAnimation runs when it is re-enabled.
            AlphaAnimation anim = new AlphaAnimation(0.5f, 0.5f);
            anim.setDuration(0);
            anim.setFillAfter(true);
            v.startAnimation(anim);
        }
        if (!enabled && v instanceof RadioButton) {

        }
        if (!enabled && v instanceof MTELSpinner) {
            MTELSpinner sp = (MTELSpinner) v;
            if (sp.type.equals("date")) {
                sp.setDate(null);
            } else {
                sp.setSelected(-1);
            }
        }
        if (!enabled && v instanceof EditText) {

        }
    }

    public static boolean isValidEmail(String email) {
        String pattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

        Pattern pat = Pattern.compile(pattern);
        Matcher mat = pat.matcher(email);
        return mat.matches();
    }
}
