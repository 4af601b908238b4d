/*
 * The two GET forms and the POST each build an Apache request and pass it to execute, which calls
 * fetchText and parses the body. fetchText is also called directly where the raw text is wanted.
 * It is the only method that goes to the network, and it adds the UAT header when CoreData.isUAT
 * is set.
 */
package lib.common.net.http;

import com.brilalix.mortgage.android.hk.share.CoreData;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import base.common.http.request.Financial;

/**
 * Fetches a JSON object from the bank's server through the pinned client of CoreData.
 * Every call sets CoreData.isTimeout: true when the connection timed out or the host is unknown,
 * false otherwise. Any other failure (pinning, I/O, a body that is no JSON object) gives null.
 * Calls block: run them off the main thread.
 */
public class JsonFetcher {

    /** GET the url, returning its body as a JSON object. */
    public static JSONObject fetchJson(String url) {
        return execute(new HttpGet(url));
    }

    /** GET the url with the map appended as query parameters (the urls given end in "&"). */
    public static JSONObject fetchJson(String url, Map<String, ?> params) {
        StringBuilder query = new StringBuilder(url);
        try {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                // A separator is added only when the text doesn't already end in "&" or "?":
                // "u?x=1&" with a=1 gives "u?x=1&a=1", "u" gives "u?a=1", and a second entry then
                // adds "&".
                if (query.length() > 0 && query.charAt(query.length() - 1) != '&' && query.charAt(query.length() - 1) != '?') {
                    query.append(query.indexOf("?") < 0 ? '?' : '&');
                }
                query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        } catch (Exception e) {
            // A failure while building, such as a null map, returns null with isTimeout false and
            // sends nothing.
            CoreData.isTimeout = false;
            return null;
        }
        return execute(new HttpGet(query.toString()));
    }

    /** POST the map as a UTF-8 form. */
    public static JSONObject postJson(String url, Map<String, ?> params) {
        HttpPost post = new HttpPost(url);
        try {
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                pairs.add(new BasicNameValuePair(entry.getKey(), String.valueOf(entry.getValue())));
            }
            post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
        } catch (Exception e) {
            CoreData.isTimeout = false;
            return null;
        }
        return execute(post);
    }

    private static JSONObject execute(HttpUriRequest request) {
        String body = fetchText(request);
        try {
            return body == null ? null : new JSONObject(body);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Runs the request and returns the body text, with isTimeout set as above; null on any other failure. */
    public static String fetchText(HttpUriRequest request) {
        // Reset first, so a true left by an earlier call is never read as this call's result.
        CoreData.isTimeout = false;
        try {
            HttpClient client = CoreData.MygetSSLHttpClient();
            if (CoreData.isUAT) {
                Financial.prepareUatRequest(request);
            }
            HttpResponse response = client.execute(request);
            // The body is returned whatever the status code, so an error page reaches execute and
            // gives null there if it is not a JSON object.
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (ConnectTimeoutException e) {
            CoreData.isTimeout = true;
        } catch (UnknownHostException e) {
            CoreData.isTimeout = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
