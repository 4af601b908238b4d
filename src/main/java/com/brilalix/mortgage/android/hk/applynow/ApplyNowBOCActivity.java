/*
 * Hosts the mortgage application web page and serves its native requests: picking, compressing and
 * thumbnailing files, uploading them, saving share images and closing. onCreate reads optional
 * calculator figures from the intent, turns them into query parameters on the apply URL, and loads
 * the URL only after a certificate-pinning check passes. A picked file is opened on a worker
 * thread and passed back as handler message 18. Each upload runs on its own thread and posts
 * MSG_REQUEST_FINISH; once the finished count reaches the batch total, the handler sends one
 * combined result to the page. Permission and activity results are routed by request code back to
 * pickImage or saveShareImage, with callbackId and pendingShareJson holding the page's pending
 * request. onStop sets stopped so that late async callbacks skip their UI work.
 */
package com.brilalix.mortgage.android.hk.applynow;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.action.ApplyNowAction;
import com.brilalix.mortgage.android.hk.bean.ImgUploadBean;
import com.brilalix.mortgage.android.hk.bean.ImgUploadFid;
import com.brilalix.mortgage.android.hk.bean.PicShareBean;
import com.brilalix.mortgage.android.hk.bean.SelectImageBean;
import com.brilalix.mortgage.android.hk.bean.UpLoadImageListBean;
import com.brilalix.mortgage.android.hk.bean.UploadImageBean;
import com.brilalix.mortgage.android.hk.constants.Constants;
import com.brilalix.mortgage.android.hk.permission.AppPermission;
import com.brilalix.mortgage.android.hk.webview.WebViewManager;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.brilalix.mortgage.android.hk.upload.image.ImageUploadHelper;
import com.brilalix.mortgage.android.hk.util.FileUtil;
import com.brilalix.mortgage.android.hk.util.Logger;
import com.brilalix.mortgage.android.hk.util.PermissionHelper;
import com.brilalix.mortgage.android.hk.util.SaveImageTask;
import com.ncbhk.mortgage.android.hk.R;

import base.common.http.request.Financial;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;

public class ApplyNowBOCActivity extends _AbstractActivity {
    private WebView webView;
    private WebViewManager webViewManager;
    private ApplyNowAction action;
    /**
     * Set by pickImage only for camera captures and passed to handleCompressResult on every
     * result. A result with no Uri reaches processSelectedFile with a null path, and this stored
     * path travels alongside it.
     */
    private String cameraPath = "";
    /**
     * Raw JSON of the last successful selectImage call, used as the callback key for every
     * select-file reply, including cancellations and denials. processSelectedFile returns early
     * while this is empty, so results that arrive before any selectImage are dropped.
     */
    private String callbackId = "";
    /**
     * Beans of the current upload batch, added on each MSG_REQUEST_FINISH and cleared once the
     * batch result is sent.
     */
    private List<UploadImageBean> images = new ArrayList<>();
    /**
     * Reset to zero only when it equals totalUploadImageCount; handleUploadImages does not reset
     * it.
     */
    private int uploadImageCompletedCount = 0;
    private int totalUploadImageCount = 0;
    private int applicantCount = 0;
    /**
     * Saved in onActivityResult before the asynchronous read, because the message 18 handler needs
     * it to call processSelectedFile later.
     */
    private int pickedImgRequestCode = 0;
    /**
     * Filled from the intent by readCalcIntent. buildApplyUrl appends the calculator fields below
     * only when this is true, so their defaults are otherwise never sent.
     */
    private boolean _fromCalcPage = false;
    private String _calc_resultloan = "";
    private String _calc_resultmonth = "";
    private String _calc_propertyNameE = "";
    private String _calc_refcode = "";
    private int _calc_repaymentmethod = 0;
    private long _calc_price = 0;
    /**
     * Both this and the next field are set to -1 when the calculator launch omits the extra.
     */
    private long _calc_valuationdate = 0;
    private long _calc_propertyyears = 0;
    private boolean stopped;

    /**
     * One applicant's figures from the calculator intent. Intent keys use a zero-based suffix i,
     * and buildApplyUrl writes the same applicant with suffix i+1.
     */
    public class ApplicantFinance {
        double _calc_lclMthlyIncm = 0.0;
        double _calc_frMthlyIncm = 0.0;
        double _calc_mthlyExpn = 0.0;
        double _calc_mMonthlyRepmt = 0.0;
        double _calc_uOtsndBal = 0.0;
        double _calc_sOtsndBal = 0.0;
        double _calc_mOtsndBal = 0.0;
        String _calc_dob;
    }

