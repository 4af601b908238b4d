/*
 * Static helpers for bitmaps and files: encoding bitmaps or file bytes as Base64 text, copying and
 * recursively deleting files, building storage paths, rendering a PDF's first page to a bitmap,
 * turning a bitmap upright from its EXIF orientation tag, and writing JPEGs to shared pictures
 * storage. Images are saved either through MediaStore or as plain files followed by a media scan.
 * The path getters feed the save methods: getFilePath and createImageFileName together name the
 * destination for both gallery savers. One static bitmap field is shared through setBitmap and
 * getBitmap so that separate callers can hand over an image. The .nomedia helpers both resolve
 * getPicturePath, so creating the marker and checking for it refer to the same folder.
 */
package com.brilalix.mortgage.android.hk.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.brilalix.mortgage.android.hk.share.CoreData;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtil {

    /**
     * Single shared bitmap slot, written by setBitmap and read by getBitmap; each set replaces the
     * reference, and this class never recycles it, so ownership stays with the caller that set it.
     */
    private static Bitmap bitmap;

    /**
     * Minute-precision timestamp shared by saveBitmapToPictures and saveBitmapToDir; two saves in
     * the same minute produce the same base name, which is why both methods handle a name
     * collision.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmm");

    /**
     * Returns null when the bitmap is null; any type other than "png" (case ignored), null
     * included, is compressed as JPEG. Quality 100 is passed in both cases, though PNG is lossless
     * and ignores it.
     */
    public static String encodeBitmapToBase64(String type, Bitmap mBitmap) {
        ByteArrayOutputStream bos = null;
        String ret = null;
        try {
            if (mBitmap != null) {
                bos = new ByteArrayOutputStream();
                if ("png".equalsIgnoreCase(type)) {
                    mBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                } else {
                    mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                }
                // The bytes are read after close, which works because a ByteArrayOutputStream
                // keeps its buffer and close has no effect on it.
                bos.flush();
                bos.close();
                byte[] bytes = bos.toByteArray();
                // Base64.DEFAULT breaks lines every 76 characters, so receivers must accept
                // wrapped Base64 text.
                ret = Base64.encodeToString(bytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
        } finally {
            // Closing a byte array stream again has no effect; this block only matters when an
            // exception skipped the earlier close.
            if (bos != null) {
                try {
                    bos.flush();
                    bos.close();
                } catch (IOException e) {
                }
            }
        }
        return ret;
    }

    /**
     * Copies the whole source file to dest through NIO channels, creating or truncating dest;
     * returns true only when no IOException occurred.
     */
    public static boolean copyFile(String source, String dest) {
        boolean result = false;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        FileChannel src = null;
        FileChannel dst = null;

        try {
            fis = new FileInputStream(source);
            fos = new FileOutputStream(dest);
            src = fis.getChannel();
            dst = fos.getChannel();
            // Position 0 and src.size() span the entire file; for example, a 5000-byte source asks
            // for bytes 0 to 4999.
            src.transferTo(0, src.size(), dst);
            result = true;
        } catch (IOException e) {
        } finally {
            // Closing a stream also closes its channel and the reverse, so the second close in
            // each pair has no further effect.
            try {
                if (fis != null) {
                    fis.close();
                }
                if (src != null) {
                    src.close();
                }
                if (fos != null) {
                    fos.close();
                }
                if (dst != null) {
                    dst.close();
                }
            } catch (IOException e) {
            }
        }

        return result;
    }

    /**
     * Creates an empty .nomedia marker in the picture folder, making missing parent folders first;
     * createNewFile leaves an existing marker untouched. Media scanners skip folders that hold
     * this marker.
     */
    public static void createNoMediaFile() {
        String noMediaPath = getPicturePath() + File.separator + ".nomedia";
        File noMedia = new File(noMediaPath);
        try {
            File parentDir = noMedia.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }
            noMedia.createNewFile();
        } catch (IOException e) {
            Logger.logError("FileUtil", e.getMessage());
        }
    }

    /**
     * Deletes a directory tree depth first: files through deleteFile, subfolders by recursion,
     * then the emptied directory itself. Returns false if the path is missing or not a directory,
     * if any child fails, or on any exception, which is logged.
     */
    public static boolean deleteDirectory(String sPath) {
        try {
            boolean flag = true;
            //如果sPath不以文件分隔符结尾，自动添加文件分隔符
            if (!sPath.endsWith(File.separator)) {
                sPath = sPath + File.separator;
            }
            File dirFile = new File(sPath);
            //如果dir对应的文件不存在，或者不是一个目录，则退出
            if (!dirFile.exists() || !dirFile.isDirectory()) {
                return false;
            }
            //删除文件夹下的所有文件(包括子目录)
            File[] files = dirFile.listFiles();
            // listFiles returns null for an unreadable directory; the resulting exception is
            // caught below and the method returns false.
            for (int i = 0; i < files.length; i++) {
                //删除子文件
                if (files[i].isFile()) {
                    flag = deleteFile(files[i].getAbsolutePath());
                    // Stops at the first failing child and leaves the rest of the tree in place,
                    // so a false result can follow a partial delete.
                    if (!flag) {
                        break;
                    }
                } else { //删除子目录
                    flag = deleteDirectory(files[i].getAbsolutePath());
                    if (!flag) {
                        break;
                    }
                }
            }
            if (!flag) {
                return false;
            }
            //删除当前目录
            if (dirFile.delete()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            Logger.logError("FileUtil", e.getMessage());
        }
        return false;
    }

    /**
     * A regular file is deleted and true is returned, whatever delete reports; for any other path
     * deleteDirectory is called and false is returned regardless of its outcome.
     */
    public static boolean deleteFile(String sPath) {
        File file = new File(sPath);
        // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
        if (file.isFile() && file.exists()) {
            file.delete();
            return true;
        } else {
            deleteDirectory(sPath);
        }
        return false;
    }

    /**
     * Returns a new mutable ARGB_8888 bitmap of width by height, filled with color. Each pixel
     * takes 4 bytes, so 100x50 needs 20,000 bytes. A zero or negative size makes createBitmap
     * throw IllegalArgumentException.
     */
    public static Bitmap createColorBitmap(int color, int width, int height) {
        Bitmap bitmap = null;
        Paint paint = new Paint();
        paint.setColor(color);

        // createBitmap return bitmap must be mutable
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawRect(0, 0, width, height, paint);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return bitmap;
    }

    /**
     * Reads the whole file into memory and returns its Base64 text, wrapped as DEFAULT gives it.
     * Returns null if the file is missing or reading fails.
     */
    public static String fileToBase64(String filePath) {
        FileInputStream bis = null;
        ByteArrayOutputStream bos = null;
        byte[] bytes = null;
        String ret = null;

        try {
            bis = new FileInputStream(new File(filePath));
            bos = new ByteArrayOutputStream(bis.available());
            // available() sizes the buffer to the file length. Math.max keeps the buffer at least
            // 1 byte: an empty file gives 0, and a zero-length buffer would make read return 0
            // forever instead of -1.
            byte[] buffer = new byte[Math.max(bis.available(), 1)];
            int bytesRead;

            // For a regular file one read usually takes the whole content; the loop still covers
            // short reads.
            while ((bytesRead = bis.read(buffer)) != -1) {
                bos.write(buffer, 0, bytesRead);
            }
            bytes = bos.toByteArray();
            ret = Base64.encodeToString(bytes, Base64.DEFAULT);
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            return null;
        } finally {

            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
            }

            try {
                if (bos != null) {
                    bos.flush();
                    bos.close();
                }
            } catch (IOException e) {
            }
        }
        return ret;
    }

    /**
     * Checks for the marker that createNoMediaFile writes at the same path; any exception yields
     * false.
     */
    public static boolean hasNoMediaFile() {
        try {
            String noMediaPath = getPicturePath() + File.separator + ".nomedia";
            File noMedia = new File(noMediaPath);
            return noMedia.exists();
        } catch (Exception e) {
        }
        return false;
    }

    public static Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Hidden .database folder under the primary app-specific external files directory; this method
     * does not create the folder.
     */
    public static String getDBPath(Context context) {
        String dbPath = getExternalStoragePath(context) + "/.database";
        Logger.logDebug("getDBPath", "path: " + dbPath);
        return dbPath;
    }

    /**
     * getExternalFilesDirs returns one entry per storage volume with the primary volume first;
     * only that first entry is used.
     */
    public static String getExternalStoragePath(Context context) {
        File[] root = ContextCompat.getExternalFilesDirs(context, null);

        String path = root[0].getAbsolutePath();

        Logger.logDebug("getExternalStorageDirectory", "path: " + path);

        return path;
    }

    /**
     * Builds IMG_<yyyyMMdd_HHmmss>_<id>.jpg, where a time of 14:03:09 contributes _140309 and id
     * is the device's ANDROID_ID, or 0000 when that is null or empty. Two saves within one second
     * on one device get the same name.
     */
    public static String createImageFileName(Context context) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String imageFileName = "IMG_" + timeStamp + "_" + (TextUtils.isEmpty(androidId) ? "0000" : androidId) + ".jpg";
        Logger.logDebug("getFileName", "sdPath: " + imageFileName);
        return imageFileName;
    }

    /**
     * Picks the result folder name from CoreData.BANK_ID: two specific ids get their own names and
     * any other id gets the default. From Android Q on, the bare name is returned for use as a
     * MediaStore relative path under Pictures. Before Q, an absolute /sdcard path is returned and
     * the folder is created if needed; a failed mkdirs is only logged.
     */
    public static String getFilePath() {
        String filePath = "BRILALIX AIP Result";
        if (CoreData.BANK_ID.equals("043")) {
            filePath = "NCB AIP Result";
        } else if (CoreData.BANK_ID.equals("039")) {
            filePath = "CYB AIP Result";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return filePath;
        }
        String sdPath = "/sdcard/" + filePath;
        File sdFile = new File(sdPath);

        if (!sdFile.exists()) {
            if (!sdFile.mkdirs()) {
                Logger.logDebug("getFilePath", "failed to create directory");
            }
        }
        // getPath gives back the path as built, so the result is the same string whether or not
        // mkdirs succeeded.
        sdPath = sdFile.getPath();

        Logger.logDebug("getFilePath", "sdPath: " + sdPath);

        return sdPath;
    }

    /**
     * Hidden .images folder under the same app-specific root as the database folder; not created
     * here.
     */
    public static String getImagesPath(Context context) {
        String imagesPath = getExternalStoragePath(context) + "/.images";
        Logger.logDebug("getImagesPath", "path: " + imagesPath);
        return imagesPath;
    }

    /**
     * Hidden .media folder beside the .database and .images folders under the same root; not
     * created here.
     */
    public static String getMediaPath(Context context) {
        String mediaPath = getExternalStoragePath(context) + "/.media";
        Logger.logDebug("getImagesPath", "path: " + mediaPath);
        return mediaPath;
    }

    /**
     * Renders only page 0 onto a white bitmap sized to the page's width and height in points, one
     * pixel per point, so a 612x792 page gives a 612x792 bitmap. Returns null for a PDF with no
     * pages or when opening fails. The white fill matters because render draws over the existing
     * pixels and pages can be transparent.
     */
    public static Bitmap pdfToBitmap(File pdfFile) {
        Bitmap bitmap = null;
        PdfRenderer pdfRenderer = null;
        PdfRenderer.Page rendererPage = null;
        ParcelFileDescriptor descriptor = null;
        int pageCount;
        try {
            descriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
            pdfRenderer = new PdfRenderer(descriptor);

            pageCount = pdfRenderer.getPageCount();

            // only the first page is rendered
            if (pageCount > 0) {
                rendererPage = pdfRenderer.openPage(0);

                int rendererPageWidth = rendererPage.getWidth();
                int rendererPageHeight = rendererPage.getHeight();
                bitmap = FileUtil.createColorBitmap(Color.WHITE, rendererPageWidth, rendererPageHeight);
                rendererPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            }
        } catch (IOException e) {
            Logger.logError("FileUtil", e.getMessage());
        } finally {
            // The page is closed before the renderer, as PdfRenderer requires any open page to be
            // closed before the renderer is.
            if (rendererPage != null) {
                rendererPage.close();
            }
            if (descriptor != null) {
                try {
                    descriptor.close();
                } catch (IOException e) {
                    Logger.logError("FileUtil", e.getMessage());
                }
            }
            if (pdfRenderer != null) {
                pdfRenderer.close();
            }
        }

        return bitmap;
    }

    /**
     * Root of shared external storage plus a fixed picture subfolder, used by both .nomedia
     * helpers; only createNoMediaFile creates it.
     */
    public static String getPicturePath() {
        String externalPath = Environment.getExternalStorageDirectory().toString();
        externalPath = externalPath + File.separator + "BOCMortgage/Picture";
        return externalPath;
    }

    /**
     * Recycles only a non-null bitmap that is not already recycled, so repeat calls do nothing;
     * the bitmap must not be drawn afterwards. System.gc is only a hint to the runtime.
     */
    public static void recycleBitmap(Bitmap mBitmap) {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            System.gc();
        }
    }

    /**
     * Returns a copy of bitmap rotated clockwise by the angle its EXIF orientation names: 90, 180
     * or 270, else 0, so mirrored orientations get no turn. imgPath may be a FileDescriptor on API
     * 24 and later, a Uri whose path part is read as a file path, or a String path. Any other
     * type, a FileDescriptor on older releases, or an IOException while reading EXIF returns null.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, Object imgPath) {
        ExifInterface exif = null;
        int orientation = 1;
        Bitmap rotatedBitmap = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && imgPath instanceof FileDescriptor) {
                exif = new ExifInterface((FileDescriptor) imgPath);
            } else if (imgPath instanceof Uri) {
                exif = new ExifInterface(((Uri) imgPath).getPath());
            } else if (imgPath instanceof String) {
                exif = new ExifInterface((String) imgPath);
            }

            if (exif == null) {
                return null;
            }

            String orientationTag = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            if (orientationTag != null) {
                // A missing tag keeps the default 1, normal orientation, which leads to angle 0.
                orientation = Integer.parseInt(orientationTag);
            }

            int rotationAngle = 0;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotationAngle = 90;
            }
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotationAngle = 180;
            }
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotationAngle = 270;
            }
            Logger.logDebug("File", "roatation:" + rotationAngle);
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationAngle);
            // For 90 and 270 the output swaps width and height; for example, a 4000x3000 image
            // tagged 6 comes out 3000x4000.
            rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (IOException e) {
            return null;
        }

        return rotatedBitmap;
    }

    /**
     * Closes an InputStream, OutputStream or BufferedReader, or disconnects an HttpURLConnection,
     * checking the types in that order. Null is ignored, any other type only logs a warning, and
     * an IOException from close is logged instead of thrown.
     */
    public static <T> void closeQuietly(T input) {
        if (input != null) {
            try {
                if (input instanceof InputStream) {
                    ((InputStream) input).close();
                } else if (input instanceof OutputStream) {
                    ((OutputStream) input).close();
                } else if (input instanceof BufferedReader) {
                    ((BufferedReader) input).close();
                } else if (input instanceof HttpURLConnection) {
                    ((HttpURLConnection) input).disconnect(); // for release connection
                } else {
                    Logger.logWarn(FileUtil.class.getSimpleName(), "safeClose: input does not match any one of the type");
                }
            } catch (IOException e) {
                Logger.logError(FileUtil.class.getSimpleName(), e.getMessage());
            }
        }
    }

    /**
     * Inserts a MediaStore image row named by createImageFileName under Pictures/<result folder>,
     * then streams a quality-100 JPEG into it. RELATIVE_PATH matches the bare folder name that
     * getFilePath returns from Q on. A null insert result is logged and nothing is written; open
     * or write failures are logged, and the stream is closed through closeQuietly.
     */
    public static void saveBitmapToGallery(Context context, Bitmap bitmap) {
        String folder = getFilePath();
        String fileName = createImageFileName(context);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + folder);
        ContentResolver cr = context.getContentResolver();
        Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            Logger.logDebug("saveBitmap2Pic", "uri = null");
            return;
        }
        OutputStream out = null;
        try {
            out = cr.openOutputStream(uri);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

            Logger.logDebug("saveBitmap2Pic", "uri: " + uri);
        } catch (IOException e) {
            Logger.logDebug("saveImageToGallery", "IOException: " + e.getMessage());
        } finally {
            FileUtil.closeQuietly(out);
        }
    }

    /** Writes the bitmap as a JPEG into the result folder and lets the media scanner index it.
     * @param bitmapImage:img   Bitmap Format */
    public static void saveImageToGallery(Context context, Bitmap bitmapImage) {
        String folder = getFilePath();
        String fileName = createImageFileName(context);

        // folder is the absolute pre-Q path from getFilePath, which has already tried to create
        // it.
        File filePath = new File(folder + File.separator + fileName);
        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(filePath.getPath());

            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, outStream); // 第二個參數為壓縮比例
            Logger.logDebug("saveImageToGallery", "Image saved at " + filePath.getPath());

            // scanFile runs asynchronously after compress has written the data; the listener only
            // logs the path and the resulting content Uri.
            MediaScannerConnection.scanFile(context, new String[]{filePath.getPath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Logger.logDebug("saveImageToGallery", "onScanCompleted: " + path + ": -> uri=" + uri);
                        }
                    });
        } catch (FileNotFoundException e) {
            // A folder that could not be created or a refused write surfaces here as
            // FileNotFoundException and is only logged.
            Logger.logDebug("saveImageToGallery", "FileNotFoundException: " + e.getMessage());
        } finally {
            FileUtil.closeQuietly(outStream);
        }
    }

    public static void setBitmap(Bitmap bitmap) {
        FileUtil.bitmap = bitmap;
    }


    /**
     * Asks the media scanner to index one file: KITKAT and later use MediaScannerConnection with
     * an empty callback, and older releases broadcast ACTION_MEDIA_MOUNTED with the file's Uri.
     */
    public static void scanMediaFile(Context context, String file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            MediaScannerConnection.scanFile(context,
                    new String[]{file},
                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
        } else {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                    Uri.fromFile(new File(file))));
        }
    }

    /**
     * Saves a quality-80 JPEG, named by the minute timestamp, into the public Pictures directory
     * and returns its path. Returns null for a null bitmap, or on any exception, which is logged.
     * When the name is taken, the first free numbered name is used: if <stamp>.jpg and <stamp>
     * (1).jpg exist, the file becomes <stamp> (2).jpg.
     */
    public static String saveBitmapToPictures(Bitmap bitmap) {
        if (bitmap == null) return null;
        String fileName = timestampFormat.format(new Date()) + ".jpg";
        String savePath = Environment.DIRECTORY_PICTURES;
        File appDir = Environment.getExternalStoragePublicDirectory(savePath);
        File file = new File(appDir, fileName);
        try {
            if (file.exists()) {
                int copyIndex = 1;
                do {
                    // lastIndexOf(".") strips the .jpg extension before the suffix is added; the
                    // timestamp holds no dot, so the split is exact.
                    String fn = fileName.substring(0,fileName.lastIndexOf("."))+" ("+copyIndex+").jpg";
                    file = new File(appDir, fn);
                    copyIndex++;
                } while (file.exists());
            } else {
                file.createNewFile();
            }
            // FileOutputStream creates the suffixed file when it is absent, so only the unsuffixed
            // branch calls createNewFile first.
            FileOutputStream outstr = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outstr);
            outstr.close();
            String filePath = file.getPath();
            Logger.logDebug("Save Image From Bitmap", "Saved; File destination (filePath) = " + filePath);
            return filePath;
        } catch (Exception e) {
            Logger.logError("Save Image From Bitmap", "saveImageFromBitmap: got exception->" + e.getMessage());
        }
        return null;
    }

    /**
     * Like saveBitmapToPictures, but writes into dir, which is created with its parents if
     * missing. If a file from the same minute exists, overwrite true deletes and rewrites it;
     * otherwise the numbered-suffix name is chosen. Returns the file path, or null for a null
     * bitmap or an IOException, which is logged.
     */
    public static String saveBitmapToDir(String dir, Bitmap bitmap, boolean overwrite) {
        if (bitmap == null) return null;
        String fileName = timestampFormat.format(new Date()) + ".jpg";
        try {
            File appDir = new File(dir); // dir is like "/sdcard/mydata"
            if (!appDir.exists()) appDir.mkdirs();
            File file = new File(appDir, fileName);

            // duplication
            if (file.exists()) {
                if (!overwrite) {
                    // keep original one and become dup
                    int copyIndex = 1;
                    do {
                        String fn = fileName.substring(0, fileName.lastIndexOf(".")) + " (" + copyIndex + ").jpg";
                        file = new File(appDir, fn);
                        copyIndex++;
                    } while ((file.exists()));

                } else {
                    // overwrite
                    file.delete();
                }
            } else {
                file.createNewFile();
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            // The JPEG is encoded into memory first, so the file is opened only after compression,
            // then filled in 1024-byte chunks.
            InputStream inputStream = new ByteArrayInputStream(baos.toByteArray());
            FileOutputStream fos = new FileOutputStream(file);

            // write file stream to file device
            byte[] buffer = new byte[1024];
            int count = -1;
            while ((count = inputStream.read(buffer)) != -1) {
                fos.write(buffer, 0, count);
            }
            inputStream.close();
            fos.close();
            String filePath = file.getPath();
            return filePath;
        } catch (IOException e) {
            Logger.logError("FileUtil", e.getMessage());
        }
        return null;
    }
}
