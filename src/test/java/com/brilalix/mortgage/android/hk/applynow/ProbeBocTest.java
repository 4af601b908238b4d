package com.brilalix.mortgage.android.hk.applynow;

import static com.brilalix.mortgage.android.hk.applynow.ApplyTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProbeBocTest {
    @Test
    public void probe() throws Exception {
        fresh("012");
        ApplyNowBOCActivity boc = open(ApplyNowBOCActivity.class, new Intent(RuntimeEnvironment.getApplication(), ApplyNowBOCActivity.class));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        org.robolectric.shadows.ShadowLog.stream = System.out;
        android.webkit.WebView web = boc.findViewById(com.ncbhk.mortgage.android.hk.R.id.wvAIP);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, bankstub.BankStubServer.BASE + "/apply/apps.callbackapps?actionName=selectFile&param=" + java.net.URLEncoder.encode("{\"sourceType\":\"camera\",\"fileMaxSize\":\"2097152\",\"compressWidth\":\"1280\",\"compressHeight\":\"1280\",\"thumbnailWidth\":\"120\",\"thumbnailHeight\":\"120\",\"uploadItemId\":\"x\"}", "UTF-8"));
        idle();
        System.out.println("BRIDGE " + shadowOf(boc).getNextStartedActivityForResult());
        try {
            boc.selectImage("{\"sourceType\":\"camera\",\"fileMaxSize\":\"2097152\",\"compressWidth\":\"1280\",\"compressHeight\":\"1280\",\"thumbnailWidth\":\"120\",\"thumbnailHeight\":\"120\",\"uploadItemId\":\"x\"}");
        } catch (Throwable e) { e.printStackTrace(System.out); }
        System.out.println("STARTED " + shadowOf(boc).getNextStartedActivityForResult());
        try {
            String share = "{\"data\":{\"prompt\":\"Thank you\",\"transinfo\":[{\"key\":\"Application no.\",\"value\":\"A001\"}]},\"language\":\"en\",\"shareType\":\"local\",\"token\":\"T4\"}";
            System.out.println("PATH " + com.brilalix.mortgage.android.hk.util.FileUtil.saveBitmapToPictures(com.brilalix.mortgage.android.hk.util.ImageRenderer.createTransactionImage(boc, com.alibaba.fastjson.JSON.parseObject(share, com.brilalix.mortgage.android.hk.bean.PicShareBean.class).getData(), "en")));
        } catch (Throwable e) { e.printStackTrace(System.out); }
    }
}
