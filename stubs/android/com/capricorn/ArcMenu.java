/*
 * Stand-in for the ArcMenu widget library (com.capricorn), which is not published in a package
 * registry. A view group declared in layouts that shows the items added to it in a row and
 * forwards a click on an item to the listener given with it.
 */
package com.capricorn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class ArcMenu extends LinearLayout {

    public ArcMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addItem(View item, OnClickListener listener) {
        item.setOnClickListener(listener);
        addView(item);
    }

    /**
     * The screens give negative padding to push the real widget's fan off the screen corner; the
     * items here sit in a plain row, which negative padding would squeeze to nothing.
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(Math.max(0, left), Math.max(0, top), Math.max(0, right), Math.max(0, bottom));
    }
}
