/*
 * Shows a price trend chart for one estate in a WebView, a spinner that switches the chart type,
 * and a TNC panel inside a sliding drawer. The raw trend data, estate name and server time come
 * from Intent extras and are handed to the local chart page's JavaScript process function once
 * that page has loaded. Each spinner pick then calls processType on the same page. The TNC WebView
 * loads its URL directly when the URL's domain is already in CoreData.urllist, and otherwise waits
 * for CoreData's certificate check. Those asynchronous callbacks consult isStop so that nothing is
 * loaded or shown after onStop.
 */
package com.brilalix.mortgage.android.hk.properynews;

import android.MTEL.spinner.MTELSpinner;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.hitrate.HitRateManager;
import com.brilalix.mortgage.android.hk.hitrate.HitRateType;
import com.brilalix.mortgage.android.hk.util.Logger;
import com.brilalix.mortgage.android.hk.mortgageplaninfo.TNCMortgagePlanUtil;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.brilalix.mortgage.android.hk.share.LanguageManager;
import com.brilalix.mortgage.android.hk.share.TncObjectList;
import com.ncbhk.mortgage.android.hk.R;

import java.util.ArrayList;
import java.util.Arrays;

public class PropertyPriceTrendActivity extends _AbstractActivity {

    ImageView imgArrow;
    SlidingDrawer sdTNC;
    TextView priceTrendHeader;
    WebView webView;
    /**
     * Raw Intent extras, any of which may be null; escapeJsString then passes the text null to the
     * page.
     */
    String strPriceTrendData;
    String estateName;
    String serverTime;
    /**
     * Last JavaScript URL picked by the spinner; the posted Runnable reads it when it runs, not
     * when it was posted.
     */
    String type;
    MTELSpinner spTypeSpinner;
    private WebView wvTNC;
    /**
     * True from onStop until the next onResume; the certificate callbacks check it so they skip
     * loading or dialogs while the activity is stopped.
     */
    private boolean isStop;

    private void findView() {
        priceTrendHeader = findViewById(R.id.tv_price_trend_header);
        imgArrow = findViewById(R.id.imgArrow);
        sdTNC = findViewById(R.id.sdTNC);
        spTypeSpinner = findViewById(R.id.spType);
    }

    private void getIntentData() {
        strPriceTrendData = getIntent().getStringExtra("strPriceTrendData");
        estateName = getIntent().getStringExtra("estateName");
        serverTime = getIntent().getStringExtra("serverTime");
        // showChart formats the header with estateName, so findView must already have run and the
        // extras above must already be read.
        showChart();
    }

