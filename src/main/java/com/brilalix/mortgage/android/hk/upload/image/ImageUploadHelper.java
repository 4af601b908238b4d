/*
 * Starts image or PDF selection through the camera, the gallery, the document or PDF picker, or a
 * chooser dialog. When the activity result returns, it runs CompressTask off the main thread to
 * validate and compress the picked file. CompressTask reads limits from the bizParams JSON, checks
 * the file size and its type by leading bytes, builds a unique name and calls
 * ImageCompressor.compressImage into COMPRESSED_DIR. It turns the outcome into a result code and
 * reports it to a CompressListener on the main thread. The directory fields are static and stay
 * empty until initDirs fills them, so initDirs must run before createImageFilePath,
 * inputStreamToFile or CompressTask use them.
 */
package com.brilalix.mortgage.android.hk.upload.image;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.brilalix.mortgage.android.hk.bean.SelectImageBean;
import com.brilalix.mortgage.android.hk.constants.Constants;
import com.brilalix.mortgage.android.hk.util.FileUtil;
import com.brilalix.mortgage.android.hk.util.Logger;
import com.ncbhk.mortgage.android.hk.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ImageUploadHelper {

    /**
     * Maps uppercase hex signatures to type names; the static block fills it and getFileType reads
     * it.
     */
    public static final HashMap<String, String> FILE_TYPE_SIGNATURES = new HashMap<>();

    private final static String TAG = "b";
    /**
     * Set together by initDirs; until then these are empty strings.
     */
    public static String BASE_DIR = "";
    public static String CAMERA_DIR = "";
    public static String COMPRESSED_DIR = "";
    public static String TEMP_DIR = "";

    /**
     * Writes two uppercase hex digits per byte, padding values below 0x10 with a leading 0, so
     * {0xFF, 0x0A} gives "FF0A". Null or empty input gives null.
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null && bytes.length > 0) {
            for (int i = 0; i < bytes.length; i++) {
                int v = bytes[i] & 0xFF;
                String hv = Integer.toHexString(v).toUpperCase();
                if (hv.length() < 2) {
                    sb.append(0);
                }
                sb.append(hv);
            }
            return sb.toString();
        } else {
            return null;
        }
    }

    /**
     * Returns the bean only when fileMaxSize is positive and the thumbnail sizes are non-negative,
     * and, unless sourceType is "other", the compress sizes too; zero passes. A parse failure, a
     * missing field or a non-numeric value ends in the catch and returns null.
     */
    public static SelectImageBean parseSelectImageBean(String bizparams) {
        SelectImageBean selectImageBean;
        try {
            selectImageBean = JSON.parseObject(bizparams, SelectImageBean.class);
            long fileSize = Long.parseLong(selectImageBean.getFileMaxSize());
            if (fileSize <= 0) {
                return null;
            }
            if (!"other".equals(selectImageBean.getSourceType())) {
                int compressHeight = Integer.parseInt(selectImageBean.getCompressHeight());
                int compressWidth = Integer.parseInt(selectImageBean.getCompressWidth());
                if (compressWidth < 0 || compressHeight < 0) {
                    return null;
                }
            }
            int thumbHeight = Integer.parseInt(selectImageBean.getThumbnailHeight());
            int thumbWidth = Integer.parseInt(selectImageBean.getThumbnailWidth());
            if (thumbWidth < 0 || thumbHeight < 0) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }

        return selectImageBean;
    }

    /**
     * Builds a path in CAMERA_DIR named by the current time to the millisecond plus ".jpg",
     * creating the directory if needed. The file itself is not created here.
     */
    public static String createImageFilePath(Context context) {
        File file = new File(CAMERA_DIR);
        if (!file.exists()) {
            file.mkdirs();
        }
        String fileName = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
        file = new File(file.getPath() + File.separator + fileName + ".jpg");

        return file.getPath();
    }

    /**
     * Calls initDirs first, so it works before any other setup. COMPRESSED_DIR ends with a slash,
     * so name is appended directly. Returns null when no such file exists.
     */
    public static File getCompressedFile(Context context, String name) {
        initDirs(context);
        File file = new File(COMPRESSED_DIR + name);
        if (!file.exists()) {
            return null;
        }

        return file;
    }

    /**
     * Only the first 3 bytes are read, and they are matched as a prefix of each known signature,
     * or a shorter signature is matched as a prefix of them.
     * Longer signatures are therefore checked by their first 3 bytes alone. A short or empty file
     * gives a null or partial hex string.
     */
    public static String getFileType(String path) {
        InputStream is = null;
        try {
            is = new FileInputStream(path);
            byte[] bytes = new byte[3];
            is.read(bytes, 0, bytes.length);
            // Three bytes give six hex digits. A JPEG gives "FFD8FF", equal to its key; a PNG
            // gives "89504E", a prefix of "89504E47"; a BMP gives "424D" plus one more byte, which
            // starts with the shorter key "424D".
            String fileSignature = bytesToHex(bytes);
            for (Map.Entry<String, String> e : FILE_TYPE_SIGNATURES.entrySet()) {
                if (e.getKey().startsWith(fileSignature) || fileSignature.startsWith(e.getKey())) {
                    return e.getValue();
                }
            }
        } catch (Exception e) {
            // Any error, such as a missing file, is logged and the method returns null.
            Logger.logWarn("getFileType", e.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // Do nothing
                }
            }
        }

        return null;
    }

    /**
     * The authority is the package name plus ".provider.fileProvider". FileProvider accepts it
     * only when a provider with that authority exposes the file's directory; otherwise it throws
     * IllegalArgumentException.
     */
    public static Uri getUriForFile(Context context, String imageFilePath) {
        File f = new File(imageFilePath);
        return FileProvider.getUriForFile(context, context.getApplicationInfo().packageName  + ".provider.fileProvider", f);
    }

    /**
     * Returns 1 when the result is taken on, 0 when the result is not OK or has no usable path,
     * and -1 for an unknown request code. Taking it on means starting a CompressTask, or, for
     * REQUEST_CODE_UPLOAD_IMAGE_FILE, doing nothing more. The task reports to compressListener
     * later.
     */
    public static int handleCompressResult(int requestCode, int resultCode, String filePathFromGallery, String filePathFromCamera, String bizParams, CompressListener compressListener) {
        final int RESULT_NONE = 0;
        final int RESULT_HANDLED = 1;

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case Constants.REQUEST_CODE_UPLOAD_IMAGE_PHOTO: // gallery or image document picker
                case Constants.REQUEST_CODE_PDF_CHOOSER: // pdf picker
                    // Only an empty path is rejected here; a path that no longer points to a file
                    // is left for CompressTask to report through its result code.
                    if (TextUtils.isEmpty(filePathFromGallery)) {
                        return RESULT_NONE;
                    }
                    new CompressTask(filePathFromGallery, bizParams, compressListener).execute();
                    return RESULT_HANDLED;
                case Constants.REQUEST_CODE_UPLOAD_IMAGE_CAMERA: // camera
                    // The camera app writes to the path given in openCamera, so a missing file
                    // means no photo was stored there.
                    if (!TextUtils.isEmpty(filePathFromCamera)) {
                        File f = new File(filePathFromCamera);
                        if (!f.exists()) {
                            return RESULT_NONE;
                        }
                        new CompressTask(filePathFromCamera, bizParams, compressListener).execute();
                        return RESULT_HANDLED;
                    } else {
                        return RESULT_NONE;
                    }
                case Constants.REQUEST_CODE_UPLOAD_IMAGE_FILE:
                    return RESULT_HANDLED;
                default:
                    return -1;
            }
        }

        return RESULT_NONE;
    }

    /**
     * Fills all four paths from the app's internal files directory whenever any of them is empty.
     * Once set they are kept, so a later call with another context changes nothing.
     */
    public static void initDirs(Context context) {
        // 我们只用内部存储
        if (TextUtils.isEmpty(BASE_DIR) || TextUtils.isEmpty(CAMERA_DIR)
                || TextUtils.isEmpty(COMPRESSED_DIR) || TextUtils.isEmpty(TEMP_DIR)) {
            BASE_DIR = context.getFilesDir().getPath();
            CAMERA_DIR = BASE_DIR + File.separator + "Upload/Camera/";
            COMPRESSED_DIR = BASE_DIR + File.separator + "Upload/Compressed/";
            TEMP_DIR = BASE_DIR + File.separator + "Upload/Temp/";
        }
    }

    /**
     * Copies the stream into TEMP_DIR/temp, overwriting the previous copy, so a caller must use
     * the returned path before the next call. The input stream is always closed, and null means
     * the copy failed.
     */
    public static String inputStreamToFile(InputStream inputStream) {
        File dir = new File(TEMP_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = null;
        try {
            file = new File(dir.getPath() + File.separator + "temp");
            OutputStream output = new FileOutputStream(file);

            byte[] buf = new byte[8192];
            int len;
            while ((len = inputStream.read(buf)) != -1) {
                output.write(buf, 0, len);
            }
        } catch (Exception e) {
            Logger.logWarn("inputStream2File", e.getMessage());
            return null;
        } finally {
            FileUtil.closeQuietly(inputStream);
        }

        return file.getPath();
    }

    /**
     * "camera", "photo" and "other" open their pickers directly; any other value shows the
     * camera-or-gallery dialog. Returns false only for a null activity or sourceType.
     */
    public static boolean startPickImage(final Activity activity, String sourceType, final String imageFilePath) {
        if (activity == null || sourceType == null) {
            return false;
        }

        switch (sourceType) {
            case "camera":
                openCamera(activity, imageFilePath);
                break;
            case "photo":
                openDocumentPicker(activity);
                break;
            case "other":
                openPdfPicker(activity);
                break;
            default:
                showPickDialog(activity, imageFilePath);
                break;
        }

        return true;
    }

    static {
        // Only support jpg, png, gif, tif, bmp, pdf
        FILE_TYPE_SIGNATURES.put("FFD8FF", "jpg");
        // Keys are compared as prefixes against the first three bytes, so for the longer keys only
        // their first six hex digits matter.
        FILE_TYPE_SIGNATURES.put("89504E47", "png");
        FILE_TYPE_SIGNATURES.put("47494638", "gif");
        FILE_TYPE_SIGNATURES.put("49492A00", "tif");
        FILE_TYPE_SIGNATURES.put("424D", "bmp");
        FILE_TYPE_SIGNATURES.put("255044462D312E", "pdf");
    }

    /**
     * Runs once per picked file: doInBackground validates and compresses on a worker thread, and
     * onPostExecute delivers the code on the main thread. doInBackground returns "00" for success,
     * "91" for an unsupported type, "94" for a file under the minimum size, "95" for one over the
     * maximum and "99" for an error. It can also pass through a code from ImageCompressor, or
     * return null when sourcePath or bizParams is empty.
     */
    static class CompressTask extends AsyncTask<String, Void, String> {
        private String sourcePath;
        private String targetPath;
        private String generatedName;
        private String bizParams;
        private CompressListener listener;
        private int compressWidth;
        private int compressHeight;
        private long maxFileSize;
        private int thumbnailWidth;
        private int thumbnailHeight;
        private String supportedType;
        private SelectImageBean selectImageBean;
        /**
         * These stay 0 unless all three minimum values are given. 0 makes ImageCompressor skip its
         * dimension checks and always run the quality search.
         */
        private int minWidth = 0;
        private int minHeight = 0;
        private long minFileSize = 0;

        public CompressTask(String imagePath, String bizParams, CompressListener listener) {
            this.sourcePath = imagePath;
            this.bizParams = bizParams;
            this.listener = listener;
        }

        @Override
        protected String doInBackground(String... params) {
            if ((TextUtils.isEmpty(sourcePath)) || (TextUtils.isEmpty(bizParams))) {
                return null;
            }
            try {
                File srcFile = new File(sourcePath);
                selectImageBean = JSON.parseObject(bizParams, SelectImageBean.class);
                supportedType = selectImageBean.getFileSupportType();
                selectImageBean.getImageName();
                maxFileSize = Long.parseLong(selectImageBean.getFileMaxSize());
                thumbnailWidth = Integer.parseInt(selectImageBean.getThumbnailWidth());
                thumbnailHeight = Integer.parseInt(selectImageBean.getThumbnailHeight());
                // needCheckMaxMin becomes true only when sourceType is not "other" and all three
                // minimum fields are non-empty; it selects the result mapping at the end.
                boolean needCheckMaxMin = false;
                if(!"other".equals(selectImageBean.getSourceType())) {
                    compressWidth = Integer.parseInt(selectImageBean.getCompressWidth());
                    compressHeight = Integer.parseInt(selectImageBean.getCompressHeight());
                    String fileMinSize = selectImageBean.getFileMinSize();
                    // These locals shadow the fields of the same names, hence the this. prefix
                    // below.
                    String minWidth = selectImageBean.getMinWidth();
                    String minHeight = selectImageBean.getMinHeight();
                    if(!TextUtils.isEmpty(fileMinSize) && !TextUtils.isEmpty(minWidth) && !TextUtils.isEmpty(minHeight)) {
                        needCheckMaxMin = true;
                        this.minFileSize = Long.parseLong(fileMinSize);
                        this.minWidth = Integer.parseInt(minWidth);
                        this.minHeight = Integer.parseInt(minHeight);
                        long realFileSize = srcFile.length();
                        // The size floor is checked on the source before any work; a 40 KB file
                        // with fileMinSize 50000 returns "94" at once.
                        if(realFileSize < this.minFileSize) {
                            return "94";
                        }
                    }
                }

                String fileType = getFileType(sourcePath);
                // An empty supportedType accepts any file. Otherwise the detected type must appear
                // as a substring of it, so "jpg,png,pdf" accepts "jpg", while an undetected type
                // gives "91".
                if (!TextUtils.isEmpty(supportedType)) {
                    if (TextUtils.isEmpty(fileType)) {
                        return "91";
                    } else if (!supportedType.contains(fileType)) {
                        return "91";
                    }
                }

                // Generate new file name
                String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                if (lastTimestamp.equals(now)) {
                    lastTimestamp = now;
                    sameSecondCount++;
                } else {
                    lastTimestamp = now;
                    sameSecondCount = 0;
                }
                String tailNumber = String.valueOf(sameSecondCount);
                if (tailNumber.length() <= 2) {
                    tailNumber = "0" + sameSecondCount;
                } else {
                    tailNumber = sameSecondCount + "";
                }
                generatedName = now + tailNumber;

                // Generate target file path
                File file = new File(COMPRESSED_DIR);
                if (!file.exists()) {
                    file.mkdirs();
                }
                // The generated name has no extension.
                file = new File(file.getPath() + File.separator + generatedName);
                targetPath = file.getPath();

                // compressImage does not use the empty type argument; it takes the kind from the
                // file's signature. minWidth, minHeight and minFileSize are still 0 here unless
                // set above.
                Logger.logDebug("UploadPic", "CompressTask -> sourceFileLength=" + srcFile.length());
                // Compress image
                String resultCode = ImageCompressor.compressImage(sourcePath, targetPath, "", compressWidth,
                        compressHeight, maxFileSize, minWidth, minHeight, minFileSize);
                File desFile = new File(targetPath);
                // With minimums, a saved file between minFileSize and maxFileSize gives "00", one
                // below the floor "94", and any existing output over the cap "95"; otherwise
                // compressImage's own code passes through. Without minimums, every outcome other
                // than a saved file within the cap becomes "95", including "50" or "99".
                if(needCheckMaxMin) {
                    if ("00".equals(resultCode) && desFile.exists() && desFile.length() <= maxFileSize) {
                        if(desFile.length() >= minFileSize) {
                            return "00";
                        } else {
                            return "94";
                        }
                    } else if (desFile.exists() && desFile.length() > maxFileSize) {
                        return "95";
                    } else {
                        return resultCode;
                    }
                } else {
                    if ("00".equals(resultCode) && desFile.exists() && desFile.length() <= maxFileSize) {
                        return "00";
                    } else {
                        return "95";
                    }
                }
            } catch (Exception e) {
                Logger.logError(TAG, e.getMessage());
            }

            // Reached only after an exception.
            return "99";
        }

        @Override
        protected void onPostExecute(String result) {
            boolean success =  false;
            switch (result){
                case "00":
                    success =  true;
            }
            if (!success) {
                listener.onCompressFailed(result, "", bizParams);
            } else {
                File file = new File(targetPath);
                Logger.logDebug("UploadPic", "CompressTask -> targetFileLength=" + file.length());
                listener.onCompressed(generatedName, targetPath, thumbnailWidth, thumbnailHeight, bizParams);
            }
        }
    }

    /**
     * Receives the outcome of a CompressTask; on failure errorCode carries the task's result code
     */
    public interface CompressListener {
        /**
         * name is the generated file name without extension, and fullPath is its location in
         * COMPRESSED_DIR.
         */
        public void onCompressed(String name, String fullPath, int thumbnailWidth, int thumbnailHeight, String bizParams);
        /**
         * CompressTask passes its result code as errorCode and an empty errorMsg.
         */
        public void onCompressFailed(String errorCode, String errorMsg, String bizParams);
    }

    /**
     * Static and shared by all CompressTask instances: the second of the last generated name and
     * how many names were made in it.
     */
    private static String lastTimestamp = "";
    private static int sameSecondCount = 0;

    public static void openDocumentPicker(final Activity activity) {
        Intent intent = new Intent();	//新建Intent对象
        intent.setType("image/*");	//查找内部和外部图片媒体文件
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        // REQUEST_CODE_UPLOAD_IMAGE_PHOTO is shared with openGallery, so handleCompressResult
        // treats both results the same way.
        try {
            activity.startActivityForResult(intent, Constants.REQUEST_CODE_UPLOAD_IMAGE_PHOTO);
        } catch (ActivityNotFoundException e) {
            // show the toast on the UI thread
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity, R.string.noappstore, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Works like the document picker but for PDFs, shown through a chooser with an empty title;
     * any exception, not only a missing activity, leads to the toast.
     */
    public static void openPdfPicker(final Activity activity) {
        Intent intent = new Intent();
        intent.setType("application/pdf");
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        try {
            // handleCompressResult treats REQUEST_CODE_PDF_CHOOSER like REQUEST_CODE_UPLOAD_IMAGE_PHOTO,
            // so a picked PDF also goes through CompressTask, where non-image types are copied
            // without compression.
            activity.startActivityForResult(Intent.createChooser(intent, ""), Constants.REQUEST_CODE_PDF_CHOOSER);
        } catch (Exception e) {
            // show the toast on the UI thread
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity, R.string.noappstore, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * The negative button only closes the dialog, since AlertDialog buttons dismiss it by default.
     * builder.show() creates, displays and returns the dialog.
     */
    public static AlertDialog showChooserDialog(Context context, String title, String[] menu, DialogInterface.OnClickListener l) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setItems(menu, l);
        builder.setNegativeButton(context.getString(R.string.normal_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });
        return builder.show();
    }

    /**
     * Item 0 opens the camera with imageFilePath and item 1 the gallery, matching the order of the
     * two strings.
     */
    public static void showPickDialog(final Activity activity, final String imageFilePath) {
        showChooserDialog(activity, "", new String[] {
                activity.getString(R.string.add_property_record_page_camera_btn),
                activity.getString(R.string.add_property_record_page_gallery_btn)
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        openCamera(activity, imageFilePath);
                        break;
                    case 1:
                        openGallery(activity);
                        break;
                    default:
                        openDocumentPicker(activity);
                        break;
                }
            }
        });
    }

    /**
     * The camera app writes the photo to imageFilePath through a FileProvider content URI, so the
     * path must lie under a directory the provider exposes. An ActivityNotFoundException is not
     * caught here.
     */
    public static void openCamera(final Activity activity, final String imageFilePath) {
        Intent intentFromCapture = new Intent();
        Uri photoUri = getUriForFile(activity, imageFilePath);
        intentFromCapture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intentFromCapture.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        activity.startActivityForResult(intentFromCapture, Constants.REQUEST_CODE_UPLOAD_IMAGE_CAMERA);
    }

    /**
     * ACTION_PICK on external media images shares REQUEST_CODE_UPLOAD_IMAGE_PHOTO with
     * openDocumentPicker, so handleCompressResult treats both results alike.
     */
    public static void openGallery(final Activity activity) {
        activity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), Constants.REQUEST_CODE_UPLOAD_IMAGE_PHOTO);
    }
}
