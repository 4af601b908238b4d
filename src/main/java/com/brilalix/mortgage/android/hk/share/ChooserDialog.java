/*
 * Launches a given intent, preferring an app whose package name contains "mail" or ".gm" after its
 * first character. It asks the PackageManager for matching activities and falls back to the system
 * chooser when there are zero or one of them, or when none pass the name filter. A single passing
 * app is targeted directly; several are shown in a dialog of labels and icons, and the tapped one
 * is launched. Mode 0 uses startActivity, mode 1 startActivityForResult with request code 1, and
 * any other mode launches nothing.
 */
package com.brilalix.mortgage.android.hk.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ncbhk.mortgage.android.hk.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ChooserDialog {
    public final static String TAG = "ChooserDialog";
    public final static boolean ISDEBUG = false;

    /**
     * Defaults to mode 0, so the chosen activity is started without expecting a result.
     */
    public static void showEMailChooser(final Activity activity, final Intent intent, final String title) {
        showEMailChooser(activity, intent, title, 0);

    }

    /**
     * @param mode 0 for startActivity , 1 startActivityForResult
     */
    public static void showEMailChooser(final Activity activity, final Intent intent, final String title, final int mode) {

        final PackageManager pm = activity.getPackageManager();
        // MATCH_DEFAULT_ONLY limits the list to activities that accept CATEGORY_DEFAULT, the ones
        // an implicit startActivity could reach.
        final List<ResolveInfo> listResolveInfo = pm.queryIntentActivities(intent, PackageManager.GET_SIGNATURES | PackageManager.MATCH_DEFAULT_ONLY);
        // With one or no candidates there is nothing to filter, so the system chooser with an
        // empty title handles the intent.
        if (listResolveInfo.size() == 1) {
            if (mode == 0) {
                activity.startActivity(Intent.createChooser(intent, ""));
            } else if (mode == 1) {
                // The request code is always 1, so the activity's onActivityResult cannot tell
                // which branch made the launch.
                activity.startActivityForResult(Intent.createChooser(intent, ""), 1);
            }

            return;
        } else if (listResolveInfo.size() == 0) {
            if (mode == 0) {
                activity.startActivity(Intent.createChooser(intent, ""));
            } else if (mode == 1) {
                activity.startActivityForResult(Intent.createChooser(intent, ""), 1);
            }
            return;
        }
        final List<Map<String, Object>> mailInfos = new ArrayList<>();
        // Created up front but only given an adapter and shown when two or more mail entries
        // remain.
        final ListView listview = new ListView(activity);
        // Keep only activities whose package looks like a mail client
        for (int i = 0; i < listResolveInfo.size(); ++i) {
            final ResolveInfo rInfo = listResolveInfo.get(i);
            // Label and icon are loaded for every resolved activity, including ones the filter
            // below drops.
            final String appLabel = pm.getApplicationLabel(rInfo.activityInfo.applicationInfo).toString();
            final Drawable icon = pm.getApplicationIcon(rInfo.activityInfo.applicationInfo);

            // The test is indexOf > 0, so a match at index 0 is ignored; "com.example.mail" has
            // "mail" at index 12 and is kept.
            if (rInfo.activityInfo.packageName.toLowerCase().indexOf("mail") > 0 || rInfo.activityInfo.packageName.toLowerCase().indexOf(".gm") > 0) {
                final Map<String, Object> map = new WeakHashMap<String, Object>();
                // The keys PACKAGE, CLASS, LABEL and ICON are read back by the adapter and the
                // click handler, so they must stay in step.
                map.put("PACKAGE", rInfo.activityInfo.packageName);
                map.put("CLASS", rInfo.activityInfo.name);
                map.put("LABEL", appLabel);
                map.put("ICON", icon);
                mailInfos.add(map);
            }
        }

        // When no package passes the filter, mailInfos is empty and the system chooser is shown
        // instead of a dialog with an empty list.
        if (mailInfos.isEmpty()) {
            if (mode == 0) {
                activity.startActivity(Intent.createChooser(intent, ""));
            } else if (mode == 1) {
                activity.startActivityForResult(Intent.createChooser(intent, ""), 1);
            }
        } else if (mailInfos.size() == 1) {
            final Map<String, Object> map = mailInfos.get(0);
            // setClassName turns the caller's own intent object into an explicit intent aimed at
            // this one activity.
            intent.setClassName((String) map.get("PACKAGE"), (String) map.get("CLASS"));
            if (mode == 0) {
                activity.startActivity(intent);
            } else if (mode == 1) {
                activity.startActivityForResult(intent, 1);
            }

        } else {
            listview.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {

                    return mailInfos.size();
                }

                @Override
                public Object getItem(final int position) {
                    return mailInfos.get(position);
                }

                @Override
                public long getItemId(final int position) {
                    // Row ids are just positions, matching the mailInfos indexes.
                    return position;
                }

                @Override
                public View getView(final int position, final View contentView, final ViewGroup parent) {
                    View view = contentView;
                    // A recycled row is reused as is; a new one is inflated only when none is
                    // passed in.
                    if (view == null) {
                        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        view = inflater.inflate(R.layout.emaildialog, null);
                    }
                    final Map<String, Object> map = mailInfos.get(position);
                    ((TextView) view.findViewById(R.id.text1)).setText((String) map.get("LABEL"));
                    final ImageView imageView = (ImageView) view.findViewById(R.id.icon);
                    imageView.setImageDrawable((Drawable) map.get("ICON"));
                    return view;
                }
            });
            // Being cancelable, the dialog can be dismissed with back, in which case nothing is
            // launched.
            final Dialog dialog = new AlertDialog.Builder(activity).setTitle(title)
                    .setCancelable(true).setView(listview).create();
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long arg3) {
                    // The position indexes mailInfos directly because the list has no header rows.
                    final Map<String, Object> map = mailInfos.get(position);
                    intent.setClassName((String) map.get("PACKAGE"), (String) map.get("CLASS"));
                    // The dialog is dismissed before the launch so it does not stay on screen
                    // behind the started activity.
                    dialog.dismiss();
                    if (mode == 0) {
                        activity.startActivity(intent);
                    } else if (mode == 1) {
                        activity.startActivityForResult(intent, 1);
                    }
                }
            });

            // show returns at once; the launch happens later, only if the user taps a row.
            dialog.show();
        }
    }
}