    private void initSlidingDrawer() {
        // The arrow points down while the drawer is open and up while it is closed.
        sdTNC.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            public void onDrawerOpened() {
                imgArrow.setImageResource(R.drawable.main_arrow_down);
            }
        });

        sdTNC.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            public void onDrawerClosed() {
                imgArrow.setImageResource(R.drawable.main_arrow_up);
            }
        });
    }


    private void setListener() {
        spTypeSpinner.setMTELSpinnerSelectedListener(new MTELSpinner.MTELSpinnerSelcetedListener() {
            @Override
            public void selceted(MTELSpinner mtelSpinner1, int index) {

                // Index 0 sends '3', 1 sends '2' and 2 sends '1' to processType; any other index
                // leaves type unchanged, so the previous call is repeated.
                switch (index) {

                    case 0:
                        type = "javascript:processType('3')";
                        break;
                    case 1:
                        type = "javascript:processType('2')";
                        break;
                    case 2:
                        type = "javascript:processType('1')";
                        break;
                }
                // Posting queues the call on webView's message queue, so it runs after the current
                // selection event returns.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(type);
                    }
                });

            }
        });
    }

    private void setSpinnerType() {
        String typeStrArr[] = getResources().getStringArray(R.array.price_trend_type);
        ArrayList<String> typeList = new ArrayList<String>(Arrays.asList(typeStrArr));
        // Converts 40 dp to pixels for the current density, e.g. 80 px at density 2.0, and
        // reserves that on the spinner's right side.
        int right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        spTypeSpinner.setContentList(typeList);
        spTypeSpinner.setPadding(0, 0, right, 0);
        // Shows the first entry, matching the setSelected(0) made after the chart page loads.
        spTypeSpinner.setText(typeList.get(0));
    }

    private void showChart() {
        webView = findViewById(R.id.web_price_trend);

        priceTrendHeader.setText(String.format(getResources().getString(R.string.property_news_headerline), estateName));
        final String language = LanguageManager.getCurrentLanguage(); //获取手机语言
        Logger.logDebug("serverTime", serverTime);
        WebSettings setting = webView.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // loadUrl returns before the page finishes loading, so the client set below is in place
        // when onPageFinished fires.
        webView.loadUrl("file:///android_asset/chart.html"); // 加载本地html网页
        HitRateManager.getInstance().logHit(_self, HitRateType.price_new.price_new.name(),
                HitRateType.price_new.average_price_per_square_saleable.name());
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The page only receives its data after it has loaded; each argument is escaped so
                // that quotes or backslashes cannot end the single-quoted JavaScript literal.
                webView.loadUrl("javascript:process('" + escapeJsString(strPriceTrendData) + "','"
                        + escapeJsString(language) + "','" + escapeJsString(serverTime) + "')");
                view.clearCache(true);
                spTypeSpinner.setSelected(0);
            }
        });
    }

    private static String escapeJsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Non-cancelable message dialog, so only the OK button closes it.
     */
    public void alert(String mes) {
        new AlertDialog.Builder(this)
                .setMessage(mes)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .show();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_propertypricetrend);

        // Views must be found before the listener and showChart use them, and setListener must run
        // before getIntentData assigns webView for the posted Runnable.
        findView();
        setListener();
        getIntentData();
        setSpinnerType();
        initSlidingDrawer();

        tncScrollDialog();
        isStop = false;
    }


    @Override
    protected void onResume() {
        super.onResume();
        isStop = false;

        // Closes the drawer if it was left open, so the screen resumes with the TNC panel
        // collapsed.
        if (sdTNC.isOpened()) {
            sdTNC.close();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        isStop = true;
    }

    protected void tncScrollDialog() {
        wvTNC = findViewById(R.id.wvTNC);
        wvTNC.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        wvTNC.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link tapped in the TNC page is handed to followPinnedLink; returning true
                // keeps the WebView from loading the link itself.
                followPinnedLink(view, url);
                return true;
            }
        });

        wvTNC.getSettings().setJavaScriptEnabled(true);
        wvTNC.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        wvTNC.getSettings().setLoadWithOverviewMode(true);
        wvTNC.getSettings().setUseWideViewPort(false);
        wvTNC.getSettings().setBuiltInZoomControls(true);
        // 不使用缓存
        wvTNC.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // tncObjectList comes from the base class; if it or its NewsTNC entry is missing, the TNC
        // WebView stays empty.
        if (tncObjectList != null && tncObjectList.NewsTNC != null) {

            // islist is reset here and becomes true only when the domain of the language-specific
            // TNC URL equals an entry in urllist, such as one added by the success branch below.
            CoreData.islist = false;
            for (String temp : CoreData.urllist) {
                if (temp.equals(CoreData.GeturlDomain(TNCMortgagePlanUtil.getLanguageText(_self, tncObjectList.NewsTNC)))) {
                    CoreData.islist = true;
                }
            }

            if (CoreData.islist) {
                wvTNC.loadUrl(TNCMortgagePlanUtil.getLanguageText(_self, tncObjectList.NewsTNC));
            } else {

                CoreData.getIsCertPinning(TNCMortgagePlanUtil.getLanguageText(_self, tncObjectList.NewsTNC), new CoreData.certCheckingResultCallback() {

                    @Override
                    public void sendResult(boolean result) {
                        // The check is asynchronous, so its result may arrive after onStop; in
                        // that case nothing is loaded and no dialog is shown.
                        if (isStop) {
                            return;
                        }
                        if (result) {
                            // Records the domain so later openings skip the check, then loads
                            // CoreData.url_result as HTML with the TNC URL as the base URL, so
                            // relative links resolve against it.
                            CoreData.urllist.add(CoreData.GeturlDomain(TNCMortgagePlanUtil.getLanguageText(_self, tncObjectList.NewsTNC)));
                            wvTNC.loadDataWithBaseURL(TNCMortgagePlanUtil.getLanguageText(_self, tncObjectList.NewsTNC), CoreData.url_result, "text/html", "utf-8", null);
                        } else {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(_self);
                            dialog.setMessage(R.string.remind_certPinning);
                            dialog.setNegativeButton(R.string.security_confirm,
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            // Not cancelable, so the user must press the button to close the
                            // warning.
                            dialog.setCancelable(false);
                            ((TextView) dialog.show().findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
                        }
                    }

                    @Override
                    public void sendTimeOutResult(boolean timeout) {
                        // The timeout dialog is always built but only shown while the activity is
                        // not stopped.
                        AlertDialog.Builder dialog = new AlertDialog.Builder(_self);
                        dialog.setMessage(R.string.error_msg6);
                        dialog.setNegativeButton(R.string.normal_yes,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        dialog.setCancelable(false);
                        if (!isStop) {
                            ((TextView) dialog.show().findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
                        }
                    }

                });
            }
        }

    }


}
