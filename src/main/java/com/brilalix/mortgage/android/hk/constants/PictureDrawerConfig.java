/*
 * Fixed numbers for drawing a picture: margins, text sizes, line spacing, column ratios, widths,
 * QR code size and colors.
 */
package com.brilalix.mortgage.android.hk.constants;

import android.graphics.Color;

import com.ncbhk.mortgage.android.hk.R;

public class PictureDrawerConfig {

    public final static int MARGIN_LEFT = 40;
    public final static int MARGIN_LOGO = 80;
    public static final int MARGIN_HEIGHT = 80;//元素上下边界高度

    public static final int TEXT_SIZE = 40;
    public static final int TEXT_SIZE_PROMPT = 29;
    public static final String SPECIAL_KEY = "KEY_FULLLINE";
    public static final String SPECIAL_LEFT_KEY = "LEFT_AND_BLACK";
    public static final int LINE_SPACING = 30;
    public static final int LINE_SPACING_PROMPT = 15;
    /**
     * LEFT_RATIO and RIGHT_RATIO sum to 1.0; applied to PIC_WIDTH 888 they give 310.8 and 577.2.
     */
    public static final float LEFT_RATIO = 0.35f;
    public static final float RIGHT_RATIO = 0.65f;
    public static final int FPS_PIC_WIDTH = 1080;
    public static final int PIC_WIDTH = 888;

    public static final int DISTANCE_PIC_TO_QRCODE = 80;
    public static final int QR_SIZE = 300;

    /**
     * COLOR_BG is a color int, while the three colors below are resource IDs that must be resolved
     * through resources before they can be used as colors.
     */
    public static final int COLOR_BG = Color.WHITE;
    public static final int COLOR_LEFT = R.color.gray_text;
    public static final int COLOR_RIGHT = R.color.right_text;
    public static final int COLOR_PROMPT = R.color.gray_text;

}
