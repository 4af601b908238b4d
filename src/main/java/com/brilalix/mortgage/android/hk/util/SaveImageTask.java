/*
 * Renders a transaction image from a PicShareBean off the main thread, saves it, and reports the
 * saved path to a SaveCallback on the main thread. doInBackground chooses the destination from the
 * share type, and onPostExecute maps a null path to failure.
 */
package com.brilalix.mortgage.android.hk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.brilalix.mortgage.android.hk.bean.PicShareBean;

public class SaveImageTask extends AsyncTask<String, Void, String> {
    private Context context;
    private PicShareBean shareBean;
    private SaveCallback callback;

    public SaveImageTask(Context context, PicShareBean shareBean, SaveCallback callback) {
        this.context = context;
        this.shareBean = shareBean;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... strings) {
        Bitmap bitmap = ImageRenderer.createTransactionImage(context, shareBean.getData(), shareBean.getLanguage());
        String imagePath;

        // If not save to local
        if (!"local".equals(shareBean.getShareType())) {
            // Any share type other than "local", including null, saves under
            // FileUtil.getPicturePath, after creating the no-media file when hasNoMediaFile
            // reports it missing.
            if (!FileUtil.hasNoMediaFile())
                FileUtil.createNoMediaFile();
            imagePath = FileUtil.saveBitmapToDir(FileUtil.getPicturePath(), bitmap, true);
        } else {
            imagePath = FileUtil.saveBitmapToPictures(bitmap);
            // Only the local copy is passed to scanMediaFile.
            FileUtil.scanMediaFile(context, imagePath);
        }
        return imagePath;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // Without a callback the result is dropped.
        if (callback != null) {
            if (s != null) {
                callback.onSuccess(s);
            } else {
                callback.onFailure("Save image failure");
            }
        }
    }

    public static abstract class SaveCallback {
        public abstract void onSuccess(String path);

        public abstract void onFailure(String errorMsg);
    }
}
