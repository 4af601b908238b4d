/*
 * Handles requests from the apply-now web page and sends results back to it through JsBridge. Each
 * request arrives as a JSON string. Each reply calls a named JavaScript function on the host
 * activity's WebView, mostly as a map with a "state" code: "00" means success and "99" means
 * failure. Most methods cast the host activity to ApplyNowBOCActivity and hand the work to it, so
 * this action works only inside that activity. Some methods pass an optional "token" back
 * unchanged.
 */
package com.brilalix.mortgage.android.hk.action;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brilalix.mortgage.android.hk.applynow.ApplyNowBOCActivity;
import com.brilalix.mortgage.android.hk.util.FileUtil;
import com.brilalix.mortgage.android.hk.util.Logger;
import com.brilalix.mortgage.android.hk.util.PhoneDialer;
import com.brilalix.mortgage.android.hk.util.SharedPrefs;
import com.brilalix.mortgage.android.hk.helper.hybrid.JsBridge;
import com.brilalix.mortgage.android.hk.upload.image.ImageUploadHelper;
import com.ncbhk.mortgage.android.hk.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ApplyNowAction extends BaseAction {

    /**
     * This is the log tag used when a forwarded call throws.
     */
    private static final String TAG = ApplyNowAction.class.getSimpleName();



    public ApplyNowAction(Activity activity) {
        super(activity);
    }

    /**
     * 调起选择照片的界面
     * @param data
     */
    public void selectFile(String data) {
        // A failed cast or an error inside the activity is logged and never reaches the page.
        try {
            if(activity!=null){
                ((ApplyNowBOCActivity)activity).selectImage(data);
            }
        } catch (Exception e) {
            Logger.logError(TAG, e.getMessage());
        }
    }

    public void startAppointment(String data){
        try {
            // A bad or missing token is ignored, and tokenStr keeps its previous value. The
            // appointment screen opens either way.
            Token token = JSON.parseObject(data, Token.class);
            tokenStr=token.getToken();
        } catch (Exception e) {
        }

        try {
            if(activity!=null){
                ((ApplyNowBOCActivity)activity).openApplyNowActivity();
            }
        } catch (Exception e) {
            Logger.logError(TAG, e.getMessage());
        }
    }

    public void showToast(String msg, boolean isSuccess) {
        // The message is wrapped in single quotes so the JS function gets it as a string literal.
        // For example, Saved becomes 'Saved', while a message that already starts with a quote is
        // passed as is.
        if (!msg.startsWith("'")) {
            msg = "'" + msg + "'";
        }
        String JsResAction = "";
        if (isSuccess) {
            JsResAction = "showSuccessToast";
        } else {
            JsResAction = "showFailToast";
        }
        JsBridge.getInstance().callJsFunction(((ApplyNowBOCActivity) activity).getWebView(), JsResAction, msg, callBack);
    }

    /**
     * 获取本地缓存的json数据
     * @param data
     */
    public void getLocalCache(String data) {
        // A non-JSON data string makes parseObject throw here. That exception is not caught, so
        // the page gets no reply.
        Map<String,String> returnMap = new HashMap<>();

        String token = JSON.parseObject(data).getString("token");
        String dataType = JSON.parseObject(data).getString("dataType");

        Logger.logDebug("LocalCache----","getLocalCache dataType--"+dataType+",  param-"+data);
        if(dataType!=null){
            // dataType is the SharedPrefs key. A key that was never stored still gives state "00",
            // with whatever get returns for a missing key.
            String cacheData = SharedPrefs.get(dataType,String.class);
            returnMap.put("state","00");
            returnMap.put("errorMessage","");
            returnMap.put("token",token);
            returnMap.put("dataType",dataType);
            returnMap.put("cacheData",cacheData);

            Logger.logDebug("LocalCache----","getLocalCache cacheData--"+cacheData);
        }else{
            returnMap.put("state","99");
            returnMap.put("errorMessage","");
            returnMap.put("token",token);
            returnMap.put("dataType","");
            returnMap.put("cacheData","");
        }
        // The reply always goes to returnLocalCache, and "99" together with an empty cacheData
        // marks a missing dataType.
        JsBridge.getInstance().callJsFunction(((ApplyNowBOCActivity) activity).getWebView(), "returnLocalCache", returnMap, callBack);
    }

    /**
     * 本地缓存json字符串
     */
    public void cacheToLocal(String data){
        String token = JSON.parseObject(data).getString("token");
        String dataType = JSON.parseObject(data).getString("dataType");
        String cacheData = JSON.parseObject(data).getString("cacheData");

        Logger.logDebug("LocalCache----","cacheToLocal param--"+data+", cacheData--"+cacheData);


        Map<String,String> returnMap = new HashMap<>();
        // A write happens only when both dataType and cacheData are present. A missing token alone
        // does not block the write and is echoed back as null.
        if(cacheData!=null && dataType!=null){
            returnMap.put("state","00");
            returnMap.put("errorMessage","");
            returnMap.put("token",token);
            returnMap.put("dataType",dataType);


            Logger.logDebug("LocalCache----","cacheData is empty--"+TextUtils.isEmpty(cacheData));

            // An empty cacheData string is stored as it is, replacing any earlier value for that
            // key.
            SharedPrefs.put(dataType,cacheData);
        }else{
            returnMap.put("state","99");
            returnMap.put("errorMessage","");
            returnMap.put("token",token);
            returnMap.put("dataType","");
        }
        JsBridge.getInstance().callJsFunction(((ApplyNowBOCActivity) activity).getWebView(), "returnCacheResult", returnMap, callBack);
    }


    /**
     * 关闭页面
     */
    public void closePage(String data){
        try {
            if(activity!=null){
                ((ApplyNowBOCActivity)activity).closeActivity();
            }
        } catch (Exception e) {
            Logger.logError(TAG, e.getMessage());
        }
    }

    /**
     * 退出app
     * @param wb
     */
    public void exitApp(final WebView wb){
        // The reply carries no payload; the page's exitApp function is simply invoked.
        JsBridge.getInstance().callJsFunction(wb, "exitApp", null, callBack);
    }



    /**
     * 将所选文件的信息返回给 H5
     * @param wb
     * @param data
     */
    public void returnSelectFile(WebView wb, HashMap<String, String> returnData,String data) {
        // These empty defaults apply only when data is empty or fails to parse. A parsed object
        // that lacks a key puts null into the reply.
        String fileParentIndex = "";
        String uploadItemId = "";
        String reupload = "";

        if (!TextUtils.isEmpty(data)) {
            JSONObject object = JSON.parseObject(data);
            if(object!=null) {
                fileParentIndex = (String) object.get("fileParentIndex");
                uploadItemId = (String) object.get("uploadItemId");
                reupload = (String) object.get("reupload");
            }
        }
        returnData.put("fileParentIndex", fileParentIndex);
        returnData.put("uploadItemId", uploadItemId);
        returnData.put("reupload", reupload);
        // The caller's returnData is changed in place, and the three ids are added to it before it
        // is sent to returnSelectMortgageFile.
        JsBridge.getInstance().callJsFunction(wb, "returnSelectMortgageFile", returnData, callBack);
    }

    /**
     * 删除文件
     * @param data
     */
    public void deleteFile(String data) {
        ((ApplyNowBOCActivity)activity).returnDeleteFile(data);
    }

    /**
     * 根据 H5 传来的信息读取大图，并以 base64 数据返回给 H5
     * @param wb
     * @param data
     */
    public void uploadBigPic(WebView wb,String data){
        JSONObject object = JSON.parseObject(data);
        String appFileId = (String) object.get("appFileId");
        String fileParentIndex = (String) object.get("fileParentIndex");
        String imageFileName = (String) object.get("imageFileName");

        // getCompressedFile finds the stored file by appFileId. The image must not be null, or
        // getAbsolutePath below throws.
        File image = ImageUploadHelper.getCompressedFile(activity, appFileId);
        String img = "";
        Bitmap bitmap = null;
        String fileType = ImageUploadHelper.getFileType(image.getAbsolutePath());
        // PDFs are converted to a bitmap and encoded as jpg. TIFs get the error icon encoded as
        // png instead of their content. Every other type is sent as the file's raw bytes in
        // base64.
        if ("tif".equals(fileType) || "pdf".equals(fileType)) {
            if("pdf".equals(fileType)){
                bitmap=FileUtil.pdfToBitmap(image);
                img = FileUtil.encodeBitmapToBase64("jpg", bitmap);
            } else {
                bitmap = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.icon_error);
                img = FileUtil.encodeBitmapToBase64("png", bitmap);
            }
        } else {
            img = FileUtil.fileToBase64(image.getAbsolutePath());
        }

        // The bitmap is still null on the raw-file path, so only the pdf and tif paths have a
        // bitmap to release.
        FileUtil.recycleBitmap(bitmap);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("state","00");
        params.put("errorMessage","");
        params.put("imageData", img);
        params.put("appFileId", appFileId);
        params.put("fileParentIndex", fileParentIndex);
        params.put("imageFileName", imageFileName);
        JsBridge.getInstance().callJsFunction(wb, "returnGetBigImageResult", params, callBack);
    }
    
    public void returnDeleteFileResult(WebView wb,String data){
    	JSONObject object = JSON.parseObject(data);
        String appFileId = (String) object.get("appFileId");
        String fileParentIndex = (String) object.get("fileParentIndex");
        String overlayOperate = (String) object.get("overlayOperate");
        
        File image = ImageUploadHelper.getCompressedFile(activity, appFileId);
        // A file that is already gone counts as deleted, so a repeated delete for the same
        // appFileId still replies "00".
        boolean isDelete = true; 
        if (image != null && image.exists() && image.isFile()) {
            isDelete = image.delete();
        }
        
        Map<String,String> returnMap = new HashMap<>();
        // Only a failed File.delete gives "99". overlayOperate is echoed back untouched for the
        // page's own use.
        returnMap.put("state",  isDelete ? "00" : "99");
        returnMap.put("errorMessage","");
        returnMap.put("appFileId",appFileId);
        returnMap.put("fileParentIndex",fileParentIndex);
        returnMap.put("overlayOperate",overlayOperate);
        
        JsBridge.getInstance().callJsFunction(wb, "returnDeleteFileResult", returnMap, callBack);
    }

    /**
     * 将上传结果返回给 H5
     * @param wb
     * @param data
     */
    public void returnUploadImagesResult(WebView wb,String data){
        // The upload result string is forwarded without parsing.
        JsBridge.getInstance().callJsFunction(wb, "returnUploadFilesResult", data, callBack);
    }

    /**
     * 上传文件
     * @param data
     */
    public void uploadFiles(String data){
        ((ApplyNowBOCActivity)activity).handleUploadImages(data);
    }

    /**
     * 获取大图的 base64 位数据
     * @param data
     */
    public void getBigImage(String data){
        ((ApplyNowBOCActivity)activity).uploadBigPicture(data);
    }

    /**
     * 分享每笔交易信息
     * @param data
     */
    public void shareTransRecord(String data){
        ((ApplyNowBOCActivity)activity).saveShareImage(data);
    }

    /**
     * 显示或关闭状态栏上的悬浮层
     * @param data
     */
    public void showOverlayFullScreen(String data){
        String isShowed = null;
        try {
            isShowed = JSON.parseObject(data).getString("isShowed");
        } catch (Exception e) {
        }

        // Only the exact strings "true" and "false" act. Any other value, or data that fails to
        // parse, leaves the overlay as it is.
        if ("true".equals(isShowed)) {
            ((ApplyNowBOCActivity)activity).showOverLayOnStatusBar();
        }else if ("false".equals(isShowed)) {
            ((ApplyNowBOCActivity)activity).closeOverLayOnStatusBar();
        }
    }

    /**
     * 返回当前Device是否支持打电话
     * @param data
     */
    public void isSupportDial(String data) {
        String token = null;
        try {
            // A parse failure leaves token as null, and the reply is still sent.
            token = JSON.parseObject(data).getString("token");
        } catch (Exception e) {
        }

        Map<String,String> params = new HashMap<>();
        params.put("token",token);
        boolean isSupport = PhoneDialer.hasTelephony(activity);
        // The answer is sent as "Y" or "N" and not as a boolean, matching the other string-only
        // replies.
        params.put("isSupport",isSupport?"Y":"N");
        JsBridge.getInstance().callJsFunction(((ApplyNowBOCActivity)activity).getWebView(), "returnIsSupportDial", params,callBack);

    }
}
