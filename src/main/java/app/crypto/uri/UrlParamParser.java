/*
 * Converts URIs to encrypted callback URIs and back through the shared static AesCipher.
 * toCallbackUri encrypts the whole query into one URL-encoded data parameter under the same
 * scheme. parseLaunchData decrypts a data parameter back into a query. If that query has
 * callback_url, it builds a launch URI aimed at the scheme named by source and encrypts that in
 * turn.
 */
package app.crypto.uri;

import android.net.Uri;
import android.util.Log;

import java.net.URLEncoder;
import java.util.HashMap;

public class UrlParamParser
{
	private static Uri buildLaunchUri(Uri uri)
	{
		String s = (new StringBuilder(String.valueOf(uri.getQueryParameter("source")))).append("://callback/launch?source=").append(uri.getScheme()).toString();
		return Uri.parse(s);
	}

	private static String buildDataUri(Uri uri)
	{
		String s = "";
		try
		{
			if(uri.getQuery() != null)
			{
				s = URLEncoder.encode(cipher.encrypt(uri.getQuery()));
			}
		}
		catch(CipherException cipherexception)
		{
			// On failure s stays empty, so the URI still gets built with an empty data value.
			cipherexception.printStackTrace();
		}
		
		logDebug("URL: " + uri.getScheme() + "://callback/launch?data=" + s);
		
		return (new StringBuilder(String.valueOf(uri.getScheme()))).append("://callback/launch?data=").append(s).toString();
	}

	public static Uri toCallbackUri(Uri uri)
	{
		String s = buildDataUri(uri);
		return Uri.parse(s);
	}
	
	private static void logDebug(String logString) {
		Log.i("", "tobin: " + logString);
	}

	public static HashMap<String, String> parseLaunchData(Uri uri)
	{
		HashMap<String, String> hashmap = new HashMap<String, String>();
		try
		{
			String s = uri.getQueryParameter("data");
			
			logDebug("result: " + s);			
			logDebug("result123: " + (s != null));
			
			// Any exception while reading, decoding or decrypting data lands in the catch below,
			// so the caller gets null rather than a map.
			Uri tempUri = Uri.parse((new StringBuilder(String.valueOf(uri.getScheme()))).append("://callback/launch?").append(cipher.decrypt(s)).toString());
			
			logDebug("tempUri: " + tempUri.getScheme());
			
			String callback = tempUri.getQueryParameter("callback_url");
			
			logDebug("callback: " + (callback != null));
			
			if(callback != null)
			{
				hashmap.put("callback", buildDataUri(buildLaunchUri(tempUri)));
			}
			
			return hashmap;
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		return null;
	}

	/**
	 * One cipher instance is shared by every static method of this class.
	 */
	private static final AesCipher cipher = new AesCipher("PLACEHOLDER_AES_KEY_0123456789AB".getBytes());

}
