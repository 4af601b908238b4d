/*
 * Wraps Android runtime permission checks and requests for a host given as Object, which may be an
 * Activity, a support Fragment or a framework Fragment. The request entry points first read a
 * per-permission "permanently denied" flag from SharedPrefs. If it is set, they show a confirm
 * dialog that opens this app's system settings page. If not, they ask only for names not yet
 * granted and report already-granted sets straight to the PermissionCallback. Only
 * updateDenialRecord writes that flag, and handlePermissionResult turns the platform's result
 * arrays into the same callback.
 */
package com.brilalix.mortgage.android.hk.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.StringRes;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;

import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.permission.AppPermission;
import com.brilalix.mortgage.android.hk.share.LanguageManager;
import com.ncbhk.mortgage.android.hk.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionHelper {
    /**
     * toRequestCode returns one of these codes, or 0 for names it does not list.
     */
    private static final int REQUEST_CODE_CALENDAR=0x1000;
    private static final int REQUEST_CODE_STORAGE=0x1001;
    private static final int REQUEST_CODE_LOCATION=0x1002;
    private static final int REQUEST_CODE_CAMERA=0x1003;

    /**
     * Returns null, not an empty list, for a null or empty array. requestPermissions checks for
     * that null.
     */
    public static List<String> getDeniedPermissions(Context context, String[] permissions) {
        if (permissions == null || permissions.length < 1)
            return null;
        List<String> deniedPermissions = new ArrayList<String>();
        for (String permission : permissions) {
            if (!isGranted(context, permission)) {
                deniedPermissions.add(permission);
            }
        }
        return deniedPermissions;
    }

    /**
     * Returns null for any other type, and for a fragment whose getActivity() is null because it
     * is not attached.
     */
    private static Activity toActivity(Object object) {
        Activity activity = null;
        if (object instanceof Fragment) {
            activity = ((Fragment) object).getActivity();
        } else if (object instanceof android.app.Fragment) {
            android.app.Fragment fragment = (android.app.Fragment) object;
            activity = fragment.getActivity();
        } else if (object instanceof Activity) {
            activity = (Activity) object;
        }
        return activity;
    }

    /**
     * Names not listed here, such as ACCESS_FINE_LOCATION, leave the code at -1. The second switch
     * matches nothing, so 0 is returned. A null name throws, as any string switch does.
     */
    public static int toRequestCode(String permissionName){
        int permissionRequestCode=-1;
        switch (permissionName){
            case Manifest.permission.WRITE_CALENDAR:
                permissionRequestCode=REQUEST_CODE_CALENDAR;
                break;
            case Manifest.permission.READ_CALENDAR:
                permissionRequestCode=REQUEST_CODE_STORAGE;
                break;
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                permissionRequestCode=REQUEST_CODE_LOCATION;
                break;
            case Manifest.permission.CAMERA:
                permissionRequestCode= REQUEST_CODE_CAMERA;
                break;
        }
        switch (permissionRequestCode){
            case REQUEST_CODE_CALENDAR:
                return REQUEST_CODE_CALENDAR;
            case REQUEST_CODE_STORAGE:
                return REQUEST_CODE_STORAGE;
            case REQUEST_CODE_LOCATION:
                return REQUEST_CODE_LOCATION;
            case REQUEST_CODE_CAMERA:
                return REQUEST_CODE_CAMERA;
        }
        return 0;
    }

    /**
     * Returns 0 when no message is mapped. Only the storage-read permission is checked in the
     * default branch.
     */
    public static int getRationaleMessageRes(AppPermission permission) {
        switch (permission) {
            case CAMERA:
                return R.string.request_camera;
            case READ_CALENDAR:
            case WRITE_CALENDAR:
                return R.string.request_calendar_tips;
            case ACCESS_FINE_LOCATION:
            case ACCESS_COARSE_LOCATION:
                return R.string.request_fine_location;

            case WRITE_EXTERNAL_STORAGE:
                return R.string.request_storage;
            default:
                if (permission == AppPermission.getStorageReadPermission()) {
                    return R.string.request_storage;
                }
        }

        return 0;
    }

    /**
     * Reads the flag written by updateDenialRecord.
     */
    public  static boolean isPermanentlyDenied( AppPermission permission) {
        return SharedPrefs.get(permission.getPermissionName(),Boolean.class);
    }

    /**
     * Below API 23 every permission counts as granted. For older target SDKs on newer devices,
     * PermissionChecker is used because it also reflects app-ops. A permission turned off in
     * settings then reads as not granted.
     */
    public static boolean isGranted(Context context, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
            return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        } else {
            return PermissionChecker.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * A single non-granted entry makes the whole result a denial that lists only the denied names.
     * Empty grantResults, as when a request is interrupted, reports every name as denied.
     */
    public static void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults, PermissionCallback callback) {

        // With no callback, the results are dropped.
        if (callback==null){
            return;
        }

        // For example, names [CAMERA, READ_CALENDAR] with results [GRANTED, DENIED] call
        // onPermissionsDenied(code, [READ_CALENDAR]).
        List<String> deniedPermissions = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permissions[i]);
            }
        }
        if (deniedPermissions.size() > 0) {
            callback.onPermissionsDenied(requestCode, deniedPermissions);
        } else {
            // On success the full requested array is reported, not a filtered copy.
            callback.onPermissionsGranted(requestCode, Arrays.asList(permissions));
        }
    }

    private static void requestPermissionsRaw(Object object, String[] permissions, int requestCode) {
        // Null or empty input returns silently. Only an unsupported host type throws.
        if (object == null || permissions == null || permissions.length < 1)
            return;
        if (object instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) object, permissions, requestCode);
        } else if (object instanceof Fragment) {
            ((Fragment) object).requestPermissions(permissions, requestCode);
        } else if (object instanceof android.app.Fragment) {
            // Framework fragments below API 23 request nothing and trigger no callback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ((android.app.Fragment) object).requestPermissions(permissions, requestCode);
            }
        } else {
            throw new IllegalArgumentException(
                    object.getClass().getName() + " is not supported");
        }
    }

    public static void requestPermission(final Object object,
                                         final int requestCode,
                                         AppPermission permission,
                                         PermissionCallback callback) {
        // Here the settings dialog has no cancel action, and the callback is not used in this
        // branch.
        if (isPermanentlyDenied(permission)) {
            showSettingsDialog(object, getRationaleMessageRes(permission),requestCode, R.string.setting, R.string.common_cancel,null);
        } else {
            // The Activity behind the host is passed on even when a Fragment was given, so the
            // system delivers the result to that Activity. A host that is not an _AbstractActivity
            // fails this cast.
            requestPermissions((_AbstractActivity) toActivity(object), new String[] {
                    permission.getPermissionName() }, requestCode, callback);
        }

    }

    /**
     * Same as requestPermission, except that onCancel is passed to the settings dialog.
     */
    public static void requestPermissionWithCallback(final Object object, final int requestCode, AppPermission permission, PermissionCallback callback, CommonDialog.OnDialogAction onCancel) {
        if (isPermanentlyDenied(permission)) {
            showSettingsDialog(object, getRationaleMessageRes(permission),requestCode, R.string.setting, R.string.common_cancel,onCancel);
        } else {
            requestPermissions((_AbstractActivity) toActivity(object), new String[] {
                    permission.getPermissionName() }, requestCode, callback);
        }
    }

    public static void requestPermissionByName(final Object object,  AppPermission permission, PermissionCallback callback, CommonDialog.OnDialogAction onCancel) {
        // The code comes from the permission name and is 0 for names toRequestCode does not list.
        final int requestCode=toRequestCode(permission.getPermissionName());
        if (isPermanentlyDenied(permission)) {
            showSettingsDialog(object, getRationaleMessageRes(permission),requestCode, R.string.setting, R.string.common_cancel,onCancel);
        } else {
            requestPermissions((_AbstractActivity) toActivity(object), new String[] {
                    permission.getPermissionName() }, requestCode, callback);
        }
    }

    public static void requestPermissions(Object object, String[] permissions, int requestCode, PermissionCallback callback) {
        if (permissions == null || permissions.length < 1)
            return;
        // Grant state is checked against the host Activity, whatever kind of host was given.
        List<String> deniedPermissions = getDeniedPermissions(toActivity(object), permissions);
        // Below API 23 nothing is requested, and every name is reported as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (callback != null) {
                callback.onPermissionsGranted(requestCode, Arrays.asList(permissions));
            }
            return;
        }
        if (deniedPermissions != null && deniedPermissions.size() > 0) {
            // Only the denied subset is requested, so the result arrays cover just those names.
            requestPermissionsRaw(object, deniedPermissions.toArray(new String[deniedPermissions.size()]), requestCode);
        } else {
            if (callback != null) {
                callback.onPermissionsGranted(requestCode, Arrays.asList(permissions));
            }
        }
    }

    /**
     * A granted permission clears the flag. A permission that is not granted and has no rationale
     * to show sets it. shouldShowRequestPermissionRationale is false both after "don't ask again"
     * and before any request has been made, so the timing of this call decides which of those
     * cases is recorded. A denial that still shows a rationale leaves the flag unchanged.
     */
    public static void updateDenialRecord(Activity activity, String permission) {
        if (PermissionHelper.isGranted(activity, permission)) {
            SharedPrefs.put(permission, false);
            return;
        }
        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            SharedPrefs.put(permission, true);
            return;
        }
    }

    /**
     * Confirming opens this package's app-details settings screen through startActivityForResult2.
     * It uses the same requestCode, so the host receives the return from settings. All three texts
     * are resolved through LanguageManager in the app's chosen locale.
     */
    public static void showSettingsDialog(final Object object, final @StringRes int rationaleMessageRes, final int requestCode, @StringRes int confirmTextRes, @StringRes int cancelTextRes, CommonDialog.OnDialogAction onCancel) {
        final Activity activity = toActivity(object);
        CommonDialog.OnDialogAction onConfirm=new CommonDialog.OnDialogAction() {
            @Override
            public void onAction() {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                startActivityForResult2(object, intent, requestCode);
            }
        };
        CommonDialog.showConfirmDialog(activity, LanguageManager.getTextWithLocale(activity,rationaleMessageRes),
                LanguageManager.getTextWithLocale(activity,confirmTextRes),LanguageManager.getTextWithLocale(activity,cancelTextRes),
                onConfirm, onCancel).show();
    }

    public interface PermissionCallback {
        void onPermissionsGranted(int requestCode, List<String> perms);
        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    /**
     * Unsupported host types start nothing and report no error.
     */
    public static void startActivityForResult2(Object object, Intent intent, int requestCode) {
        if (object instanceof Activity) {
            ((Activity) object).startActivityForResult(intent, requestCode);
        } else if (object instanceof Fragment) {
            ((Fragment) object).startActivityForResult(intent, requestCode);
        } else if (object instanceof android.app.Fragment) {
            ((android.app.Fragment) object).startActivityForResult(intent, requestCode);
        }
    }

}
