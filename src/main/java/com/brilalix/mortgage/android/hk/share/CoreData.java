/*
 * Holds app-wide state in static fields: environment flags, endpoint URLs, the chosen language,
 * push identifiers and downloaded certificates. initEnv fills the URL and environment fields from
 * string resources, so it must run before any URL field or getSSLHttpClient is used. A CoreData
 * instance, built with a Context, reads the system locale and sets the shared language code. The
 * network helpers each start a thread and run one GET. They report back through
 * certCheckingResultCallback on a Handler tied to the calling thread, and leave results in shared
 * statics (url_result, AIPImage, certList, is404) for the callback receiver to read.
 */
package com.brilalix.mortgage.android.hk.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;

import base.common.http.request.Financial;

import com.brilalix.mortgage.android.hk.MainApplication;
import com.brilalix.mortgage.android.hk.util.Logger;
import com.brilalix.mortgage.android.hk.util.PinnedSSLSocketFactory;
import com.ncbhk.mortgage.android.hk.R;

import java.io.InputStream;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Locale;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * Core Data setting connect to config
 **/
public class CoreData {

    public static final String PREFS_SETTING_NAME = "Setting";
    public static final String PREFS_SETTING_LANG = "LANGUAGE";
    public static final String PREFERENCE_APP_CONFIG_NAME = "app_config.name";   
    public static String callback_url = null;
    public static ArrayList<String> urllist = new ArrayList<>();
    public static ArrayList<String> init_cert_list = new ArrayList<>();
    /**
     * Receives one certificate per successful getIsCertPinningForCertDownload call, appended from
     * its worker thread; every CoreData constructor replaces it with an empty list.
     */
    public static ArrayList<Certificate> certList = new ArrayList<>();
    public static boolean islist = false;
    /**
     * Response body from the last getIsCertPinning call that got a non-404 status; a 404 leaves
     * the previous value in place.
     */
    public static String url_result = null;
    public static boolean havePinningErrorInAddProperty = false;
    public static boolean havePinningErrorInMultiSelectProperty = false;
    public static boolean isNoNetworkDialogShow = false;
    public static boolean isCertPinDialogShow = false;
    public static boolean isTimeout = false;
    /**
     * Set to true only by getIsCertPinning on a 404; nothing in this class clears it.
     */
    public static boolean is404 = false;
    /**
     * Decoded by getIsCertPinningForAIPImage; it can be null even after a true result, because
     * that result depends only on the content stream being non-null, not on decoding succeeding.
     */
    public static Bitmap AIPImage = null;

    /**
     * Flipped to true by the first getIsCertPinning call; this class never reads it back.
     */
    public static boolean isInitalCertList = false;
    /**
     * These domains stay null, and MBA_HTTP_DOMAIN stays empty, until initEnv loads them from
     * resources.
     */
    public static String CERT_DOMAIN = null;
    public static String HTTPDOMAIN = null;
    public static String AIP_DOMAIN = null;
    public static String AIP_DOMAIN_SSL = null;
    public static String VSS_UPLOAD_URL = null;
    public static String HTTP_DOMAIN_APPLY_MORTGAGE = null;
    public static String MBA_HTTP_DOMAIN = "";

    /**
     * Compared exactly against config_enviornment in initEnv; "prod" or any unmatched value leaves
     * the environment flags at their defaults.
     */
    public static final String DEV = "dev";
    public static final String SIT = "sit";
    public static final String UAT = "uat";
    public static final String PROD = "prod";

    /**
     * sendResult(false) reports a failed request or handshake. sendTimeOutResult(true) reports a
     * connect timeout, an unknown host or another non-handshake error, and only getIsCertPinning
     * uses it. Both are delivered on the Handler of the thread that started the check.
     */
    public interface certCheckingResultCallback{
        void sendResult(boolean isPasses);
        void sendTimeOutResult(boolean isTimeout);
    }

    /**
     * Built during class initialisation while HTTPDOMAIN is still null, so the text starts with
     * "null"; initEnv reassigns both with the bankId query.
     */
    public static String HTTPDOMAIN_PUAH_ALERT_MAPPING = HTTPDOMAIN + "/evaluate/pushMessage/mapping.json?";
    public static String HTTPDOMAIN_PUAH_ALERT_CHECKING_NEW = HTTPDOMAIN + "/evaluate/pushMessage/alert/new.json?";