    /**
     * Stays null unless the activity was opened from the calculator; buildApplyUrl checks for null
     * before looping.
     */
    private List<ApplicantFinance> _applicants;


    /**
     * Runs in onCreate and again in onDestroy, so the Upload directory under BASE_DIR is emptied
     * at the start and end of each session.
     */
    private void initImageDirs() {

        ImageUploadHelper.initDirs(this);

        FileUtil.deleteDirectory(ImageUploadHelper.BASE_DIR + File.separator + "Upload/");
    }

    // MSG_UPLOAD_IMAGE: start uploading the listed files, MSG_REQUEST_FINISH: one upload finished,
    // 18: selected file stream was read
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Constants.MSG_UPLOAD_IMAGE:
                    // The list is the one handleUploadImages parsed, and it was posted right after
                    // totalUploadImageCount was set from its size.
                    List<UploadImageBean> imageList = (List<UploadImageBean>) msg.obj;
                    fetchUploadFiles(imageList);
                    break;

                case Constants.MSG_REQUEST_FINISH:
                    // onDestroy sets action to null. Upload threads that finish after that still
                    // post here, and their results are dropped at this check.
                    if (action == null) {
                        break;
                    }
                    uploadImageCompletedCount++;
                    images.add((UploadImageBean) msg.obj);

                    // The batch is reported only once every upload, successful or failed, has
                    // posted MSG_REQUEST_FINISH. The handler runs on the main thread, so the counter
                    // and the list change only there.
                    if (uploadImageCompletedCount == totalUploadImageCount) {
                        uploadImageCompletedCount = 0;
                        List<ImgUploadFid> uploadFids = new ArrayList<>();
                        uploadFids.clear();
                        ImgUploadFid uploadFid;
                        // The batch state is "00" unless any bean carries "99". For example, three
                        // uploads with one failure give a batch state of "99", while each
                        // ImgUploadFid still keeps its own result code.
                        String batchState = "00";
                        for (UploadImageBean bean : images) {
                            if ("99".equals(bean.getResultCode())) {
                                batchState = "99";
                            }
                            uploadFid = new ImgUploadFid(
                                    bean.getAppFileId(),
                                    bean.getFileName(),
                                    bean.getVssResult(),
                                    bean.getResultCode());
                            uploadFids.add(uploadFid);
                        }

                        ImgUploadBean bean = new ImgUploadBean();
                        bean.setState(batchState);
                        bean.setErrorMessage("");
                        bean.setImageList(uploadFids);
                        action.returnUploadImagesResult(webView, JSON.toJSONString(bean));
                        // Clearing here, together with resetting the counter above, lets the next
                        // handleUploadImages batch start empty.
                        images.clear();
                    }

                    break;

                case 18:
                    InputStream inputStream = (InputStream) msg.obj;

