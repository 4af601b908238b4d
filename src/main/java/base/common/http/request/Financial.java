/*
 * Builds the basic-auth header value from CoreData's user name and password and attaches it either
 * to an Apache request or to a URLConnection. fetch is a standalone GET with its own client and
 * timeouts, and it adds the header only when CoreData.isUAT is set. logRequest writes a post's
 * request line, headers and readable body to the debug log.
 */
package base.common.http.request;

import android.util.Base64;

import com.brilalix.mortgage.android.hk.share.CoreData;
import com.brilalix.mortgage.android.hk.util.Logger;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Request helper for the UAT environment: the UAT servers sit behind basic authentication with
 * the config_user_name / config_user_pwd credentials (CoreData.USER_NAME / USER_PWD).
 * The prepare methods are called only when CoreData.isUAT.
 */
public class Financial {

    private static final String TAG = "Financial";

    private static String authorization() {
        String credentials = CoreData.USER_NAME + ":" + CoreData.USER_PWD;
        // NO_WRAP keeps the encoded text on one line; Base64.DEFAULT would insert line breaks, and
        // a line break ends a header value early.
        return "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
    }

    /** Adds the UAT credentials to an Apache request. */
    public static void prepareUatRequest(HttpRequest request) {
        // setHeader replaces any earlier Authorization header, so preparing a request twice still
        // leaves one.
        request.setHeader("Authorization", authorization());
    }

    /** Adds the UAT credentials to a connection that is not yet connected. */
    public static void prepareUatRequest(URLConnection connection) {
        // setRequestProperty replaces an earlier value of the same key.
        connection.setRequestProperty("Authorization", authorization());
    }

    /**
     * Plain GET returning the body; params, when given, are appended as query parameters.
     * Throws on any failure.
     */
    public static String fetch(String url, Map<String, String> params, int timeoutMs) throws Exception {
        StringBuilder query = new StringBuilder(url);
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                query.append(query.indexOf("?") < 0 ? '?' : '&')
                        .append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        }
        BasicHttpParams httpParameters = new BasicHttpParams();
        // One value bounds both the connect and each wait for response data; a new client is built
        // per call, so nothing is shared between calls.
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutMs);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutMs);
        HttpClient client = new DefaultHttpClient(httpParameters);
        HttpGet get = new HttpGet(query.toString());
        if (CoreData.isUAT) {
            prepareUatRequest(get);
        }
        HttpResponse response = client.execute(get);
        // The status code is not checked; whatever body the server returns is handed back.
        return EntityUtils.toString(response.getEntity(), "utf-8");
    }

    /** Logs the request line, headers and body of a post (UAT builds only). */
    public static void logRequest(HttpPost request) {
        Logger.logDebug(TAG, request.getRequestLine().toString());
        for (Header header : request.getAllHeaders()) {
            Logger.logDebug(TAG, header.getName() + ": " + header.getValue());
        }
        // Only repeatable entities are read, because reading a one-shot entity would use up the
        // content the request still has to send.
        if (request instanceof HttpEntityEnclosingRequest && request.getEntity() != null
                && request.getEntity().isRepeatable()) {
            try {
                Logger.logDebug(TAG, EntityUtils.toString(request.getEntity(), "UTF-8"));
            } catch (Exception e) {
                Logger.logWarn(TAG, "body not readable: " + e);
            }
        }
    }
}
