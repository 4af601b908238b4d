/*
 * Exercises bank 012's web apply flow. setUp sets CoreData.BANK_ID to 012 after fresh(), and
 * openPage waits until the WebView has loaded a URL. page() feeds a callback URL to the activity's
 * WebViewClient and idles, and reply() polls the last evaluated JavaScript for the page function
 * the app answers with and parses its JSON argument. Tests pair each page() with one reply().
 * Where two replies share a function name, the last evaluated script is cleared between them so
 * the wait cannot match the older answer. File tests write real files at the camera path and under
 * the compressed directory, and upload checks read what BankStubServer recorded.
 */
package com.brilalix.mortgage.android.hk.applynow;

import static com.brilalix.mortgage.android.hk.CoreTestSupport.*;
import static com.brilalix.mortgage.android.hk.applynow.ApplyTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brilalix.mortgage.android.hk.constants.Constants;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.brilalix.mortgage.android.hk.upload.image.ImageUploadHelper;
import com.brilalix.mortgage.android.hk.util.SharedPrefs;
import com.ncbhk.mortgage.android.hk.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

import bankstub.BankStubServer;

/**
 * Bank 012: the apply-mortgage web page (ApplyNowBOCActivity) and the page's requests to the app,
 * sent as the page sends them (a navigation to apps.callbackapps?actionName=..&param=..) through
 * WebViewManager's URL handling; Robolectric's WebView runs no script, so the app's answers are
 * read as the JavaScript it evaluates.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplyNowBOCActivityTest {

    /**
     * Set by openPage together with web; every helper reads both, so openPage must run first in
     * each test.
     */
    private ApplyNowBOCActivity boc;
    private WebView web;

    @Before
    public void setUp() {
        fresh();
        // Set after fresh() so that bank 012 holds for the whole test, including the home icon's
        // routing.
        CoreData.BANK_ID = "012";
    }

    private void openPage(Intent i) {
        boc = open(ApplyNowBOCActivity.class, i);
        web = boc.findViewById(R.id.wvAIP);
        // Any loaded URL means the activity has built and loaded its start URL, so callbacks can
        // be sent.
        waitFor("the apply page", () -> shadowOf(web).getLastLoadedUrl() != null);
    }

    private void openPage() {
        openPage(new Intent(RuntimeEnvironment.getApplication(), ApplyNowBOCActivity.class));
    }

    /** The page asks the app for action with param (a JSON object), the way its buttons do. */
    private void page(String action, String param) throws Exception {
        // The param JSON is URL-encoded so its quotes, ampersands and equals signs survive in the
        // query; the return value of shouldOverrideUrlLoading is not checked.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                BankStubServer.BASE + "/apply/apps.callbackapps?actionName=" + action + "&param=" + URLEncoder.encode(param, "UTF-8"));
        idle();
    }

    /** The selectFile parameters the apply page sends. */
    private static String select(String sourceType, String item) {
        // Every value is a string, as the page sends them; only sourceType and uploadItemId vary
        // between tests.
        return "{\"sourceType\":\"" + sourceType + "\",\"fileMaxSize\":\"2097152\",\"compressWidth\":\"1280\",\"compressHeight\":\"1280\","
                + "\"thumbnailWidth\":\"120\",\"thumbnailHeight\":\"120\",\"fileSupportType\":\"jpg,png,pdf\",\"imageName\":\"doc0\","
                + "\"imageFormat\":\"jpg\",\"fileParentIndex\":\"1\",\"uploadItemId\":\"" + item + "\",\"reupload\":\"N\"}";
    }

    /** Waits for the app to call the page's function fn and returns its JSON argument. */
    private JSONObject reply(String fn) throws Exception {
        // String.valueOf turns a null, meaning nothing evaluated yet, into "null", so startsWith
        // never throws while polling.
        waitFor(fn, () -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith("javascript:" + fn + "("));
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // The argument is everything between the first '(' and the last ')', so
        // javascript:returnCacheResult({...}) yields {...} even if values inside contain
        // parentheses.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    @Test
    public void applyPageIsLoadedWithTheCalculatorFiguresAndBackGoesToThePage() {
        // PROPERTY_NAME_E feeds the address parameter, which appears form-encoded as
        // HARBOURFRONT+COURT in the URL.
        Constants.PROPERTY_NAME_E = "HARBOURFRONT COURT";
        openPage(new Intent(RuntimeEnvironment.getApplication(), ApplyNowBOCActivity.class).putExtra("fromCalpage", true)
                .putExtra("numApplicantCalPage", 1).putExtra("localIncome_0", 50000d).putExtra("creditCard_0", 30000d)
                .putExtra("dateOfBirth_0", "19800101").putExtra("resultloan", "4000000").putExtra("resultmonth", "300")
                .putExtra("price", 6000000L).putExtra("repaymentmethod", 1).putExtra("refcode", "VAL1"));
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(BankStubServer.BASE + "/apply/main17/index.jsp?key=applyMortgage&bankId="));
        assertTrue(url, url.contains("bundleId=com.ncbhk.mortgage.android.hk&isMobile=Y"));
        assertTrue(url, url.matches(".*&lang=(EN|TW|CN)&.*"));
        // Double extras appear as 50000.0 and 30000.0, while the string extras resultloan and
        // resultmonth and the long price pass unchanged.
        assertTrue(url, url.contains("&mmIncmA1=50000.0&") && url.contains("&uOtsndBalA1=30000.0&") && url.contains("&dobA1=19800101&"));
        assertTrue(url, url.contains("&lnAmt=4000000&instalmtNo=300&colatValC1=6000000&planAcqPrptyAdressC1=HARBOURFRONT+COURT&repymtFreq=1&valNumC1=VAL1"));
        assertFalse(BankStubServer.received("/main17/index.jsp").isEmpty());

        boc.onBackPressed();
        idle();
        // Back does not close the activity; it asks the page to run exitApp.
        assertEquals("javascript:exitApp()", shadowOf(web).getLastEvaluatedJavascript());

        // a failed page load ends in the network-error dialog, which closes the screen
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "down", url);
        idle();
        assertEquals(str(R.string.apply_now_aip_errormsg_network_error), latestMessage());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(boc.isFinishing());
    }

    @Test
    public void selectedPhotoIsCompressedUploadedShownAndDeleted() throws Exception {
        openPage();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        page("selectFile", select("camera", "ID1"));
        ShadowActivity.IntentForResult camera = shadowOf(boc).getNextStartedActivityForResult();
        // The camera capture uses request code 4608.
        assertEquals(4608, camera.requestCode);
        // cameraPath is private and read by reflection; a 1600×1200 JPEG is written there as the
        // camera's result.
        String cameraPath = org.robolectric.util.ReflectionHelpers.getField(boc, "cameraPath");
        Bitmap photo = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF3366AA);
        try (FileOutputStream out = new FileOutputStream(cameraPath)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(boc).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The page gets state 00, its own item id, a thumbnail and the appFileId naming the
        // compressed copy.
        JSONObject selected = reply("returnSelectMortgageFile");
        assertEquals("00", selected.getString("state"));
        assertEquals("ID1", selected.getString("uploadItemId"));
        assertFalse(selected.getString("thumbnailImageData").isEmpty());
        String id = selected.getString("appFileId");
        File compressed = ImageUploadHelper.getCompressedFile(boc, id);
        assertTrue(compressed.exists());

        // The token from BankStubServer is one it issued, so the upload is accepted.
        page("uploadFiles", "{\"imageList\":[{\"appFileId\":\"" + id + "\",\"fileName\":\"photo1\",\"vssToken\":\"" + BankStubServer.vssToken() + "\"}]}");
        JSONObject uploaded = reply("returnUploadFilesResult");
        assertEquals("00", uploaded.getString("state"));
        JSONObject file = uploaded.getJSONArray("imageList").getJSONObject(0);
        assertEquals("00", file.getString("resultCode"));
        // vssResult carries the server's JSON URL-encoded; both the per-file and the inner
        // resultCode must be 00.
        assertEquals("00", new JSONObject(URLDecoder.decode(file.getString("vssResult"), "utf-8")).getString("resultCode"));
        Map<String, String> sent = BankStubServer.received("/vss/upload").get(0);
        assertEquals("photo1.jpg", sent.get("File"));
        // The upload is named fileName plus .jpg and sends the compressed bytes, so its size
        // equals compressed.length().
        assertEquals(String.valueOf(compressed.length()), sent.get("File.size"));

        page("getBigImage", "{\"appFileId\":\"" + id + "\",\"fileParentIndex\":\"1\",\"imageFileName\":\"photo1\"}");
        assertFalse(reply("returnGetBigImageResult").getString("imageData").isEmpty());

        page("deleteFile", "{\"appFileId\":\"" + id + "\",\"fileParentIndex\":\"1\",\"overlayOperate\":\"Y\"}");
        JSONObject deleted = reply("returnDeleteFileResult");
        assertEquals("00", deleted.getString("state"));
        assertEquals(id, deleted.getString("appFileId"));
        // deleteFile must also remove the compressed file from disk.
        assertFalse(compressed.exists());
    }

    @Test
    public void pageCachesDialsSharesAndLeaves() throws Exception {
        openPage();
        // cacheData is itself a JSON string, stored verbatim in SharedPrefs under its dataType key
        // and returned with the token of the later request, T2, not the caching one.
        page("cacheToLocal", "{\"token\":\"T1\",\"dataType\":\"step1\",\"cacheData\":\"{\\\"name\\\":\\\"CHAN\\\"}\"}");
        assertEquals("00", reply("returnCacheResult").getString("state"));
        assertEquals("{\"name\":\"CHAN\"}", SharedPrefs.get("step1", String.class));
        page("getLocalCache", "{\"token\":\"T2\",\"dataType\":\"step1\"}");
        JSONObject cache = reply("returnLocalCache");
        assertEquals("{\"name\":\"CHAN\"}", cache.getString("cacheData"));
        assertEquals("T2", cache.getString("token"));

        page("isSupportDial", "{\"token\":\"T3\"}");
        JSONObject dial = reply("returnIsSupportDial");
        assertEquals("T3", dial.getString("token"));
        // isSupport depends on the device, so only its Y or N form is checked.
        assertTrue(dial.getString("isSupport").matches("[YN]"));

        // The overlay calls only have to be handled without failing; nothing about them is
        // asserted.
        page("showOverlayFullScreen", "{\"isShowed\":\"true\"}");
        page("showOverlayFullScreen", "{\"isShowed\":\"false\"}");

        // the share image is drawn with its label rows and saved to the pictures
        String share = "{\"data\":{\"prompt\":\"Thank you\",\"transinfo\":[{\"key\":\"Application no.\",\"value\":\"A001\"}]},"
                + "\"language\":\"en\",\"shareType\":\"local\",\"token\":\"T4\"}";
        // The share JSON is URL-encoded inside the param JSON and that again by page(), so the
        // activity has to decode it once more after reading param.
        page("shareTransRecord", "{\"param\":\"" + URLEncoder.encode(share, "UTF-8") + "\"}");
        waitFor("the saved toast", () -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith("javascript:showSuccessToast('"));
        // The toast text is the save_dir string, inside single quotes.
        assertEquals("javascript:showSuccessToast('" + str(R.string.save_dir) + "')", shadowOf(web).getLastEvaluatedJavascript());

        // tel: links bypass the page and start an intent with the same URI.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:28888888");
        assertEquals("tel:28888888", shadowOf(boc).getNextStartedActivity().getData().toString());
        // bank 012 shows the key facts page in a dialog of the app
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mortgagekfsurl:url=" + BankStubServer.BASE + "/pages/kfs_en.html");
        // The URL after url= must be loaded into the dialog's wbKfs WebView.
        WebView kfs = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.wbKfs);
        assertEquals(BankStubServer.BASE + "/pages/kfs_en.html", shadowOf(kfs).getLastLoadedUrl());

        // startAppointment starts the native ApplyNowActivity and finishes this one; opened with
        // that intent, the native screen starts on the appointment tab.
        page("startAppointment", "{\"token\":\"T5\"}");
        Intent appointment = shadowOf(boc).getNextStartedActivity();
        assertEquals(ApplyNowActivity.class.getName(), appointment.getComponent().getClassName());
        assertTrue(boc.isFinishing());
        ApplyNowActivity native012 = open(ApplyNowActivity.class, appointment);
        assertEquals(android.view.View.VISIBLE, native012.findViewById(R.id.scrollview_appointment).getVisibility());
    }

    @Test
    public void homeIconOpensThePageAndThePageClosesIt() throws Exception {
        // Under bank 012 the home icon's intent targets ApplyNowBOCActivity.
        Intent fromHome = tapApplyNowFromHome();
        assertEquals(ApplyNowBOCActivity.class.getName(), fromHome.getComponent().getClassName());
        openPage(fromHome);
        page("closePage", "{}");
        assertTrue(boc.isFinishing());
    }

    @Test
    public void returningFromSettingsForAFileOrTheShareAnswersNothingBeforeThePick() throws Exception {
        openPage();
        page("selectFile", select("other", "ID2"));
        // before records the last script so the test can show that the returns from settings
        // evaluate nothing new.
        String before = shadowOf(web).getLastEvaluatedJavascript();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES);
        // back from the app's settings page (the permission had been denied for good)
        boc.onActivityResult(4131, Activity.RESULT_CANCELED, null);
        idle();
        // Returning with request code 4131 while the permissions are granted starts the file
        // picker with 4611; returning with 4130 starts no script either.
        assertEquals(4611, shadowOf(boc).getNextStartedActivityForResult().requestCode);
        assertEquals(before, shadowOf(web).getLastEvaluatedJavascript());
        boc.onActivityResult(4130, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(before, shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void photoAndOtherFilesAskForTheReadPermissionTheTargetCanGrant() throws Exception {
        // on API 33+ an app targeting 33 is never granted WRITE_EXTERNAL_STORAGE
        openPage();
        page("selectFile", select("photo", "ID3"));
        ShadowActivity.PermissionsRequest asked = shadowOf(boc).getLastRequestedPermission();
        // A photo selection asks for READ_MEDIA_IMAGES with request code 4129; once granted, the
        // picker starts with 4609, and the page hears nothing until a file is picked.
        assertEquals(4129, asked.requestCode);
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        boc.onRequestPermissionsResult(4129, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(4609, shadowOf(boc).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void uploadRepliesAndParameterFormsAreRead() throws Exception {
        openPage();
        // F1 is written straight into COMPRESSED_DIR as if it had been compressed earlier, so
        // uploadFiles finds it by appFileId.
        File compressed = new File(ImageUploadHelper.COMPRESSED_DIR, "F1");
        compressed.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(compressed)) {
            out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3});
        }
        // the VSS reply between <body> tags goes back to the page as it is, URL-encoded
        page("uploadFiles", "{\"imageList\":[{\"appFileId\":\"F1\",\"fileName\":\"doc\",\"vssToken\":\"NOTISSUED\"}]}");
        // With the unissued token the server answers resultCode 98 inside vssResult, yet the
        // file's own resultCode is 00 because a reply body came back.
        JSONObject file = reply("returnUploadFilesResult").getJSONArray("imageList").getJSONObject(0);
        assertEquals("00", file.getString("resultCode"));
        assertEquals("98", new JSONObject(URLDecoder.decode(file.getString("vssResult"), "utf-8")).getString("resultCode"));
        // a file that was never compressed fails without an upload; the batch still answers, and fails
        web.evaluateJavascript("", null);
        page("uploadFiles", "{\"imageList\":[{\"appFileId\":\"GONE\",\"fileName\":\"lost\",\"vssToken\":\"NOTISSUED\"},"
                + "{\"appFileId\":\"F1\",\"fileName\":\"doc\",\"vssToken\":\"NOTISSUED\"}]}");
        JSONObject mixed = reply("returnUploadFilesResult");
        // One missing file makes the batch state 99, but both entries are still reported.
        assertEquals("99", mixed.getString("state"));
        assertEquals(2, mixed.getJSONArray("imageList").length());
        // a reply without a body is a failed upload
        BankStubServer.fail("/vss/upload", 500, -1);
        web.evaluateJavascript("", null);
        page("uploadFiles", "{\"imageList\":[{\"appFileId\":\"F1\",\"fileName\":\"doc\",\"vssToken\":\"" + BankStubServer.vssToken() + "\"}]}");
        JSONObject failed = reply("returnUploadFilesResult");
        assertEquals("99", failed.getString("state"));
        assertEquals("99", failed.getJSONArray("imageList").getJSONObject(0).getString("resultCode"));

        // plain pairs instead of a JSON param, and a JSON value holding "param="
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, BankStubServer.BASE + "/apply/apps.callbackapps?actionName=isSupportDial&token=T9");
        idle();
        assertEquals("T9", reply("returnIsSupportDial").getString("token"));
        // A cacheData value holding "&param=" checks that the encoded param value is read whole
        // rather than split at the embedded text.
        page("cacheToLocal", "{\"token\":\"T\",\"dataType\":\"q\",\"cacheData\":\"a&param=b\"}");
        assertEquals("00", reply("returnCacheResult").getString("state"));
        assertEquals("a&param=b", SharedPrefs.get("q", String.class));
    }
}