                    // A null stream comes from the empty message posted when openInputStream
                    // throws FileNotFoundException; the page is then answered with "99".
                    if (inputStream != null) {
                        // The stream opened on the worker thread is copied to a local file here,
                        // on the main thread, so that the compressor can work on a path.
                        String actualFilePath = ImageUploadHelper.inputStreamToFile(inputStream);

                        // RESULT_OK is passed because this branch is reached only after the picker
                        // returned a Uri.
                        processSelectedFile(pickedImgRequestCode, RESULT_OK, callbackId, actualFilePath);
                    } else {
                        returnSelectFile("99", "", "", "", "", "", callbackId);
                    }
                    // The progress dialog shown by readSelectedFile is closed on both outcomes.
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                    break;
            }
        }
    };

    /**
     * Builds the apply URL. The language checks run in order and later matches win: "zh_CN" gives
     * "CN", a locale starting "en" gives "EN", and anything else gives "TW".
     */
    private String buildApplyUrl() {
        String lang = currentLang.contains("zh_HK") ? "TW" : "TW";
        lang = currentLang.contains("zh_CN") ? "CN" : lang;
        lang = currentLang.startsWith("en") ? "EN" : lang;
        String _url = String.format(CoreData.HTTP_DOMAIN_APPLY_MORTGAGE, lang, "com.ncbhk.mortgage.android.hk");

        if (_fromCalcPage) {
            if (_applicants != null) {
                // Parameter suffixes are one-based. Two applicants, for example, produce mmIncmA1
                // … dobA1 and then mmIncmA2 … dobA2.
                for (int i = 1; i <= _applicants.size(); i++) {
                    ApplicantFinance applicantFinance = _applicants.get(i - 1);
                    _url = webViewManager.appendParam(_url, "mmIncmA" + i, String.valueOf(applicantFinance._calc_lclMthlyIncm));
                    _url = webViewManager.appendParam(_url, "frMmIncmA" + i, String.valueOf(applicantFinance._calc_frMthlyIncm));
                    _url = webViewManager.appendParam(_url, "mOtsndBalA" + i, String.valueOf(applicantFinance._calc_mOtsndBal));
                    // mmMXpenA takes the mortgageTotalMonth extra and totMmCrPymtA takes the
                    // personalLoan extra, following the field assignments in readCalcIntent.
                    _url = webViewManager.appendParam(_url, "mmMXpenA" + i, String.valueOf(applicantFinance._calc_mMonthlyRepmt));
                    _url = webViewManager.appendParam(_url, "totMmCrPymtA" + i, String.valueOf(applicantFinance._calc_mthlyExpn));
                    _url = webViewManager.appendParam(_url, "uOtsndBalA" + i, String.valueOf(applicantFinance._calc_uOtsndBal));
                    _url = webViewManager.appendParam(_url, "sOtsndBalA" + i, String.valueOf(applicantFinance._calc_sOtsndBal));
                    // The birth date is whatever string the intent held, and it is null when the
                    // extra was absent.
                    _url = webViewManager.appendParam(_url, "dobA" + i, applicantFinance._calc_dob);
                }
            }

            _url = webViewManager.appendParam(_url, "lnAmt", _calc_resultloan);
            _url = webViewManager.appendParam(_url, "instalmtNo", _calc_resultmonth);

            _url = webViewManager.appendParam(_url, "colatValC1", String.valueOf(_calc_price));
            // Of all the values appended, only the property name is URL-encoded here.
            _url = webViewManager.appendParam(_url, "planAcqPrptyAdressC1", URLEncoder.encode(_calc_propertyNameE));
            _url = webViewManager.appendParam(_url, "repymtFreq", String.valueOf(_calc_repaymentmethod));
            _url = webViewManager.appendParam(_url, "valNumC1", _calc_refcode);
            _url = webViewManager.appendParam(_url, "valDtC1", String.valueOf(_calc_valuationdate));
            _url = webViewManager.appendParam(_url, "prptyAgeC1", String.valueOf(_calc_propertyyears));
        }

        return _url;
    }

    /**
     * Shows the progress dialog, then opens the Uri on a new thread and hands the stream to the
     * handler as message 18. The cancel listener is attached only when the dialog was not already
     * showing.
     */
    private void readSelectedFile(final Uri uri) {
        if (pd != null && !pd.isShowing()) {
            pd.show();

            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Removes a message 18 that is already queued, so a read that finishes after
                    // the cancel is not processed. The page is then answered with "96".
                    handler.removeMessages(18);
                    returnSelectFile("96", "", "", "", "", "", callbackId);
                }
            });
        }
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    InputStream inputStream = getContentResolver().openInputStream(uri);
                    // The stream is passed still open; it is read and converted to a file by the
                    // handler on the main thread.
                    Message.obtain(handler, 18, inputStream).sendToTarget();
                } catch (FileNotFoundException e) {
                    handler.sendEmptyMessage(18);
                }
            }
        }.start();
    }

    /**
     * Must run before findView, because the URL built during loading reads these fields.
     */
    private void readCalcIntent() {
        this._fromCalcPage = getIntent().getBooleanExtra("fromCalpage", false);

        if (this._fromCalcPage) {
            _applicants = new ArrayList<ApplicantFinance>();
            // A missing count gives 0, which leaves the applicant list empty and appends no
            // per-applicant parameters.
            applicantCount = getIntent().getIntExtra("numApplicantCalPage", 0);

            for (int i = 0; i < applicantCount; i++) {
                ApplicantFinance applicantFinance = new ApplicantFinance();
                applicantFinance._calc_lclMthlyIncm = getIntent().getDoubleExtra("localIncome_" + i, 0.0);
                applicantFinance._calc_frMthlyIncm = getIntent().getDoubleExtra("overseaIncome_" + i, 0.0);
                applicantFinance._calc_mOtsndBal = getIntent().getDoubleExtra("mortgageTotal_" + i, 0.0);
                applicantFinance._calc_mMonthlyRepmt = getIntent().getDoubleExtra("mortgageTotalMonth_" + i, 0.0);
                applicantFinance._calc_mthlyExpn = getIntent().getDoubleExtra("personalLoan_" + i, 0.0);
                applicantFinance._calc_uOtsndBal = getIntent().getDoubleExtra("creditCard_" + i, 0.0);
                applicantFinance._calc_sOtsndBal = getIntent().getDoubleExtra("overdraftLoan_" + i, 0.0);
                applicantFinance._calc_dob = getIntent().getStringExtra("dateOfBirth_" + i);
                _applicants.add(applicantFinance);
            }

            this._calc_resultloan = getIntent().getStringExtra("resultloan");
            this._calc_resultmonth = getIntent().getStringExtra("resultmonth");
            this._calc_price = getIntent().getLongExtra("price", 0);
            // The property name comes from a static field rather than the intent, and is reset to
            // empty after reading, so a later launch reads "" unless the field is set again.
            this._calc_propertyNameE = Constants.PROPERTY_NAME_E;
            Constants.PROPERTY_NAME_E = "";

            this._calc_repaymentmethod = getIntent().getIntExtra("repaymentmethod", 0);
            this._calc_refcode = getIntent().getStringExtra("refcode");
            this._calc_valuationdate = getIntent().getLongExtra("valuationdate", -1);
            this._calc_propertyyears = getIntent().getLongExtra("propertyyears", -1);
        }
    }

    /**
     * A failed upload still posts MSG_REQUEST_FINISH, so the completed count keeps climbing toward
     * the total and the batch result is still sent.
     */
    private void markUploadFailed(UploadImageBean bean) {
        bean.setResultCode("99");
        bean.setVssResult("");
        Message.obtain(handler, Constants.MSG_REQUEST_FINISH, bean).sendToTarget();
    }

    /**
     * Shows a dialog that cannot be cancelled; its only button closes the dialog and finishes the
     * activity.
     */
    private void showErrorDialog(int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(_self);
        builder.setMessage(message);
        builder.setNegativeButton(R.string.normal_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.show();
        // The message view is looked up after show(), since that call creates the dialog's views;
        // its text is then centred.
        TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
    }

    /**
     * Uploads one file on its own thread. Every path ends in exactly one MSG_REQUEST_FINISH,
     * either at the success post or through markUploadFailed in a catch, which keeps the batch
     * count reachable.
     */
    private void uploadToVss(final UploadImageBean bean, final File file) {
        new Thread() {
            public void run() {
                try {
                    HttpClient client = CoreData.MygetSSLHttpClient();

                    String serverURL = CoreData.VSS_UPLOAD_URL;
                    HttpPost httpPost = new HttpPost(serverURL);
                    if (CoreData.isUAT) {
                        Financial.prepareUatRequest(httpPost);
                    }

                    MultipartEntity multipart_entity = new MultipartEntity();
                    String postfix = ImageUploadHelper.getFileType(bean.getFilePath());
                    // The part's file name gets the extension of the compressed file. For example,
                    // name "A1" and type "jpg" give "A1.jpg"; a null type sends the bare name.
                    String filename = (postfix == null) ? bean.getFileName() : bean.getFileName() + "." + postfix;

                    multipart_entity.addPart("Token", new StringBody(bean.getVssToken()));
                    multipart_entity.addPart("File", new FileBody(file, filename, "application/octet-stream", "UTF-8"));
                    httpPost.setEntity(multipart_entity);
                    HttpResponse response = client.execute(httpPost);

                    String result = EntityUtils.toString(response.getEntity(), "UTF-8");
                    // Keeps the text between the first <body> and the following </body>, with
                    // newlines, tabs and carriage returns removed. A response with no <body> makes
                    // index 1 throw, and the general catch marks the upload failed.
                    String content = result.split("<body>")[1].split("</body>")[0].replaceAll("\\n|\\t|\\r", "");

                    bean.setResultCode("00");
                    // The extracted content is URL-encoded before it is stored and later
                    // serialised into the batch JSON.
                    bean.setVssResult(URLEncoder.encode(content, "utf-8"));
                    Message.obtain(handler, Constants.MSG_REQUEST_FINISH, bean).sendToTarget();

                } catch (ConnectTimeoutException e) {
                    Logger.logError(TAG, e.getMessage());
                    markUploadFailed(bean);
                } catch (SocketTimeoutException e) {
                    Logger.logError(TAG, e.getMessage());
                    markUploadFailed(bean);
                } catch (Exception e) {
                    Logger.logError(TAG, e.getMessage());
                    markUploadFailed(bean);
                }
            }
        }.start();
    }

    /**
     * setCurrentLang must run before checkCertAndLoad, because buildApplyUrl reads currentLang.
     * Cookies are cleared before the first load.
     */
    private void findView() {
        webView = findViewById(R.id.wvAIP);
        action = new ApplyNowAction(this);
        webViewManager = new WebViewManager(this, webView, action);
        webViewManager.clearCookies(this);
        webViewManager.initUrlPattern();
        webViewManager.configureSettings();
        setCurrentLang();
        stopped = false;

        checkCertAndLoad();
    }

    /**
     * On a load failure, the WebView is switched to a blank page, and then a non-cancellable
     * network error dialog is posted through mHandler; pressing OK finishes the activity.
     */
    private void setListener() {
        webViewManager.setErrorCallback(new WebViewManager.ErrorCallback() {

            @Override
            public void onLoadFailed() {
                webViewManager.loadBlankPage();
                mHandler.post(new Runnable() {
                    public void run() {
                        showMessageDialog(getString(R.string.apply_now_aip_errormsg_network_error), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * With no connection, the error dialog is shown only while not stopped; when stopped, the
     * certificate check runs anyway. Each callback returns early if the activity stopped in the
     * meantime.
     */
    private void checkCertAndLoad() {
        final String url = buildApplyUrl();
        if (!isInternetConnection() && !stopped) {
            showErrorDialog(R.string.error_msg6);
        } else {
            // The URL is opened only when the pinning check reports success; a failure or timeout
            // shows an error dialog that finishes the activity.
            CoreData.getIsCertPinning(url, new CoreData.certCheckingResultCallback() {
                @Override
                public void sendResult(boolean isCertOK) {
                    if (stopped) {
                        return;
                    }

                    if (isCertOK) {
                        if (!stopped) {
                            webViewManager.openUrl(url);
                        }
                    } else {
                        if (!stopped) {
                            showErrorDialog(R.string.remind_certPinning);
                        }
                    }
                }

                @Override
                public void sendTimeOutResult(boolean timeout) {
                    if (stopped) {
                        return;
                    }

                    showErrorDialog(R.string.error_msg6);
                }
            });
        }
    }

    /**
     * The status-bar overlay is closed before finishing.
     */
    public void closeActivity() {
        closeOverLayOnStatusBar();
        finish();
    }

    public void returnDeleteFile(String data) {
        action.returnDeleteFileResult(webView, data);
    }

    public void uploadBigPicture(String data) {
        action.uploadBigPic(webView, data);
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Turns a picked or captured file into a reply to the page. An empty callBackId does nothing.
     * When handleCompressResult returns 0 the reply is "96"; otherwise the listener below sends
     * the reply.
     */
    public void processSelectedFile(int requestCode, int resultCode, String callBackId, String actualFilePath) {
        if (TextUtils.isEmpty(callBackId)) {
            return;
        }

        int compressRet = ImageUploadHelper.handleCompressResult(requestCode, resultCode, actualFilePath, cameraPath, callBackId, new ImageUploadHelper.CompressListener() {
            @Override
            public void onCompressed(String appFileId, String compressedFilePath, int width, int height, String callbackId) {
                File compressedFile = new File(compressedFilePath);
                if (compressedFile.exists()) {
                    String fileType = ImageUploadHelper.getFileType(compressedFilePath);
                    String fileSize = "" + compressedFile.length();

                    String thumbnailBase64 = null;
                    Bitmap source = null;
                    Bitmap thumbnail = null;

                    // PDFs are rendered to a bitmap for the thumbnail, TIFFs get the error icon as
                    // a PNG, and every other type is decoded directly.
                    if ("tif".equals(fileType) || "pdf".equals(fileType)) {
                        if ("pdf".equals(fileType)) {
                            source = FileUtil.pdfToBitmap(compressedFile);
                            // OPTIONS_RECYCLE_INPUT recycles the source bitmap once the thumbnail
                            // is extracted, so only the thumbnail is recycled below.
                            thumbnail = ThumbnailUtils.extractThumbnail(source, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                            thumbnailBase64 = FileUtil.encodeBitmapToBase64("jpg", thumbnail);
                        } else {
                            thumbnail = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_error);
                            thumbnailBase64 = FileUtil.encodeBitmapToBase64("png", thumbnail);
                        }
                    } else {
                        source = BitmapFactory.decodeFile(compressedFilePath);
                        thumbnail = ThumbnailUtils.extractThumbnail(source, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                        thumbnailBase64 = FileUtil.encodeBitmapToBase64("jpg", thumbnail);
                    }

                    FileUtil.recycleBitmap(thumbnail);
                    returnSelectFile("00", "", appFileId, thumbnailBase64, fileSize, fileType, callbackId);
                } else {
                    // A compressed path that does not exist on disk is answered with "99" and
                    // empty fields.
                    returnSelectFile("99", "", "", "", "", "", callbackId);
                }
            }

            @Override
            public void onCompressFailed(String result, String message, String callbackId) {
                returnSelectFile(result, message, "", "", "", "", callbackId);
            }
        });

        if (compressRet == 0) {
            returnSelectFile("96", "", "", "", "", "", callBackId);
        }
    }

    /**
     * Packs one select-file reply into the key map the page reads. The result code goes under
     * "state".
     */
    public void returnSelectFile(String result, String message, String appFileId, String thumbnailImageData, String fileSize, String fileType, String callBackId) {
        HashMap<String, String> resultHashMap = new HashMap<String, String>();
        resultHashMap.put("state", result);
        resultHashMap.put("errorMessage", message);
        resultHashMap.put("thumbnailImageData", thumbnailImageData);
        resultHashMap.put("appFileId", appFileId);
        resultHashMap.put("fileSize", fileSize);
        resultHashMap.put("fileType", fileType);
        action.returnSelectFile(webView, resultHashMap, callBackId);
    }

    /**
     * Reads the page's source type and either opens the picker at once or requests the missing
     * permission. Empty or unparsable JSON, and unknown source types, return without any reply to
     * the page.
     */
    public void selectImage(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }

        SelectImageBean bean = ImageUploadHelper.parseSelectImageBean(json);
        if (bean == null) {
            return;
        }

        // Stored only after parsing succeeds, so later replies use this request's key.
        callbackId = json;
        String sourceType = bean.getSourceType();
        int requestCode;
        AppPermission permission;
        if ("camera".equals(sourceType)) {
            if (PermissionHelper.isGranted(this, AppPermission.CAMERA.getPermissionName())) {
                pickImage("camera");
                return;
            } else {
                // The same request codes are matched in the permission and activity-result
                // callbacks.
                requestCode = Constants.REQUEST_CODE_PERMISSION_UPLOAD_IMAGE_CAMERA;
                permission = AppPermission.CAMERA;
            }
        } else if ("photo".equals(sourceType)) {
            if (PermissionHelper.isGranted(this, AppPermission.getStorageReadPermission().getPermissionName())) {
                pickImage("photo");
                return;
            } else {
                requestCode = Constants.REQUEST_CODE_PERMISSION_UPLOAD_IMAGE_READ_FILE;
                permission = AppPermission.getStorageReadPermission();
            }
        } else if ("other".equals(sourceType)) {
            if (PermissionHelper.isGranted(this, AppPermission.getStorageReadPermission().getPermissionName())) {
                pickImage("other");
                return;
            } else {
                requestCode = Constants.REQUEST_CODE_PERMISSION_PDF_CHOOSER;
                permission = AppPermission.getStorageReadPermission();
            }
        } else {
            return;
        }
        // Continues in onPermissionsGranted or onPermissionsDenied, keyed by the request code
        // chosen above.
        PermissionHelper.requestPermissionWithCallback(this, requestCode, permission, this, null);
    }

    /**
     * Holds the last share request so that the permission callbacks can replay it; only the
     * local-save callbacks clear it.
     */
    private String pendingShareJson = "";
    public void saveShareImage(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }

        pendingShareJson = json;
        final String successBackMessage = getString(R.string.save_dir);
        final String failureBackMessage = getString(R.string.save_pic_failure);

        try {
            // When the JSON contains "param", the real payload is the URL-encoded string under
            // that key, and it is decoded before parsing.
            if (json.contains("param")) {
                json = JSON.parseObject(json).getString("param");
                json = URLDecoder.decode(json, "Utf-8");
            }
            PicShareBean bean = JSON.parseObject(json, PicShareBean.class);
            if (bean == null) {
                return;
            }
            String shareType = bean.getShareType();

            // From Android Q on, saving the picture needs no storage permission (as for the AIP
            // result image); an app targeting 33 is never granted it on 13 and up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    || PermissionHelper.isGranted(this, AppPermission.WRITE_EXTERNAL_STORAGE.getPermissionName())) {
                // Only "local" saves report back with a success or failure toast; other share
                // types run without a callback.
                if ("local".equals(shareType)) {
                    new SaveImageTask(this, bean, new SaveImageTask.SaveCallback() {
                        @Override
                        public void onSuccess(String uri) {
                            pendingShareJson = "";
                            action.showToast(successBackMessage, true);
                        }

                        @Override
                        public void onFailure(String error) {
                            pendingShareJson = "";
                            action.showToast(failureBackMessage, false);
                        }
                    }).execute();
                } else {
                    new SaveImageTask(this, bean, null).execute();
                }
            } else {
                // If the permission is granted, onPermissionsGranted and onActivityResult call
                // saveShareImage again with pendingShareJson.
                PermissionHelper.requestPermissionWithCallback(this, Constants.REQUEST_CODE_PERMISSION_SHARE_TRANS_RECORD, AppPermission.WRITE_EXTERNAL_STORAGE, this, null);
            }
        } catch (UnsupportedEncodingException e) {
            Logger.logError(TAG, e.getMessage());
            action.showToast(failureBackMessage, false);
        } catch (Exception e) {
            Logger.logError(TAG, e.getMessage());
            action.showToast(failureBackMessage, false);
        }
    }

    /**
     * Replaces this screen with ApplyNowActivity, because this activity finishes after starting
     * it.
     */
    public void openApplyNowActivity() {
        Intent intent = new Intent(this, ApplyNowActivity.class);
        startActivity(intent);
        finish();
    }

    public void pickImage(String sourceType) {
        ImageUploadHelper.initDirs(this);
        // A new capture path is created only for the camera; other source types leave the previous
        // cameraPath in place.
        if ("camera".equals(sourceType)) cameraPath = ImageUploadHelper.createImageFilePath(this);
        ImageUploadHelper.startPickImage(this, sourceType, cameraPath);
    }

    /**
     * Entry point for an upload batch from the page. An empty list sets the total to 0 and posts
     * no uploads, so no batch result is ever sent.
     */
    public void handleUploadImages(String json) {
        UpLoadImageListBean bean = JSON.parseObject(json, UpLoadImageListBean.class);
        List<UploadImageBean> imageList = bean.getImageList();
        // The total must be set before MSG_UPLOAD_IMAGE is posted, so that the check on
        // MSG_REQUEST_FINISH compares against this batch's size.
        totalUploadImageCount = imageList.size();
        Message.obtain(handler, Constants.MSG_UPLOAD_IMAGE, imageList).sendToTarget();
    }

    /**
     * Runs on the main thread from the handler. A missing compressed file is marked failed at
     * once, so the finished count still reaches the total.
     */
    public void fetchUploadFiles(List<UploadImageBean> imageList) {
        for (UploadImageBean bean : imageList) {
            File zippedFile = ImageUploadHelper.getCompressedFile(this, bean.getAppFileId());
            if (zippedFile != null) {
                bean.setFilePath(zippedFile.getAbsolutePath());
                uploadToVss(bean, zippedFile);
            } else {
                markUploadFailed(bean);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The four permission request codes are handled first: the permission is checked again,
        // and the matching picker opens or the page gets "96". Any other code is treated as a
        // picker result.
        switch (requestCode) {
            case Constants.REQUEST_CODE_PERMISSION_UPLOAD_IMAGE_CAMERA:
                if (PermissionHelper.isGranted(this, AppPermission.CAMERA.getPermissionName())) {
                    pickImage("camera");
                } else {
                    returnSelectFile("96", "", "", "", "", "", callbackId);
                }
                return;
            case Constants.REQUEST_CODE_PERMISSION_UPLOAD_IMAGE_READ_FILE:
                if (PermissionHelper.isGranted(this, AppPermission.getStorageReadPermission().getPermissionName())) {
                    pickImage("photo");
                } else {
                    returnSelectFile("96", "", "", "", "", "", callbackId);
                }
                return;
            case Constants.REQUEST_CODE_PERMISSION_PDF_CHOOSER:
                if (PermissionHelper.isGranted(this, AppPermission.getStorageReadPermission().getPermissionName())) {
                    pickImage("other");
                } else {
                    returnSelectFile("96", "", "", "", "", "", callbackId);
                }
                return;
            case Constants.REQUEST_CODE_PERMISSION_SHARE_TRANS_RECORD:
                saveShareImage(pendingShareJson);
                return;
        }

        // A Uri result is read asynchronously through message 18. With no Uri, processing
        // continues with a null path, leaving handleCompressResult to use cameraPath.
        if (data != null && data.getData() != null) {
            pickedImgRequestCode = requestCode;
            readSelectedFile(data.getData());
        } else {
            processSelectedFile(requestCode, resultCode, callbackId, null);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handed to the page through action.exitApp rather than finishing the activity
        // here.
        action.exitApp(webView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_applynow_boc);
        // readCalcIntent must run before findView, which loads the URL built from its fields.
        readCalcIntent();
        findView();
        setListener();

        initImageDirs();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes queued messages, and setting action to null below makes later MSG_REQUEST_FINISH
        // posts stop at the handler's null check.
        handler.removeMessages(Constants.MSG_UPLOAD_IMAGE);
        handler.removeMessages(Constants.MSG_REQUEST_FINISH);
        handler.removeMessages(18);

        // Empties the upload directory again, so compressed files do not outlive the screen.
        initImageDirs();

        if (webView != null) {
            webView.clearCache(true);
            webView.clearHistory();
            ViewGroup vp = (ViewGroup) webView.getParent();
            if (vp != null) {
                vp.removeView(webView);
            }
        }
        if (webViewManager != null) {
            webViewManager.clearCookies(this);
            webViewManager.destroyWebView();
        }
        action = null;
        webView = null;
        webViewManager = null;
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);

        // Only the three picker codes are answered with "96"; a denied share permission sends
        // nothing to the page.
        if (requestCode == Constants.REQUEST_CODE_PERMISSION_UPLOAD_IMAGE_CAMERA
                || requestCode == Constants.REQUEST_CODE_PERMISSION_UPLOAD_IMAGE_READ_FILE || requestCode == Constants.REQUEST_CODE_PERMISSION_PDF_CHOOSER) {
            returnSelectFile("96", "", "", "", "", "", callbackId);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);

        // The request code maps to a picker source type; the share code replays the saved request
        // and returns, and unknown codes return.
        String sourceType = "";
        switch (requestCode) {
            case Constants.REQUEST_CODE_PERMISSION_UPLOAD_IMAGE_CAMERA:
                sourceType = "camera";
                break;
            case Constants.REQUEST_CODE_PERMISSION_UPLOAD_IMAGE_READ_FILE:
                sourceType = "photo";
                break;
            case Constants.REQUEST_CODE_PERMISSION_PDF_CHOOSER:
                sourceType = "other";
                break;
            case Constants.REQUEST_CODE_PERMISSION_SHARE_TRANS_RECORD:
                saveShareImage(pendingShareJson);
                return;
            default:
                return;
        }
        pickImage(sourceType);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cleared on every start, so certificate and timeout callbacks act again once the activity
        // is visible.
        stopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Set on stop, so certificate-check callbacks that arrive while hidden do nothing.
        stopped = true;
    }

    /**
     * Non-cancellable dialog whose only button runs okListener; setListener uses it with a
     * listener that finishes the activity.
     */
    public void showMessageDialog(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, okListener)
                .show();
    }
}
