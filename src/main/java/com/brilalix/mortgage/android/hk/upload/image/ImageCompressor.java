/*
 * Prepares a picked file for upload. compressImage detects the file's type from its content: JPEG
 * and PNG images go through compressAndSave, and any other file is copied unchanged.
 * compressAndSave decodes the whole file and rejects it if it is below the minimum dimensions. It
 * then scales the bitmap down to fit the target box, picks a JPEG quality that fits the byte
 * limit, applies the EXIF rotation, encodes, rechecks the dimensions and writes the destination.
 * Internal results (0 saved, 93 too small, -1 failed) become the codes "00", "93" and "99", with
 * "50" for running out of memory. scaleBitmap and rotateBitmap recycle their input bitmap, so
 * callers must use only the returned one.
 */
package com.brilalix.mortgage.android.hk.upload.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;

import com.brilalix.mortgage.android.hk.util.FileUtil;
import com.brilalix.mortgage.android.hk.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageCompressor {

    private static final String TAG = "a";

    /**
     * Returns "99" when srcPath is not an existing regular file, when copying or saving fails, or
     * on any exception other than OutOfMemoryError, which gives "50".
     */
    public static String compressImage(String srcPath, String desPath, String type, int compressWidth, int compressHeight, long compressFileMaxSize, int compressMinWidth, int compressMinHeight, long compressFileMinSize) {
        int result = -1;
        try {
            File file = new File(srcPath);
            if (file.exists() && file.isFile()) {
                String suffix = ImageUploadHelper.getFileType(srcPath);
                // The suffix comes from the file's leading bytes, not its name, so a PNG named
                // .jpg is still treated as PNG. A null suffix (unknown signature or read error)
                // falls to the copy branch. && binds tighter than ||, so each null check guards
                // its own comparison.
                boolean validSuffix = (suffix != null) && "jpg".equalsIgnoreCase(suffix) || (suffix != null) && "png".equalsIgnoreCase(suffix);
                if (validSuffix) {
                    result = compressAndSave(srcPath, desPath, suffix, compressWidth, compressHeight, compressFileMaxSize, compressMinWidth, compressMinHeight, compressFileMinSize);
                } else {
                    Logger.logDebug("UploadPic", "Not image type, no compressed, copy temp file");
                    boolean copyOK = FileUtil.copyFile(srcPath, desPath);
                    result = copyOK ? 0 : -1;
                }

                // Check result
                if (result == 0) {
                    return "00";
                } else if (result == 93) {
                    return "93";
                } else {
                    return "99";
                }
            } else {
                return "99";
            }
        } catch (OutOfMemoryError e) {
            Logger.logError(TAG, "Read image failed -> out of memory");
            return "50";
        } catch (Exception e) {
            Logger.logError(TAG, e.getMessage());
            return "99";
        }
    }

    /**
     * Reads the whole file into one array sized from file.length(). The loop repeats because read
     * may return fewer bytes than asked, and it stops at end of stream. A read error inside is
     * swallowed and ends in the same exception as a null or oversized file.
     */
    public static byte[] readFileBytes(File file) throws Exception {
        if (file != null && file.length() <= Integer.MAX_VALUE) {
            try {
                InputStream is = new FileInputStream(file);
                int fileSize = (int)file.length();
                byte[] result = new byte[fileSize];
                int offset = 0;
                int numRead = 0;
                while (offset < result.length && ((numRead = is.read(result, offset, result.length - offset)) >= 0)) {
                    offset += numRead;
                }
                is.close();
                return result;
            } catch (Exception e) {
                // Do nothing
            }
        }
        throw new Exception("File is null or file is to large");
    }

    /**
     * @param bitmap Image to compress
     * @param type Type of image
     * @param maxFileSize Maximum size of result data
     * @return A quality for JPEG compression good enough so that the result's size is at most
     * maxFileSize, or 10 at the lowest; 90 for types other than JPEG
     */
    public static int findJpegQuality(Bitmap bitmap, String type, long maxFileSize) {
        // Re-encodes the whole bitmap into the reused buffer at 90, 80, … 10 and returns the first
        // quality that fits. For example, with a 500 KB limit, if 90 gives 620 KB and 80 gives 480
        // KB, the result is 80.
        if (isJpegType(type)) {
            int maxQuality = 90;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            for (int i = maxQuality; i > 0; i -= 10) {
                byteArrayOutputStream.reset();
                bitmap.compress(Bitmap.CompressFormat.JPEG, i, byteArrayOutputStream);
                if (byteArrayOutputStream.toByteArray().length <= maxFileSize) {
                    return i;
                }
                // Quality 10 is the last step, so it is returned even when the data is still over
                // the limit; CompressTask checks the final file size afterwards.
                if (i == 10) {
                    return 10;
                }
            }
        }
        return 90;
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees. A missing tag reads as 1 (normal), so it
     * gives 0, as do mirrored or unknown values and a read failure.
     */
    private static int getRotateDegree(String imagePath) {
        int digree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(imagePath);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    digree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    digree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    digree = 270;
                    break;
                default:
                    digree = 0;
                    break;
            }
        } catch (IOException e) {
            // Do nothing
        }
        return digree;
    }

    public static boolean isJpegType(String type) {
        // Splitting "jpg|jpeg" gives the two accepted names, which are compared ignoring case; a
        // null or empty type is never JPEG.
        if (!TextUtils.isEmpty(type)) {
            String[] jpegTypes = "jpg|jpeg".split("\\|");
            for (String jpegType : jpegTypes) {
                if (type.equalsIgnoreCase(jpegType))
                    return true;
            }
        }
        return false;
    }

    private static void recycleBitmap(Bitmap bitmap) {
        // The isRecycled check lets compressAndSave recycle both sizeBitmap and saveBitmap even
        // when they are the same object or rotateBitmap has already recycled one.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Returns 0 when the file is written, 93 when the image is narrower or shorter than the
     * minimums before or after processing, and -1 when saving fails. Both minimum checks apply
     * only when compressMinWidth and compressMinHeight are both non-zero.
     */
    private static int compressAndSave(String srcPath, String desPath, String type, int compressWidth, int compressHeight, long compressFileMaxSize, int compressMinWidth, int compressMinHeight, long compressFileMinSize) throws Exception {
        File srcFile = new File(srcPath);
        Bitmap srcBitmap;
        Bitmap sizeBitmap;
        Bitmap saveBitmap;

        byte[] data = readFileBytes(srcFile);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        // Decodes at full resolution. If the data cannot be decoded the result is null, the
        // getWidth calls throw, and compressImage reports "99".
        srcBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if(compressMinWidth != 0 && compressMinHeight != 0) {
            if (srcBitmap.getWidth() < compressMinWidth || srcBitmap.getHeight() < compressMinHeight) {
                return 93;
            }
        }

        // Scale
        sizeBitmap = scaleBitmap(srcBitmap, compressWidth, compressHeight);

        // Compress quality; small files keep full quality when a minimum file size is set
        long beginTime = System.currentTimeMillis();
        // Example: with compressFileMinSize 0 the quality search always runs. With a minimum set,
        // a 300 KB source under a 500 KB limit is encoded at quality 100.
        int quality = (compressFileMinSize == 0 || srcFile.length() >= compressFileMaxSize) ?
                findJpegQuality(sizeBitmap, type, compressFileMaxSize) : 100;

        long endTime = System.currentTimeMillis();
        Logger.logDebug("UploadPic", "CompressTask -> Compress: quality=" + quality);
        Logger.logDebug("UploadPic", "CompressTask -> Compress: time(s)=" + (endTime - beginTime));

        // Rotate & save
        int digree = getRotateDegree(srcPath);
        Logger.logDebug("UploadPic", "CompressTask -> getImageRotateDegree: rotateDegree=" + digree);
        // When rotating, rotateBitmap recycles sizeBitmap, so from here on only saveBitmap is
        // usable.
        saveBitmap = digree != 0 ? rotateBitmap(sizeBitmap, digree) : sizeBitmap;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        // type is the detected suffix, so only PNG sources stay PNG; every other source is encoded
        // as JPEG.
        if("png".equalsIgnoreCase(type)) {
            format = Bitmap.CompressFormat.PNG;
        }
        saveBitmap.compress(format, quality, byteArrayOutputStream);
        // This second check looks at the rotated result. The data is already encoded, but nothing
        // is written when the check fails.
        if(compressMinWidth != 0 && compressMinHeight != 0) {
            int width = saveBitmap.getWidth();
            int height = saveBitmap.getHeight();
            Logger.logDebug("UploadPic", "CompressTask -> afterRotateBitmap: imgWidth=" + width + "; imgHeight=" + height);
            // check the width and height of the image are not below the minimum
            if(width < compressMinWidth || height < compressMinHeight) {
                return 93;
            }
        }

        recycleBitmap(sizeBitmap);
        recycleBitmap(saveBitmap);

        return saveToFile(byteArrayOutputStream, desPath) ? 0 : -1;
    }

    /**
     * Scales only down, keeping the aspect ratio, to fit within desWidth by desHeight. For
     * example, 4000x3000 into 1600x1600 uses min(0.4, 0.533) = 0.4 and gives 1600x1200. If no side
     * exceeds its target, or a target is 0, scale stays 0 and srcBitmap is returned untouched;
     * otherwise a new bitmap is returned and srcBitmap is recycled.
     */
    public static Bitmap scaleBitmap(Bitmap srcBitmap, int desWidth, int desHeight) {
        Bitmap bitmap = srcBitmap;
        Matrix matrix = new Matrix();
        float scale = 0;
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        Logger.logDebug("UploadPic", "CompressTask -> scaleToSize(): imgWidth=" + width + "; imgHeight=" + height);
        Logger.logDebug("UploadPic", "CompressTask -> scaleToSize(): targetWidth=" + desWidth + "; targetHeight=" + desHeight);
        if (desWidth < width && desHeight < height) {
            scale = Math.min(Float.valueOf(desWidth) / width, Float.valueOf(desHeight) / height);
        } else if (desWidth < width) {
            scale = Float.valueOf(desWidth) / width;
        } else if (desHeight < height) {
            scale = Float.valueOf(desHeight) / height;
        }
        Logger.logDebug("UploadPic", "CompressTask -> scaleToSize(): scale=" + scale);
        if (scale > 0) {
            float floatScale = truncateScale(scale);
            matrix.postScale(floatScale, floatScale);
            // Passing false for filter skips bilinear filtering while resampling.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            recycleBitmap(srcBitmap);
        }

        return bitmap;
    }

    /**
     * Cuts the decimal text to 7 characters, e.g. 0.33333334 becomes "0.33333" and so 0.33333,
     * which rounds the scale down slightly.
     */
    private static float truncateScale(Float f) {
        String s = String.valueOf(f);
        if (s.length() > 7) {
            s = s.substring(0, 7);
            f = Float.valueOf(s);
        }

        return f;
    }

    /**
     * createBitmap sizes the result to the rotated bounds, so 90 or 270 degrees swaps width and
     * height. The input bitmap is recycled.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, int rotate) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotate);
        Bitmap desBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        bitmap.recycle();

        return desBitmap;
    }

    /**
     * Replaces any existing file at desPath, creating missing parent directories first. It returns
     * false only when mkdirs or delete fails; write errors throw IOException. Closing a
     * ByteArrayOutputStream has no effect, so toByteArray still works afterwards.
     */
    private static boolean saveToFile(ByteArrayOutputStream bos, String desPath) throws IOException {
        bos.close();

        File newFile = new File(desPath);
        File parent = newFile.getParentFile();
        if (!parent.exists()) {
            boolean isMkDirsOK = parent.mkdirs();
            if (!isMkDirsOK) {
                return false;
            }
        }

        if (newFile.exists()) {
            boolean isFileDeleted = newFile.delete();
            if (isFileDeleted == false) {
                return false;
            }
        }

        FileOutputStream fos = new FileOutputStream(newFile);
        fos.write(bos.toByteArray());
        fos.flush();
        fos.close();

        return true;
    }
}