    public static String HTTPAPI_PUSH;
    public static String HTTPDOMAIN_UNITS_AREA, HTTPDOMAIN_UNITS_DISTRICT, HTTPDOMAIN_UNITS_BUILDING, HTTPDOMAIN_UNITS_ESTATE,HTTPDOMAIN_UNITS_NEW_BUILDING,HTTPDOMAIN_UNITS_NEW_ESTATE, HTTPDOMAIN_UNITS_BLOCK, HTTPDOMAIN_UNITS_UNIT, HTTPDOMAIN_UNITS_NEARBY, HTTPDOMAIN_UNITS_EVALUATE_PRICE, HTTPDOMAIN_PUSH_ALERT_CHECKING_ON_OFF, HTTPDOMAIN_GENERATE_QR, HTTPDOMAIN_PUSH_SETTING, HTTPDOMAIN_PUSH_SETTING_CHANGE_LANGUAGE;
    public static String HTTPDOMAIN_UPLOAD_PHOTO, HTTPDOMAIN_SOURCING;
    public static String HTTPDOMAIN_UPLOAD_ROOT_ERRORCODE;
    public static String HTTP_DOMAIN_APP_NOTICE;
    public static String HTTPDOMAIN_TNC;
    public static String HTTPDOMAIN_BRANCHDB;
    public static String HTTPDOMAIN_CAPTCHAIMAGE;
    public static String HTTPDOMAIN_AIPDATA;
    public static String HTTPDOMAIN_ENQUIRY;
    public static String HTTPDOMAIN_NEWS;
    public static String HTTPDOMAIN_FAQ_CATEGORIES;
    public static String HTTPDOMAIN_PRICETREND;
    public static String HTTPDOMAIN_FORCEUPDATE;
    public static String HTTPDOMAIN_HITRATE;
    public static String HTTPDOMAIN_BLACKLIST;
    public static String HTTPDOMAIN_CERTLIST;

    public static String STARTUP_CERT_NAME = "initial_cert.cer";
    public static String SENDER_ID = "YOUR_FCM_SENDER_ID";
    public static String BANK_ID = "012";

    /**
     * In-memory caches of values persisted in the "user_setting" preferences; empty means not yet
     * loaded or never stored.
     */
    private static String registrationId = "";
    private static String fcmToken = "";
    public static final String PUSH_KEY = "message";
    public static final String PUSH_KEY_ID = "MESSAGE_TYPE";
    public static String LANG_MTEL_DEFAULT = "zh_TW";

    public static final String LANG_MTEL_ZH_TW = "zh_TW";
    public static final String LANG_MTEL_ZH_CN = "zh_CN";
    
    public static final String LANG_MTEL_EN_US = "en_US";
    
    /**
     * Exact codes that make setCurrentLang return true; any other input can only be mapped onto
     * one of these by prefix or substring tests.
     */
    public static final String[] strMTelSuppLang = { LANG_MTEL_ZH_TW, LANG_MTEL_ZH_CN, LANG_MTEL_EN_US };
    
    /**
     * Static, so every instance and getCommonMTelParameter share one language; each constructor
     * overwrites it from the system locale.
     */
    protected static String strMTelLang = LANG_MTEL_ZH_TW;

    public static boolean ISDEBUG = false;
    public static int scrollbarPosition = 0;
    public static int mainpagetabinPosition = 0;
    public static boolean ComeFromReceivedPush = false;
    
    public static boolean isFirstOpenApp = true;
    
    protected Locale locSystemLocale = null;
    protected String strDeviceId = "";
    protected String strAppName = "";
    protected String strVersion = "";
    private Context context;
    private Resources resources = null;
    protected SharedPreferences setting;
    public static boolean isCaptured = false;
    public static boolean isImageCapture = false;
    public static boolean isFinishCam = false;
    public static String ENV = null;
    public static String USER_NAME = null;
    public static String USER_PWD = null;
    public static boolean isSIT = false;
    public static boolean isUAT = false;
    /**
     * Stays true unless initEnv sees uat, dev or sit; getSSLHttpClient uses it together with isUAT
     * to pick its socket factory.
     */
    public static boolean isProduction = true;

	
    /**
     * Binds the "Setting" preferences and resources to this instance, then derives the language
     * from the system locale. For example, a locale of zh_HK yields "zh_HK", which setCurrentLang
     * maps to zh_TW.
     */
    public CoreData(Context c) {
        context = c;
        setting = context.getSharedPreferences(PREFS_SETTING_NAME,
                Context.MODE_PRIVATE);
        resources = context.getResources();
        
        // Discards any certificates downloaded before this instance was created, so downloads must
        // be redone after constructing CoreData.
        CoreData.certList = new ArrayList<Certificate>();
        
    	locSystemLocale = getSystemLocale(c);    	
		
    	String strDefLang = locSystemLocale.toString();
		if(ISDEBUG)	Logger.logDebug(CoreData.class.getName(), "Using default language: " + strDefLang);    			
		setCurrentLang(strDefLang);
   
        strVersion = getApplicationVersion();
    }


