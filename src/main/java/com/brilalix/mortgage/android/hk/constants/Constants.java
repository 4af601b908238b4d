/*
 * Holds app-wide constants: a bank ID, result codes, message IDs, request codes for permissions
 * and activity results, image source labels, folder and file names, and two font scales that are
 * mutable static fields.
 */
package com.brilalix.mortgage.android.hk.constants;

public final class Constants {

    public static final String BANK_ID_BOC = "012";

    /**
     * These result codes are Strings, so compare them with equals, not ==.
     */
    public static final String ERROR_CODE ="99";
    public static final String SUCCESS_CODE ="00";

    public static final String CUSTOM_PUSH_PERMISSION = ".custom.push.permission";

    public static final int  MSG_UPLOAD_IMAGE = 16;
    public static final int  MSG_REQUEST_FINISH = 17;
    public static final int  MSG_REQUEST_GOOGLE= 18;
    public static final int  MSG_REQUEST_GET_RATE= 19;

    /**
     * Not final, so this and CURRENT_WEB_FONT_SCALE are shared mutable state that stays 0 until
     * some code assigns it.
     */
    public static float SYSTEM_FONT_SCALE;       //System font scale ratio

    public static float CURRENT_WEB_FONT_SCALE;  //current set Web font scale ratio

    public static final String ACTION_TOKEN_REFRESH =  "mortgage_notify_token_refresh";
    /**
     * Mutable static that starts as an empty string.
     */
    public static String PROPERTY_NAME_E ="";

    public static final String SHARE_DOWNLOAD_PIC_FILE = "BOCMortgage/Picture";
    public static final String TEXT_SIZE = "fontScale";

    public static final String NOMEDIA_FILE_NAME = ".nomedia";   //personal folder use this file to not show image in Gallery
    public static final String SHARE_TYPE_LOCAL = "local";

    /**
     * Permission requestCode
     */
    /* For upload image */
    public static final int REQUEST_CODE_PERMISSION_UPLOAD_IMAGE_CAMERA = 0x1020;
    /**
     * Permission request codes use 0x102x and activity request codes use 0x120x, so the two groups
     * never collide; keep new codes unique within their group.
     */
    public static final int REQUEST_CODE_PERMISSION_UPLOAD_IMAGE_READ_FILE = 0x1021;
    public static final int REQUEST_CODE_UPLOAD_IMAGE_CAMERA = 0x1200;
    public static final int REQUEST_CODE_UPLOAD_IMAGE_PHOTO = 0x1201;
    public static final int REQUEST_CODE_UPLOAD_IMAGE_FILE = 0x1202;

    public static final String IMAGE_SOURCE_FROM_PHOTO = "photo";
    public static final String IMAGE_SOURCE_FROM_CAMERA = "camera";
    public static final String IMAGE_SOURCE_OTHER = "other";

    /*for share transaction record*/
    public static final int REQUEST_CODE_PERMISSION_SHARE_TRANS_RECORD = 0x1022;

    public static final int REQUEST_CODE_PERMISSION_PDF_CHOOSER = 0x1023;
    public static final int REQUEST_CODE_PDF_CHOOSER = 0x1203;
}
