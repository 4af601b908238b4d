/*
 * Opens a URL either with an external app or inside a non-cancelable dialog that hosts a WebView,
 * and CoreData.BANK_ID decides which. In the dialog path, every https URL is first passed to
 * CoreData.getIsCertPinning. This covers both the first URL and any link followed inside the page.
 * When the check passes, the URL's domain is added to the shared CoreData.urllist and the page
 * loads. Non-https URLs load at once. If the first URL fails the check or times out, the WebView
 * dialog is replaced by a centred message dialog. Otherwise it stays open until its close icon is
 * tapped.
 */
package com.brilalix.mortgage.android.hk.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilalix.mortgage.android.hk.share.CoreData;
import com.ncbhk.mortgage.android.hk.R;

import java.util.Locale;

public class BrowserLauncher {

    public static boolean isHttpsUrl(String url) {
        String prefix = "https://";

        if (url == null) {
            return false;
        }
        String lowerCaseString = url.toLowerCase(Locale.ENGLISH);
        return lowerCaseString.startsWith(prefix);
    }

    public static void openLink(final Context context, final String url) {
        // Only the id "043" hands the URL to whatever app handles ACTION_VIEW. Every other id goes
        // through the in-app dialog below.
        if (CoreData.BANK_ID.equals("043")) {
            Uri uri = Uri.parse(url);
            Intent browser = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(browser);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The dialog_kfs layout must contain wbKfs and ivCloseDialog. Otherwise findViewById
            // returns null and the calls below throw.
            View layout = inflater.inflate(R.layout.dialog_kfs, null);
            final WebView wbKfs = (WebView) layout.findViewById(R.id.wbKfs);
            ImageView ivCloseDialog = (ImageView) layout.findViewById(R.id.ivCloseDialog);

            builder.setView(layout);
            // show() runs before the WebView is configured and before anything loads.
            // setCancelable(false) on the shown dialog means back presses and outside touches do
            // not close it.
            final AlertDialog dialog = builder.show();
            dialog.setCancelable(false);
            // Pages may run JavaScript, but scripts cannot open new windows by themselves.
            wbKfs.getSettings().setJavaScriptEnabled(true);
            wbKfs.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);

            wbKfs.getSettings().setLoadWithOverviewMode(true);
            wbKfs.getSettings().setUseWideViewPort(false);
            wbKfs.getSettings().setBuiltInZoomControls(true);
            // Every page is fetched from the network rather than from the WebView cache.
            wbKfs.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            wbKfs.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            wbKfs.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

            // Returning true keeps every followed link inside this WebView rather than opening
            // another app; an https link loads only once its pinning check passes.
            wbKfs.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                    // A followed https link loads only on a true result. A false result or a
                    // timeout leaves the current page showing, because both of those branches do
                    // nothing.
                    if (isHttpsUrl(url)) {
                        CoreData.getIsCertPinning(url, new CoreData.certCheckingResultCallback() {
                            @Override
                            public void sendResult(boolean result) {
                                if (result) {
                                    CoreData.urllist.add(CoreData.GeturlDomain(url));
                                    view.loadUrl(url);
                                }
                            }

                            @Override
                            public void sendTimeOutResult(boolean result) {
                            }
                        });
                    } else {
                        view.loadUrl(url);
                    }
                    return true;
                }
            });

            if (isHttpsUrl(url)) {
                CoreData.getIsCertPinning(url, new CoreData.certCheckingResultCallback() {
                    @Override
                    public void sendResult(boolean result) {
                        if (result) {
                            // The domain is recorded before loading, so CoreData.urllist grows
                            // once for each successful check, including repeats of the same
                            // domain.
                            CoreData.urllist.add(CoreData.GeturlDomain(url));
                            wbKfs.loadUrl(url);

                        } else {
                            // The WebView dialog is closed first so only the warning remains. The
                            // warning's single button just closes the warning.
                            dialog.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setMessage(R.string.remind_certPinning);
                            builder.setNegativeButton(R.string.security_confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });
                            builder.setCancelable(false);
                            final AlertDialog invalidcerdialog = builder.show();
                            // The message view can be looked up only after show(), because the
                            // dialog's views exist only once it is built. Centring it relies on
                            // the standard android.R.id.message view.
                            TextView msgText = invalidcerdialog.findViewById(android.R.id.message);
                            msgText.setGravity(Gravity.CENTER);
                        }
                    }

                    @Override
                    public void sendTimeOutResult(boolean result) {
                        // A timeout also closes the WebView dialog and shows a generic error with
                        // one dismiss button.
                        dialog.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(R.string.error_msg6);
                        builder.setNegativeButton(R.string.normal_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            }
                        });
                        builder.setCancelable(false);
                        final AlertDialog errorDialog = builder.show();
                        TextView msgText = errorDialog.findViewById(android.R.id.message);
                        msgText.setGravity(Gravity.CENTER);
                    }

               });
            } else {
                // Plain http and other non-https URLs load directly, with no check.
                wbKfs.loadUrl(url);
            }

            // This icon is the user's only way to close the dialog, since it is non-cancelable.
            ivCloseDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }
}