    public static String GeturlDomain(String url) {
        String Str = url;
        String[] Param = Str.split("//");
        String Str1 = Param[0] + "//" + Param[1].split("/")[0];
        return Str1;
    }

    /**
     * Builds a new client with its own connection manager on every call. It has 30000 ms connect
     * and read timeouts, and its https scheme on port 443 uses the factory from
     * PinnedSSLSocketFactory.buildFactory, which needs MainApplication.appContext already set.
     */
    public static HttpClient MygetSSLHttpClient() {
        BasicHttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, 30*1000);

                HttpConnectionParams.setSoTimeout(httpParameters, 30*1000);

        HttpConnectionParams.setTcpNoDelay(httpParameters, true);

        // A process-wide system property, so it also affects java.net connections made elsewhere
        // in the app, not just this client.
        System.setProperty("http.keepAlive", "false");

        SchemeRegistry mSchemeRegistry = new SchemeRegistry();
        mSchemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        mSchemeRegistry.register(new Scheme("https", PinnedSSLSocketFactory.buildFactory(MainApplication.appContext), 443));

        ThreadSafeClientConnManager mClientConnManager = new ThreadSafeClientConnManager(httpParameters, mSchemeRegistry);

        HttpClient client = new DefaultHttpClient(mClientConnManager, httpParameters);

