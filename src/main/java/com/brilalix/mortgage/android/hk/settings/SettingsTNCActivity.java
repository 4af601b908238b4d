/*
 * Shows a terms or policy page from the "url" extra in a WebView. A domain already listed in
 * CoreData.urllist loads directly. Otherwise CoreData.getIsCertPinning checks it. A positive
 * result records the domain and renders CoreData.url_result with the url as base, and a negative
 * result shows a dialog whose button closes the screen. The isStopped flag, set in onStop and
 * cleared in onStart, keeps these callbacks from loading the page or showing dialogs after the
 * screen stops.
 */
package com.brilalix.mortgage.android.hk.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.ncbhk.mortgage.android.hk.R;

public class SettingsTNCActivity extends _AbstractActivity {
	WebView webView;
	Boolean isStopped;
	
	private void findView(){
		webView = (WebView)findViewById(R.id.wvTNC);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_settingstnc);
		
		findView();
		
		isStopped = false;

		webView.setWebViewClient(new WebViewClient() { 
			@Override 
			public boolean shouldOverrideUrlLoading(WebView view, String url) { 
				// Every tapped link is handed to followPinnedLink with its url.
				followPinnedLink(view, url);
				

				return true; // then it is not handled by default action 
			} 
		} ); 

		final String url = getIntent().getStringExtra("url");

		WebSettings wSettings = webView.getSettings();
		wSettings.setSupportZoom(true);
		wSettings.setBuiltInZoomControls(true);
		wSettings.setJavaScriptEnabled(true);
		wSettings.setJavaScriptCanOpenWindowsAutomatically(false);
		wSettings.setLoadWithOverviewMode(true);
		wSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		wSettings.setUseWideViewPort(false);
		
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		
		// domains already verified in this session are loaded directly
		CoreData.islist = false;
		for (String str : CoreData.urllist){
			// Matching uses the domain that GeturlDomain extracts, so any page on a domain already
			// checked skips the check. The shared flag is reset first so an earlier screen's
			// result cannot carry over.
			if(str.equals(CoreData.GeturlDomain(url))){
				CoreData.islist = true;
			}
		}
		
		if(CoreData.islist){
				webView.loadUrl(url);
		}else{
				CoreData.getIsCertPinning(url, new CoreData.certCheckingResultCallback() {

						@Override
						public void sendResult(boolean isListHave) {

							if(isStopped){
								return;
							}
							
							if(isListHave){
								CoreData.urllist.add(CoreData.GeturlDomain(url));
								// The fetched body is rendered with url as the base, so relative
								// links in it resolve against that address.
								webView.loadDataWithBaseURL(url, CoreData.url_result, "text/html", "utf-8", (String)null);
							}else{
								AlertDialog.Builder alert = new AlertDialog.Builder(_self);
								alert.setMessage(R.string.remind_certPinning);
								alert.setNegativeButton(R.string.security_confirm, new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											finish();
										}
									});
								
								alert.setCancelable(false);
								
								TextView message = (TextView) alert.show().findViewById(
										android.R.id.message);
								message.setGravity(Gravity.CENTER);
								
							}
						}

						@Override
						public void sendTimeOutResult(boolean istimeout) {
							AlertDialog.Builder alert = new AlertDialog.Builder(_self);
							alert.setMessage(R.string.error_msg6);
							alert.setNegativeButton(R.string.normal_yes, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							alert.setCancelable(false);

							// The timeout dialog is built in all cases but shown only while the
							// screen has not stopped.
							if(!isStopped){
								TextView message = (TextView) alert.show().findViewById(
										android.R.id.message);
								message.setGravity(Gravity.CENTER);
							}
						}
						});

			}
			
		}
		@Override
		public void onStop() {
			super.onStop();
			isStopped = true;
		}
		@Override
		public void onStart() {
			super.onStart();
			isStopped = false;
		}
}