        return client;
    }

    /**
     * new Handler() binds to the caller's Looper, so this must be called from a thread that has
     * one, normally the main thread. A 404 or any other status with a body counts as success:
     * status 500 with a body still sends true. A handshake failure sends false, while timeouts,
     * unknown hosts and all other errors (read timeouts included) go to sendTimeOutResult.
     */
    public static void getIsCertPinning(final String url, final certCheckingResultCallback callback) {
        final Handler mainHandler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run(){
                HttpClient httpClient = MygetSSLHttpClient();

                if(!isInitalCertList) {
                    CoreData.isInitalCertList = true;
                }
                HttpGet get = new HttpGet(url);
                if (isUAT)
                    Financial.prepareUatRequest(get);
                try {
                    HttpResponse response = httpClient.execute(get);
                    // The body is read before the status check, so url_result always receives the
                    // full text on non-404 responses.
                    String result = EntityUtils.toString(response.getEntity(), "utf-8");
                    int statusCode = response.getStatusLine().getStatusCode();
                    // A 404 is reported as success but skips storing url_result; callers must
                    // check is404 to tell the cases apart.
                    if (statusCode == 404) {
                        is404 = true;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.sendResult(true);
                            }
                        });
                        return;
                    }
                    if (result != null) {
                        url_result = result;
                        mainHandler.post(new Runnable() {
                                         @Override
                                         public void run() {
                                             callback.sendResult(true); }
                                         }
                        );

                    }else{
                        mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.sendResult(false); }
                            }
                        );
                    }
                } catch (ConnectTimeoutException cte) {
                    mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.sendTimeOutResult(true); }
                        }
                    );
                } catch (final UnknownHostException ex) {
                    mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.sendTimeOutResult(true); }
                        }
                    );
                } catch (final Exception e) {
                    e.printStackTrace();
                    mainHandler.post(new Runnable() {
                                         @Override
                                         public void run() {
                                             // Only a handshake failure is reported as a failed
                                             // check; every other unexpected error is treated like
                                             // a network timeout.
                                             if (e instanceof SSLHandshakeException)
                                                 callback.sendResult(false);
                                             else
                                                 callback.sendTimeOutResult(true);
                                         }
                                     }
                    );
                }
            }
        }).start();
    }

    /**
     * Fetches an image through the same client setup and stores the decoded Bitmap in AIPImage
     * before posting the result. Any exception, including a handshake failure, gives
     * sendResult(false); this path never calls sendTimeOutResult.
     */
    public static void getIsCertPinningForAIPImage(final String url, final certCheckingResultCallback callback) {
        final Handler mainHandler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = MygetSSLHttpClient();
                HttpGet get = new HttpGet(url);
                if (isUAT)
                    Financial.prepareUatRequest(get);
                try {
                    HttpResponse response = httpClient.execute(get);

                    InputStream inputStream = response.getEntity().getContent();
                    if (inputStream != null) {
                        AIPImage = BitmapFactory.decodeStream(inputStream);
                        mainHandler.post(new Runnable() {
                                             @Override
                                             public void run() {
                                                 callback.sendResult(true);
                                             }
                                         }
                        );
                    } else {
                        mainHandler.post(new Runnable() {
                                             @Override
                                             public void run() {
                                                 callback.sendResult(false);
                                             }
                                         }
                        );

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mainHandler.post(new Runnable() {
                                         @Override
                                         public void run() {
                                             callback.sendResult(false);
                                         }
                                     }
                    );
                }
            }
        }).start();

    }

    /**
     * Parses the response body as one X.509 certificate and appends it to certList before
     * reporting true. A body that doesn't parse throws inside the try and reports false. Repeated
     * calls for the same URL append the certificate again, since nothing here checks for
     * duplicates.
     */
    public static void getIsCertPinningForCertDownload(final String url, final certCheckingResultCallback callback) {
        final Handler mainHandler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = MygetSSLHttpClient();
                HttpGet get = new HttpGet(url);
                if (isUAT)
                    Financial.prepareUatRequest(get);
                try {
                    HttpResponse response = httpClient.execute(get);
                    InputStream inputStream = response.getEntity().getContent();
                    if (inputStream != null) {
                        Certificate cf = CertificateFactory.getInstance("X.509").generateCertificate(inputStream);
                        certList.add(cf);
                        mainHandler.post(new Runnable() {
                                             @Override
                                             public void run() {
                                                 callback.sendResult(true);
                                             }
                                         }
                        );
                    } else {
                        mainHandler.post(new Runnable() {
                                             @Override
                                             public void run() {
                                                 callback.sendResult(false);
                                             }
                                         }
                        );

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mainHandler.post(new Runnable() {
                                         @Override
                                         public void run() {
                                             callback.sendResult(false);
                                         }
                                     }
                    );
                }
            }
        }).start();

    }

    /**
     * Fire-and-forget request with a plain DefaultHttpClient, so the library's default scheme
     * registry and timeouts apply instead of MygetSSLHttpClient's. The body is read and dropped,
     * only the status code is logged, and errors are printed without reaching any caller.
     */
    public static void getWithoutCertPinning(final String url) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet get = new HttpGet(url);
                if (isUAT)
                    Financial.prepareUatRequest(get);
                try {
                    HttpResponse response = httpClient.execute(get);
                    if (response != null) {
                        EntityUtils.toString(response.getEntity(), "utf-8");
                        int statusCode = response.getStatusLine().getStatusCode();
                        Logger.logDebug("getWithoutCertPinning", "Request URL: " +url + "\nResponse statusCode: " + statusCode);
                    }

                } catch (ConnectTimeoutException cte) {
                    cte.printStackTrace();
                } catch (final UnknownHostException ex) {
                    ex.printStackTrace();
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Reads Configuration.locale of the given context; its toString, such as "en_US", is what
     * setCurrentLang receives.
     */
    private static Locale getSystemLocale(Context context){
    	return context.getResources().getConfiguration().locale;
    		
    }
    
    /**
     * In production or UAT, uses the library's default SSL factory with strict hostname checks. In
     * other environments it wraps PinnedSSLSocketFactory around an empty default-type keystore and
     * allows any hostname. Both use HTTP/1.1, UTF-8 and 21000 ms timeouts. Any exception during
     * setup returns a bare DefaultHttpClient with library defaults, so callers can't tell which
     * configuration they got.
     */
    public static HttpClient getSSLHttpClient() {
        try {
            BasicHttpParams httpParameters;
            SchemeRegistry mSchemeRegistry;
            SSLSocketFactory sslFactory;
            X509HostnameVerifier hostnameVerifier;
            if (isProduction || isUAT) {
                hostnameVerifier  = SSLSocketFactory.STRICT_HOSTNAME_VERIFIER;
                sslFactory = SSLSocketFactory.getSocketFactory();
            }else{
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with a null stream and null password creates an empty keystore of the
                // default type rather than reading one.
                trustStore.load(null, null);
                sslFactory = new PinnedSSLSocketFactory(trustStore);
                hostnameVerifier  = SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;
            }
            // Applied after the branch so both factories carry the verifier chosen for the
            // environment.
            sslFactory.setHostnameVerifier(hostnameVerifier);

            httpParameters = new BasicHttpParams();
            HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");

            // Set the timeout in milliseconds until a connection is established.                   
            int timeoutConnection = 21000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)                   
            // in milliseconds which is the timeout for waiting for data.                   
            int timeoutSocket = 21000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            mSchemeRegistry = new SchemeRegistry();
            mSchemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            mSchemeRegistry.register(new Scheme("https", sslFactory, 443));

            ClientConnectionManager mClientConnectionManager = new ThreadSafeClientConnManager(httpParameters, mSchemeRegistry);

            return new DefaultHttpClient(mClientConnectionManager, httpParameters);
        } catch (Exception e) {
            return new DefaultHttpClient();
        }
    }

    /**
     * Starts with "&", so it must be appended to a URL that already has a query, such as the
     * initEnv URLs ending in "&". With zh_TW it gives "&dt=android&lang=zh_TW&UDID=" followed by
     * the device id.
     */
    public String getCommonMTelParameter() {
        // add commom parameters (UDID/DeviceType/DeviceLanguage)
        return "&dt=android&lang=" + CoreData.getMTelLang() + "&UDID=" + getDeviceID();
    }

    public static String getMTelLang() {
        return strMTelLang;
    }

    public String getApplicationVersion() {
        return resources.getString(R.string.app_version);
    }

    public String getDeviceID() {
        return Installation.id(context);
    }

    /**
     * Stores the current shared language under LANGUAGE in the "Setting" preferences. commit
     * writes synchronously, and its boolean result is ignored.
     */
    public void saveCurrentLanguageAsDefault() {

        SharedPreferences.Editor editor = setting.edit();
        editor.putString(PREFS_SETTING_LANG, strMTelLang);
        editor.commit();
    }

    /**
     * Three tests run in order, and a later match overrides an earlier one. Then an exact match
     * against strMTelSuppLang decides the return value. "en_GB" sets en_US but returns false.
     * "zh_HK" sets zh_TW and returns false. "zh_CN_#Hans" sets zh_CN and returns false. "zh_TW"
     * returns true. "fr_FR" leaves the previous language and returns false. Null input throws at
     * startsWith.
     */
    public boolean setCurrentLang(String strCurrentLang) {
    	
        String strSystemLang = strCurrentLang;
        
        if(strSystemLang.startsWith("en"))
        	strMTelLang = LANG_MTEL_EN_US;
        
        if(strSystemLang.contains("zh_HK") || strSystemLang.contains("zh_TW"))
        	strMTelLang = LANG_MTEL_ZH_TW;
        
        if(strSystemLang.contains("zh_CN"))
        	strMTelLang = LANG_MTEL_ZH_CN;
        
        for (String tmpLang : strMTelSuppLang) {
            if (strSystemLang.equals(tmpLang)){
            	Logger.logDebug(CoreData.class.getName(), Thread.currentThread().getStackTrace()[2].getMethodName() + ": Detected Default Language Change from " + strMTelLang + " to " + strSystemLang );
            	strMTelLang = strSystemLang;
            	
            	if(ISDEBUG)
            		Logger.logDebug(CoreData.class.getName(), "Using default language: " + strMTelLang);  
            	
                return true;
            }
        }
        return false;
    }
    
     /**
      * Returns the cached id, or loads "regId" from "user_setting" when the cache is empty and a
      * context is given. With a null context and an empty cache it returns an empty string, and an
      * empty stored value causes a preference read on every call.
      */
     public static String getRegistrationId(Context context) {
        if (TextUtils.isEmpty(registrationId) && context != null) {
            registrationId = context.getSharedPreferences("user_setting", Context.MODE_PRIVATE).getString("regId", "");
        }
        return registrationId;
    }

    /**
     * Null or empty ids are ignored. The memory cache is updated even without a context, but the
     * id is persisted only when a context is passed.
     */
    public static void setRegistrationId(Context context, String id) {
        if (!TextUtils.isEmpty(id)) {
            registrationId = id;
            if (context != null) {
                context.getSharedPreferences("user_setting", Context.MODE_PRIVATE).edit().putString("regId", id).commit();
            }
        }
    }

    /**
     * Same lazy loading as getRegistrationId, using the "fcmToken" key.
     */
    public static String getFcmToken(Context context) {
        if (TextUtils.isEmpty(fcmToken) && context != null) {
            fcmToken = context.getSharedPreferences("user_setting", Context.MODE_PRIVATE).getString("fcmToken", "");
        }
        return fcmToken;
    }

    /**
     * Same rules as setRegistrationId: empty tokens are dropped, and persistence needs a non-null
     * context.
     */
    public static void setFcmToken(Context context, String token) {
        if (!TextUtils.isEmpty(token)) {
            fcmToken = token;
            if (context != null) {
                context.getSharedPreferences("user_setting", Context.MODE_PRIVATE).edit().putString("fcmToken", token).commit();
            }
        }
    }

    /**
     * Must run before any URL field or getSSLHttpClient is used. It only ever sets isUAT and isSIT
     * to true and isProduction to false, so a later call with "prod" does not restore the
     * defaults. Most URLs end in "&" or "=" so callers append parameters or a value (uid,
     * language, streetNo). The %s templates take lang, bundleId and a third value, in that order,
     * through String.format.
     */
    public static void initEnv(Context context) {
        CERT_DOMAIN = context.getString(R.string.config_mortgage_cert_domain);
        HTTPDOMAIN = context.getString(R.string.config_http_domain);
        AIP_DOMAIN = context.getString(R.string.config_aip_domain);
        AIP_DOMAIN_SSL = context.getString(R.string.config_aip_ssl_domain);
        USER_NAME = context.getString(R.string.config_user_name);
        USER_PWD = context.getString(R.string.config_user_pwd);

        Logger.setEnvironment(context.getString(R.string.config_enviornment));
        // Exact, case-sensitive comparison; "UAT" would not match and would leave production
        // settings on.
        if (context.getString(R.string.config_enviornment).equals(UAT)) {
            isUAT = true;
            isProduction = false;
        }else if (context.getString(R.string.config_enviornment).equals(DEV)) {
            isProduction = false;
        }else if (context.getString(R.string.config_enviornment).equals(SIT)){
            isSIT = true;
            isProduction = false;

        }

        SENDER_ID=context.getString(R.string.config_sender_id);
        BANK_ID = context.getString(R.string.config_bank_id);
        HTTPAPI_PUSH = HTTPDOMAIN + "/device.json?bankId=" + BANK_ID;
        HTTPDOMAIN_UPLOAD_PHOTO = HTTPDOMAIN + "/file/upload.json?bankId=" + BANK_ID;

        HTTPDOMAIN_UNITS_AREA = HTTPDOMAIN + "/area.json?bankId=" + BANK_ID + "&";
        HTTPDOMAIN_UNITS_DISTRICT = HTTPDOMAIN + "/area/district.json?bankId=" + BANK_ID + "&";
        HTTPDOMAIN_UNITS_BUILDING = HTTPDOMAIN + "/area/district/building.json?bankId=" + BANK_ID + "&";
        HTTPDOMAIN_UNITS_ESTATE = HTTPDOMAIN + "/area/district/estatePhase.json?bankId=" + BANK_ID + "&";
        HTTPDOMAIN_UNITS_NEW_BUILDING = HTTPDOMAIN + "/area/district/newBuilding.json?bankId=" + BANK_ID + "&";
        HTTPDOMAIN_UNITS_NEW_ESTATE = HTTPDOMAIN + "/area/district/newEstatePhase.json?bankId=" + BANK_ID + "&";
        HTTPDOMAIN_UNITS_BLOCK = HTTPDOMAIN + "/area/district/estatePhase/block.json?bankId=" + BANK_ID + "&";
        HTTPDOMAIN_UNITS_UNIT = HTTPDOMAIN + "/area/district/estatePhase/block/unit.json?bankId=" + BANK_ID + "&";
        HTTPDOMAIN_UNITS_NEARBY = HTTPDOMAIN + "/area/district/estatePhase/block/nearby.json?bankId=" + BANK_ID + "&";
        HTTPDOMAIN_UNITS_EVALUATE_PRICE = HTTPDOMAIN + "/evaluate/unit.json?bankId=" + BANK_ID + "&";
        HTTPDOMAIN_PUSH_ALERT_CHECKING_ON_OFF = HTTPDOMAIN + "/evaluate/pushMessage/alert.json?bankId=" + BANK_ID;
        HTTPDOMAIN_GENERATE_QR = HTTPDOMAIN + "/evaluate/generateQR.json?bankId=" + BANK_ID + "&";
        HTTPDOMAIN_PUSH_SETTING = HTTPDOMAIN + "/device/pushAllow.json?bankId=" + BANK_ID + "&";
        HTTPDOMAIN_PUSH_SETTING_CHANGE_LANGUAGE = HTTPDOMAIN + "/device/changeLanguage.json?bankId=" + BANK_ID + "&";

        //TODO has hardcode userAgent
        HTTPDOMAIN_TNC = HTTPDOMAIN + "/setting/config?userAgent=" + "android" + "&bankId=" + BANK_ID;
        HTTPDOMAIN_BRANCHDB = HTTPDOMAIN + "/v2/branch?bankId="+BANK_ID;
        // Captcha, sourcing and enquiry use the SSL AIP domain, while HTTPDOMAIN_AIPDATA below
        // uses AIP_DOMAIN.
        HTTPDOMAIN_CAPTCHAIMAGE = AIP_DOMAIN_SSL+"/captcha?bankId="+BANK_ID+"&uid=";
        HTTPDOMAIN_SOURCING = AIP_DOMAIN_SSL+"/aip/sourcing?bankId="+BANK_ID+"&uid=";
        HTTPDOMAIN_AIPDATA = AIP_DOMAIN+"/aip/config?bankId="+BANK_ID;
        HTTPDOMAIN_PUAH_ALERT_MAPPING = HTTPDOMAIN + "/evaluate/pushMessage/mapping.json?bankId=" + BANK_ID + "&";
        HTTPDOMAIN_PUAH_ALERT_CHECKING_NEW = HTTPDOMAIN + "/evaluate/pushMessage/alert/new.json?bankId="+BANK_ID;
        HTTPDOMAIN_ENQUIRY = AIP_DOMAIN_SSL+"/askExpert/enquiry.json?bankId=" + BANK_ID + "&";
        HTTPDOMAIN_NEWS = HTTPDOMAIN + "/news?bankId=" + BANK_ID + "&language=";
        HTTPDOMAIN_FAQ_CATEGORIES = HTTPDOMAIN + "/askExpert/catergorys?bankId=" + BANK_ID;

        
        HTTPDOMAIN_PRICETREND = HTTPDOMAIN + "/priceTrend?bankId=" + BANK_ID + "&streetNo=";

        HTTPDOMAIN_FORCEUPDATE = HTTPDOMAIN + "/version?bankId=" + BANK_ID + "&vtype=Android";

        
        HTTP_DOMAIN_APP_NOTICE = HTTPDOMAIN + "/setting/appNotice?bankId="+ BANK_ID;

        HTTPDOMAIN_HITRATE = HTTPDOMAIN + "/hitRate/summary?bankId="+BANK_ID + "&vtype=Android";

        HTTPDOMAIN_BLACKLIST = HTTPDOMAIN + "/blacklist_of_version?bankId=" + BANK_ID + "&device=Android";

        // Per-bank path under CERT_DOMAIN, not HTTPDOMAIN.
        HTTPDOMAIN_CERTLIST = CERT_DOMAIN + "/" + BANK_ID + "/json/CertificatesList.json";
        // GeturlDomain keeps only the scheme and host of HTTPDOMAIN, so config_http_domain must
        // contain "//" or this throws; the path part of HTTPDOMAIN is not carried over.
        HTTPDOMAIN_UPLOAD_ROOT_ERRORCODE = GeturlDomain(HTTPDOMAIN) + "/AppAcclog_Common_IN.html?bankId=" + BANK_ID + "&lang=%s&bundleId=%s&rootErrorCode=%s";
        HTTP_DOMAIN_APPLY_MORTGAGE = context.getString(R.string.config_apply_mortgage_domain) + "/main17/index.jsp?key=applyMortgage&bankId=" + BANK_ID + "&lang=%s&bundleId=%s&isMobile=Y";
        VSS_UPLOAD_URL = context.getString(R.string.config_vss_upload_url);

        // Scheme and host of HTTPDOMAIN, derived the same way as the root error code URL above.
        MBA_HTTP_DOMAIN = GeturlDomain(HTTPDOMAIN);

    }
  

}
