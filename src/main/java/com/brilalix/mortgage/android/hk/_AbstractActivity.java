/*
 * Base activity that the app's screens extend: it sets up shared dialogs, language and font
 * scaling in onCreate, and wires the top tab bar and title bar in onResume when the layout has
 * them. It holds two SQLite handles: the local bookmark table, opened by preInternalSQL, and a
 * downloaded branch database, opened by preExtenalSQL. Query methods refill the static
 * MortgageRecordObjectList or the per-instance branchObjectList, and screens read those lists
 * after the call. Network helpers work on background threads and reach the UI through mHandler,
 * the numbered handler or a caller's Handler. onCreate must run first, because _self, pd, lang and
 * DB_BRANCH_PATH are set there.
 */
package com.brilalix.mortgage.android.hk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Patterns;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import lib.common.net.http.JsonFetcher;
import base.common.http.request.Financial;
import app.crypto.uri.UrlParamParser;

import com.brilalix.mortgage.android.hk.applynow.ApplyNowActivity;
import com.brilalix.mortgage.android.hk.applynow.ApplyNowBOCActivity;
import com.brilalix.mortgage.android.hk.calc.CalculatorActivity;
import com.brilalix.mortgage.android.hk.calendar.CalendarActivity;
import com.brilalix.mortgage.android.hk.calendar.CalendarEventActivity;
import com.brilalix.mortgage.android.hk.calendar.CalendarEventDetailActivity;
import com.brilalix.mortgage.android.hk.constants.Constants;
import com.brilalix.mortgage.android.hk.consultation.ConsultationActivity;
import com.brilalix.mortgage.android.hk.database.MortgageDatabaseHelper;
import com.brilalix.mortgage.android.hk.hitrate.HitRateManager;
import com.brilalix.mortgage.android.hk.mortgageplaninfo.MortgagePlanInfoActivity;
import com.brilalix.mortgage.android.hk.propertynote.PropertyNoteActivity;
import com.brilalix.mortgage.android.hk.properynews.PropertyNewsActivity;
import com.brilalix.mortgage.android.hk.settings.SettingsActivity;
import com.brilalix.mortgage.android.hk.share.BranchObject;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.brilalix.mortgage.android.hk.share.ForceUpdateData;
import com.brilalix.mortgage.android.hk.share.LanguageManager;
import com.brilalix.mortgage.android.hk.share.MortgageRecordObject;
import com.brilalix.mortgage.android.hk.share.TncObjectList;
import com.brilalix.mortgage.android.hk.util.CommonDialog;
import com.brilalix.mortgage.android.hk.util.FileUtil;
import com.brilalix.mortgage.android.hk.util.Logger;
import com.brilalix.mortgage.android.hk.util.PermissionHelper;
import com.brilalix.mortgage.android.hk.valuation.ValuationActivity;
import com.ncbhk.mortgage.android.hk.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class _AbstractActivity extends FragmentActivity implements PermissionHelper.PermissionCallback {
    /**
     * Builder used once in onCreate to create alErrorDialog. showErrorDialog reuses that one
     * dialog, so a second error while it is open replaces its text instead of opening another
     * window.
     */
    AlertDialog.Builder MyAlertDialog;
    AlertDialog alErrorDialog;
    /**
     * Set to this at the start of onCreate and null before that. Anonymous listeners and worker
     * threads use it as the Context and for the class-name checks that tell the screens apart.
     */
    protected _AbstractActivity _self = null;
    public JSONObject replyJson = new JSONObject();
    public JsonFetcher jsonclass = new JsonFetcher();
    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * it is bound to the main looper. Runnables that worker threads post here run on the UI
     * thread, where dialogs can be touched.
     */
    protected Handler mHandler = new Handler();
    public Runnable mHandlerRunnable;

    /**
     * Created in onCreate and cancelable on every screen except three. Network helpers show it,
     * their callbacks dismiss it, and onDestroy dismisses it.
     */
    public ProgressDialog pd;

    /**
     * Directory from FileUtil.getDBPath, set in onCreate. The branch database file is always this
     * directory, a slash and DB_BRANCH_NAME, in download, existence check and open alike.
     */
    protected String DB_BRANCH_PATH;
    private String fileURL;
    private ImageView img;
    protected ForceUpdateData forceUpdateData;
    protected HorizontalScrollView horizontalScrollView1;
    /**
     * Static, so one value is shared by every screen. Each tab click sets it to 1.
     */
    protected static int currentSection = 1;
    protected CoreData mData;

    private PopupWindow popupWindowStatusbar;
    Bitmap mImageBitmap;
    TextView btnTab1;
    TextView btnTab2;
    TextView btnTab3;
    TextView btnTab4;
    TextView btnTab5;
    TextView btnTab6;
    TextView btnTab7;
    TextView btnTab8;
    protected ImageView btnBack;
    /**
     * Intent extra key that carries the tab number 1 to 8. Each tab's number is its 0-based
     * position plus one, and onCreate reads it into tabSelected with a default of 1.
     */
    protected static final String TABSELE = "TAB";
    protected String TAG;
    protected String lang;
    protected Intent intent = new Intent();
    protected String currentLang = "";
    protected static Bundle customSavedInstanceState;
    protected boolean isValutionTNCAccepted;
    public int tabSelected = 1;

    protected SQLiteDatabase SqlDb;
    protected SQLiteDatabase SqlDbBranch;
    protected final String DB_TABLE = "MortgageRecord";
    protected final String DB_BRANCH_NAME = "boc_branch.db";
    public LanguageManager lMgr;
    /**
     * Static flag shared across screens. While it is true, getBookmark leaves
     * MortgageRecordObjectList untouched, so a filtered result from getFilterBookmark is not
     * overwritten by the default first-20 load.
     */
    protected static boolean isApplyFilter;
    protected MortgageRecordObject mortgageRecordObject;
    /**
     * Static list shared by every screen. Each bookmark query clears and refills this same list
     * object, so anything holding a reference to it, such as an adapter, sees the new rows.
     * deleteBookmarkByPostion treats positions as indexes into it as currently loaded.
     */
    protected static ArrayList<MortgageRecordObject> MortgageRecordObjectList = new ArrayList<MortgageRecordObject>();
    protected SimpleDateFormat imageDateFormat = new SimpleDateFormat("yyyymmddhhmmss");
    protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
    /**
     * Groups thousands with commas, for example 1234567 formats as "1,234,567". No decimal places
     * are kept, so 1234.6 rounds to "1,235".
     */
    protected NumberFormat nf = new DecimalFormat("###,###,###");
    /**
     * Static terms data that any screen can load and every screen then sees. The open-app paths
     * read mainAppPath.androidPath from it.
     */
    protected static TncObjectList tncObjectList;
    /**
     * Filled from the first element of "datas" in a successful postPushAlertOnOff response.
     */
    protected String UnitIdforAlertPush = "";
    /**
     * Static, reassigned from the calendar_title string in each onCreate, so it follows the
     * language of the most recently created screen.
     */
    protected static String ACCOUNT_NAME ="";
    AlertDialog noConnectionAlt;
    int AlertChecking=0;
    int AlertOn=1;
    int AlertOff=2;
    boolean bfirstinstall;
    int longest;
    /**
     * Column names per language, indexed by LanguageManager.LanguageIndex: 0, 1 and 2 pick the
     * _en, _zhs and _zht columns. Any other index throws ArrayIndexOutOfBoundsException in the
     * add*List methods.
     */
    private String[] dbName={"name_en", "name_zhs", "name_zht"};
    private String[] dbAddress={"address_en", "address_zhs", "address_zht"};
    private String[] dbOfficeHours={"officehour_en", "officehour_zhs", "officehour_zht"};
    String SortKey="INSERT_DATE";
    /**
     * Read from preferences in onCreate and true when the user never saved a choice.
     */
    protected boolean isCalSync;
    protected CountDownLatch latch;
    /**
     * Set to false when postPushAlertOnOff starts. It becomes true once the server answered,
     * whether with success, failure status or unreadable JSON, and stays false when no response
     * came back.
     */
    protected boolean isUnitIdReturned;

    /**
     * Per-instance list. getBranch clears and refills it and returns this same object, so a later
     * getBranch call also changes a list a caller still holds.
     */
    protected ArrayList<BranchObject> branchObjectList = new ArrayList<BranchObject>();
    // 1: certificate pinning reminder, 2: connection error message
    Handler handler = new Handler() {
        // Attached to the main looper, so worker threads send what 1 or 2 here to show a dialog
        // safely. Both dialogs are non-cancelable and close only through their button. Message 2's
        // button also dismisses pd, which needs onCreate to have created it.
        public void handleMessage(Message msg) {
            AlertDialog.Builder builder;
            switch (msg.what) {
                case 1:
                    builder = new AlertDialog.Builder(_self);
                    builder.setMessage(R.string.remind_certPinning);
                    builder.setNegativeButton(R.string.security_confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setCancelable(false);
                    builder.create().show();
                    break;
                case 2:
                    builder = new AlertDialog.Builder(_self);
                    builder.setMessage(R.string.error_msg6);
                    builder.setNegativeButton(R.string.normal_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (pd.isShowing()) {
                                pd.dismiss();
                            }
                        }
                    });
                    builder.setCancelable(false);
                    builder.create().show();
                    break;
                default:
                    break;
            }
        };
    };
    private boolean isGetOriginalFontScale = false;

    /**
     * Reads the system font scale, stores it in Constants.SYSTEM_FONT_SCALE, then changes
     * fontScale on the Configuration object these resources return and records a separate scale
     * for web content. Traced: a system scale of 0.85 gives app 1.0 and web 1.0; 1.15 gives app
     * 1.05 and web 1.1; 1.3 gives app 1.15 and web 1.2.
     */
    private Resources getAppFontScale() {
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        Constants.SYSTEM_FONT_SCALE = configuration.fontScale;
        Logger.logDebug(TAG, "system scale: " + Constants.SYSTEM_FONT_SCALE);

        // When this flag is set, the system scale is kept for the app, and web content uses the
        // same value.
        if (isGetOriginalFontScale) {
            configuration.fontScale = configuration.fontScale;
            Constants.CURRENT_WEB_FONT_SCALE = configuration.fontScale;
        } else {
            // The three ranges together cover every value: below 1.1, including scales under 1.0,
            // the app uses 1.0; from 1.1 up to 1.2 it uses 1.05; from 1.2 upward it uses 1.15. The
            // app scale is kept a step below the web scale in the two upper ranges.
            if (Constants.SYSTEM_FONT_SCALE < 1.1f) {
                configuration.fontScale = 1.0f;
                Constants.CURRENT_WEB_FONT_SCALE = configuration.fontScale;
            } else if ((Constants.SYSTEM_FONT_SCALE >= 1.1f) && (Constants.SYSTEM_FONT_SCALE < 1.2f)) {
                configuration.fontScale = 1.05f;
                Constants.CURRENT_WEB_FONT_SCALE = 1.1f;
            } else if (Constants.SYSTEM_FONT_SCALE >= 1.2f) {
                configuration.fontScale = 1.15f;
                Constants.CURRENT_WEB_FONT_SCALE = 1.2f;
            }
        }
        Logger.logDebug(TAG, "current scale: " + configuration.fontScale);

        return resources;
    }


    /**
     * Size of the display in pixels. API 13 and later fill the Point through getSize; older
     * versions read the separate width and height getters. The values follow the current
     * orientation.
     */
    private static Point getDisplaySize(final Display display) {
        final Point point = new Point();
        if (Build.VERSION.SDK_INT >= 13) {
            display.getSize(point);
        } else {
            point.x = display.getWidth();
            point.y = display.getHeight();
        }
        return point;
    }


    public boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        }

        return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Returns a new list with the same strings in the same order and leaves the input as it was.
     * sortFloorCodes can therefore sort the copy and then clear and refill the caller's list from
     * it.
     */
    private ArrayList<String> copyList(ArrayList<String> stringArray) {
        ArrayList<String> result = new ArrayList<String>();
        for (String string : stringArray) {
            try {
                result.add(string);
            } catch (NumberFormatException nfe) {
                Logger.logWarn("NumberFormat", "Parsing failed! " + string + " can not be an integer");
            }
        }

        return result;
    }

    /**
     * True only when version c is strictly greater than version v. Dot-separated parts are
     * compared as integers from the left, and the first differing part decides, so "2.10" against
     * "2.9" is true because 10 > 9. Equal versions return false, and an empty string on either
     * side returns false. A part that is not a number throws NumberFormatException to the caller.
     */
    public boolean isNewVersion(String c, String v) {
        if (c.equals("") || v.equals("")) {
            return false;
        }

        // The dot is escaped because split takes a regular expression, in which a bare dot would
        // match every character.
        String cArr[] = c.split("\\.");
        int COrder[] = new int[cArr.length];
        String vArr[] = v.split("\\.");
        int VOrder[] = new int[vArr.length];

        //compare version number
        int compareResult = 0;
        // The loop covers only the parts both strings have, so "1.2.3" against "1.2" compares two
        // parts.
        for (int i = 0; i < Math.min(cArr.length, vArr.length); i++) {
            COrder[i] = 0;
            VOrder[i] = 0;

            COrder[i] = Integer.valueOf(cArr[i]);
            VOrder[i] = Integer.valueOf(vArr[i]);

            if (COrder[i] < VOrder[i]) {
                compareResult = -1;
                break;
            } else if (COrder[i] > VOrder[i]) {
                compareResult = 1;
                break;
            }
        }

        // When all shared parts are equal, the one with more parts counts as newer: "1.2.1"
        // against "1.2" is true, and "1.2.0" against "1.2" is also true.
        if (compareResult == 0) {
            if (cArr.length != vArr.length) {
                compareResult = (cArr.length > vArr.length) ? 1 : -1;
            }
        }

        if (compareResult == 1) {
            return true;
        }

        return false;
    }

    /**
     * The constant string is on the left, so a URI without an authority gives false rather than
     * throwing. The uri itself must not be null.
     */
    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static Uri handleImageUri(Uri uri) {
        Pattern pattern = Pattern.compile("(content://media/.*\\d)");
        if (uri.getPath().contains("content")) {
            Matcher matcher = pattern.matcher(uri.getPath());
            if (matcher.find())
                return Uri.parse(matcher.group(1));
            else
                throw new IllegalArgumentException("Cannot handle this URI");
        }
        return uri;
    }

    /**
     * Returns the media DATA column of the first row, or null on any failure: an
     * IllegalArgumentException from handleImageUri, a null cursor, an empty cursor or a missing
     * column. The cursor is closed in finally on every path.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            contentUri = handleImageUri(contentUri);

            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * On KitKat and later, or for a media document, the URI is opened as a read-only file
     * descriptor and decoded from it, so no file path is needed. Older versions look up the DATA
     * column and decode that path. Returns null when the file cannot be opened or the data does
     * not decode as an image.
     */
    public Bitmap getSelectedBitmapImage(Uri uri) {
        Bitmap bm = null;
        String filemanagerstring;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT || isMediaDocument(uri)) {
            try {
                ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri, "r");
                FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
                bm = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                descriptor.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                int column_index = cursor.getColumnIndex(projection[0]);
                filemanagerstring = cursor.getString(column_index);
                cursor.close();
                bm = BitmapFactory.decodeFile(filemanagerstring);
            }
        }
        return bm;
    }

    /**
     * Returns a new bitmap rotated by angle degrees, with filtering on for smoother edges.
     * createBitmap sizes the result to the rotated bounds, so a 100×50 source rotated by 90 comes
     * back 50×100. The source is left as it was.
     */
    public Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * Constants.SYSTEM_FONT_SCALE is static and 0 until getAppFontScale fills it. The clamp
     * therefore runs on the first call in the process, and later calls go straight to the platform
     * resources, since a system font scale is positive.
     */
    @Override
    public Resources getResources() {
        if (Constants.SYSTEM_FONT_SCALE == 0) {
            return getAppFontScale();
        } else {
            return super.getResources();
        }
    }

    /**
     * Copies LanguageManager's current language into currentLang. This is separate from lang, the
     * snapshot onCreate takes and onResume compares against.
     */
    protected void setCurrentLang() {
        currentLang = LanguageManager.getCurrentLanguage();
    }

    /**
     * Decodes the full-size image with no downsampling, so large photos can use a lot of memory;
     * FileUtil.rotateBitmap then turns it upright. When setOnClick is true, a tap passes the bitmap
     * through FileUtil's temp slot to ViewImageActivity rather than through the intent, which
     * avoids the size limit on intent extras.
     */
    protected void getFileNeedStorePermission(String fileURL, ImageView img, String TAG, boolean setOnClick) {
        // Dropped before decoding, so the field never points at the previous image while the new
        // one loads.
        mImageBitmap = null;

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        Bitmap tmpBitmap = BitmapFactory.decodeFile(fileURL, options);

        Bitmap rotatedBitmap = FileUtil.rotateBitmap(tmpBitmap, fileURL);
        // rotateBitmap returns null when the EXIF data can't be read; the photo is then shown as
        // decoded.
        final Bitmap bitmap = rotatedBitmap != null ? rotatedBitmap : tmpBitmap;
        mImageBitmap = bitmap;
        img.setImageBitmap(bitmap);
        img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        img.setVisibility(View.VISIBLE);
        img.invalidate();

        if (setOnClick == true) {
            img.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    FileUtil.setBitmap(bitmap);
                    intent.setClass(_self, ViewImageActivity.class);
                    startActivity(intent);
                }
            });
        }
        System.gc();
    }

    /**
     * Keeps the path, view and click flag in fields so they stay available after this call, then
     * decodes at once.
     */
    protected void getFile(String fileURL, ImageView img, String TAG, boolean setOnClick) {
        this.fileURL = fileURL;
        this.img = img;
        this.setOnClick = setOnClick;

        getFileNeedStorePermission(fileURL, img, TAG, setOnClick);
    }

    /**
     * Java lets a field be declared after the methods that use it. It holds the last setOnClick
     * passed to getFile.
     */
    private boolean setOnClick = false;

    /**
     * Opens SqlDb if needed and inserts one row, with the values taken from the
     * mortgageRecordObject field, inside a transaction. The list reload runs before endTransaction
     * and reads through the same connection, so it already sees the new row. If anything before
     * setTransactionSuccessful throws, endTransaction rolls the insert back.
     */
    public void bookmark(MortgageRecordObject obj) {
        preInternalSQL();
        SqlDb.beginTransaction();
        try {
            final ContentValues cv = recordValues(mortgageRecordObject);

            SqlDb.insert(DB_TABLE, null, cv);
            SqlDb.setTransactionSuccessful();
            resetPropertNoteFilter();
        } finally {
            SqlDb.endTransaction();
        }
    }

    /**
     * Writes every column of the record with obj.id from obj itself, the same columns that
     * bookmark inserts. The list is not reloaded, so callers may update while looping over it.
     */
    public void updateBookmark(MortgageRecordObject obj) {
        // Updates by id. If no row has obj.id, nothing changes and no error is raised.
        preInternalSQL();
        final ContentValues cv = recordValues(obj);
        SqlDb.update(DB_TABLE, cv, "id = ?", new String[]{String.valueOf(obj.id)});
    }

    /**
     * The columns that bookmark inserts and updateBookmark writes, taken from the given record.
     */
    private ContentValues recordValues(MortgageRecordObject mortgageRecordObject) {
        // id is never put, so an insert lets the table assign it and an update keeps the row's
        // existing id.
        final ContentValues cv = new ContentValues();
        cv.put("strareacode", mortgageRecordObject.strareacode);
        cv.put("intareacode", mortgageRecordObject.intareacode);
        cv.put("strareaE", mortgageRecordObject.strareaE);
        cv.put("strareaC", mortgageRecordObject.strareaC);
        cv.put("strareaS", mortgageRecordObject.strareaS);
        cv.put("strdistrictcode", mortgageRecordObject.strdistrictcode);
        cv.put("intdistrictcode", mortgageRecordObject.intdistrictcode);
        cv.put("strdistrictE", mortgageRecordObject.strdistrictE);
        cv.put("strdistrictC", mortgageRecordObject.strdistrictC);
        cv.put("strdistrictS", mortgageRecordObject.strdistrictS);
        cv.put("strestatecode", mortgageRecordObject.strestatecode);
        cv.put("intestatecode", mortgageRecordObject.intestatecode);
        cv.put("strestateE", mortgageRecordObject.strestateE);
        cv.put("strestateC", mortgageRecordObject.strestateC);
        cv.put("strestateS", mortgageRecordObject.strestateS);
        cv.put("strphasecode", mortgageRecordObject.strphasecode);
        cv.put("strstreetcode", mortgageRecordObject.strstreetcode);
        cv.put("intstreetcode", mortgageRecordObject.intstreetcode);
        cv.put("strstreetE", mortgageRecordObject.strstreetE);
        cv.put("strstreetC", mortgageRecordObject.strstreetC);
        cv.put("strstreetS", mortgageRecordObject.strstreetS);
        cv.put("intshow", mortgageRecordObject.intshow);
        cv.put("intdeleted", mortgageRecordObject.intdeleted);
        cv.put("dtadd", mortgageRecordObject.dtadd);
        cv.put("dtupdate", mortgageRecordObject.dtupdate);
        cv.put("intchooseBuilding", mortgageRecordObject.intchooseBuilding);
        cv.put("strblockcode", mortgageRecordObject.strblockcode);
        cv.put("intblockcode", mortgageRecordObject.intblockcode);
        cv.put("strblockE", mortgageRecordObject.strblockE);
        cv.put("strblockC", mortgageRecordObject.strblockC);
        cv.put("strblockS", mortgageRecordObject.strblockS);
        cv.put("fltwgs84latitude", mortgageRecordObject.fltwgs84latitude);
        cv.put("fltwgs84longitude", mortgageRecordObject.fltwgs84longitude);
        cv.put("strunitcode", mortgageRecordObject.strunitcode);
        cv.put("intunitcode", mortgageRecordObject.intunitcode);
        cv.put("strfloor", mortgageRecordObject.strfloor);
        cv.put("intfloor", mortgageRecordObject.intfloor);
        cv.put("strunit", mortgageRecordObject.strunit);
        cv.put("ftgrossfloorarea", mortgageRecordObject.ftgrossfloorarea);
        cv.put("ftsaleablefloorarea", mortgageRecordObject.ftsaleablefloorarea);
        cv.put("isManualInput", mortgageRecordObject.isManualInput);
        cv.put("strPropertyNameE", mortgageRecordObject.strPropertyNameE);
        cv.put("strPropertyNameC", mortgageRecordObject.strPropertyNameC);
        cv.put("strPropertyNameS", mortgageRecordObject.strPropertyNameS);
        cv.put("intPropertyVal", mortgageRecordObject.intPropertyVal);
        cv.put("intPropertyPrice", mortgageRecordObject.intPropertyPrice);
        cv.put("forcedSaleValue", mortgageRecordObject.forcedSaleValue);
        cv.put("ref", mortgageRecordObject.ref);
        cv.put("firstRef", mortgageRecordObject.firstRef);
        cv.put("lastRef", mortgageRecordObject.lastRef);
        cv.put("grossFloorArea", mortgageRecordObject.grossFloorArea);
        cv.put("ccDate", mortgageRecordObject.ccDate);
        cv.put("marketValue", mortgageRecordObject.marketValue);
        cv.put("firstMarketValue", mortgageRecordObject.firstMarketValue);
        cv.put("lastMarketValue", mortgageRecordObject.lastMarketValue);
        cv.put("years", mortgageRecordObject.years);
        cv.put("saleAbleFloorArea", mortgageRecordObject.saleAbleFloorArea);
        cv.put("UnitPushId", mortgageRecordObject.UnitPushId);
        cv.put("UnitPushIndicator", mortgageRecordObject.UnitPushIndicator);
        cv.put("isValAlertOn", mortgageRecordObject.isValAlertOn);
        cv.put("intValDate", mortgageRecordObject.intValDate);
        cv.put("intFirstValDate", mortgageRecordObject.intFirstValDate);
        cv.put("intLastValDate", mortgageRecordObject.intLastValDate);
        cv.put("intValHighPercent", mortgageRecordObject.intValHighPercent);
        cv.put("intValHighPrice", mortgageRecordObject.intValHighPrice);
        cv.put("intValLowPercent", mortgageRecordObject.intValLowPercent);
        cv.put("intValLowPrice", mortgageRecordObject.intValLowPrice);
        cv.put("strPropertPhotoPath", mortgageRecordObject.strPropertPhotoPath);
        cv.put("strPropertRemark", mortgageRecordObject.strPropertRemark);
        cv.put("strAgentPhotoPath", mortgageRecordObject.strAgentPhotoPath);
        cv.put("strAgentCompany", mortgageRecordObject.strAgentCompany);
        cv.put("intAgentCompany", mortgageRecordObject.intAgentCompany);
        cv.put("strAgentCompanyOther", mortgageRecordObject.strAgentCompanyOther);
        cv.put("strAgentName", mortgageRecordObject.strAgentName);
        cv.put("strAgentPhone", mortgageRecordObject.strAgentPhone);
        cv.put("strStaffPhotoPath", mortgageRecordObject.strStaffPhotoPath);
        cv.put("strStaffCompany", mortgageRecordObject.strStaffCompany);
        cv.put("intStaffCompany", mortgageRecordObject.intStaffCompany);
        cv.put("strStaffCompanyOther", mortgageRecordObject.strStaffCompanyOther);
        cv.put("strStaffName", mortgageRecordObject.strStaffName);
        cv.put("strStaffPhone", mortgageRecordObject.strStaffPhone);
        cv.put("isEdited", mortgageRecordObject.isEdited);
        cv.put("intEditDate", mortgageRecordObject.intEditDate);
        return cv;
    }

    /**
     * The list is cleared before the query, so a failed query leaves it empty rather than holding
     * old rows. Matching rows are appended in cursor order.
     */
    public void getBookmarkId(long id) {
        preInternalSQL();
        try {
            clearMortgageRecordList();
            Cursor cursor = SqlDb.rawQuery("select * from " + DB_TABLE + " WHERE id = ?", new String[]{String.valueOf(id)});
            // moveToFirst runs before the do-while so the first row is read before moveToNext
            // advances. The count check keeps an empty cursor from being read.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    addList(cursor);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the list with rows whose district code equals the argument and returns how many
     * matched. Both branches clear the list, so no match leaves it empty with a result of 0.
     * String.valueOf turns a null code into the text "null", which is what is then searched for.
     */
    public int getFilterBookmark(String strdistrictcode) {
        preInternalSQL();
        Cursor cursor = null;
        try {
            cursor = SqlDb.rawQuery("select * from " + DB_TABLE + " WHERE strdistrictcode = ?", new String[]{String.valueOf(strdistrictcode)});
            Logger.logInfo("getCount", "" + cursor.getCount());

            if (cursor.getCount() > 0) {
                clearMortgageRecordList();
                cursor.moveToFirst();
                do {
                    addList(cursor);
                } while (cursor.moveToNext());
            } else {
                clearMortgageRecordList();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor.getCount();
    }


    /**
     * Loads at most 20 rows, lowest id first, so bookmarks beyond the twentieth are not in the
     * list after this call. Errors are printed and the list stays as cleared.
     */
    public void getBookmark() {
        if (isApplyFilter == true) {
            return;
        }

        preInternalSQL();
        try {
            clearMortgageRecordList();
            Cursor cursor = SqlDb.rawQuery("select * from " + DB_TABLE + " ORDER BY id ASC LIMIT 20", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    addList(cursor);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes rows that have a valuation date (intValDate > 0) and were not entered by hand
     * (isManualInput = 0), newest valuation first, at most 10. Unlike getBookmark, it loads even
     * while isApplyFilter is true.
     */
    public void getLastTenBookmark() {
        preInternalSQL();
        try {
            clearMortgageRecordList();
            Cursor cursor = SqlDb.rawQuery("select * from " + DB_TABLE + " WHERE intValDate > 0 AND isManualInput = 0 "+" ORDER BY intValDate DESC LIMIT 10", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    addList(cursor);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getBookmark returns without loading while isApplyFilter is true, so the flag is cleared
     * before the reload.
     */
    public void resetPropertNoteFilter() {
        isApplyFilter = false;
        getBookmark();
    }

    /**
     * Positions index into MortgageRecordObjectList as currently loaded. All ids and photo paths
     * are collected before any delete, because deleteBookmark reloads the list and would shift the
     * positions. Records with an empty photo path contribute no files. Rows are deleted first,
     * then the files.
     */
    public void deleteBookmarkByPostion(final ArrayList<Integer> postion) {
        final Integer[] postionArr = postion.toArray(new Integer[postion.size()]);
        ArrayList<String[]> photoPathsToDelete=new ArrayList<>();

        final String[] recordIds = new String[postionArr.length];
        for (int i = 0; i < postionArr.length; i++) {
            recordIds[i] = String.valueOf(MortgageRecordObjectList.get(postionArr[i]).id);
            if (!MortgageRecordObjectList.get(postionArr[i]).strPropertPhotoPath.equals("")) {
                // The stored photo path looks like a printed list, such as "[a, b]". Brackets are
                // stripped and the text is split on commas, so each entry after the first keeps a
                // leading space, which deletePropertImages trims off.
                String tempPropertyPhotoPath = MortgageRecordObjectList.get(postionArr[i]).strPropertPhotoPath.replace("[", "").replace("]", "").replace(" , ", "");
                tempPropertyPhotoPath = tempPropertyPhotoPath.trim();

                String[] temp = tempPropertyPhotoPath.split(",");

                photoPathsToDelete.add(temp);
            }
        }
        deleteBookmark(recordIds);
        deletePropertImages(photoPathsToDelete);
    }

    /**
     * Each path is trimmed before use. File.delete returns false for a missing or undeletable
     * file, and that is only logged, so one bad path does not stop the rest. An empty list returns
     * at once.
     */
    public void deletePropertImages(ArrayList<String[]> photoPathsToDelete) {
        if (photoPathsToDelete.size() == 0) {
            return;
        }

        for (int i = 0; i < photoPathsToDelete.size(); i++) {

            String[] tempPropertyPhotoPath = photoPathsToDelete.get(i);
            for (int j = 0; j < tempPropertyPhotoPath.length; j++) {
                Logger.logInfo("tempPropertyPhotoPath", tempPropertyPhotoPath[j]);
                File fdelete = new File(tempPropertyPhotoPath[j].trim());
                Logger.logInfo("file tempPropertyPhotoPath", fdelete.getAbsolutePath());
                boolean isDeleted = fdelete.delete();
                Logger.logWarn("Delete Check", "File deleted: " + isDeleted);
            }
        }
    }

    /**
     * Each id is deleted in its own statement, with no transaction. Like the query methods, it
     * opens SqlDb first, since a screen opened from a filtered list has not loaded it.
     */
    public void deleteBookmark(final String[] ids) {
        preInternalSQL();
        for (int i = 0; i < ids.length; i++) {
            // One delete per id. An id with no row deletes nothing and raises no error.
            SqlDb.delete(DB_TABLE, "id = ?", new String[]{ids[i]});
        }
        resetPropertNoteFilter();
    }

    /**
     * Copies each column of the cursor's current row into a new record and appends it to the
     * static list. It reads the same columns recordValues writes, plus id. The cursor is not moved
     * here; callers step through the rows.
     */
    public void addList(Cursor cursor) {
        MortgageRecordObject obj = new MortgageRecordObject();
        obj.id = cursor.getLong(cursor.getColumnIndex("id"));
        obj.strareacode = cursor.getString(cursor.getColumnIndex("strareacode"));
        obj.intareacode = cursor.getLong(cursor.getColumnIndex("intareacode"));
        obj.strareaE = cursor.getString(cursor.getColumnIndex("strareaE"));
        obj.strareaC = cursor.getString(cursor.getColumnIndex("strareaC"));
        obj.strareaS = cursor.getString(cursor.getColumnIndex("strareaS"));
        obj.strdistrictcode = cursor.getString(cursor.getColumnIndex("strdistrictcode"));
        obj.intdistrictcode = cursor.getLong(cursor.getColumnIndex("intdistrictcode"));
        obj.strdistrictE = cursor.getString(cursor.getColumnIndex("strdistrictE"));
        obj.strdistrictC = cursor.getString(cursor.getColumnIndex("strdistrictC"));
        obj.strdistrictS = cursor.getString(cursor.getColumnIndex("strdistrictS"));
        obj.strestatecode = cursor.getString(cursor.getColumnIndex("strestatecode"));
        obj.intestatecode = cursor.getLong(cursor.getColumnIndex("intestatecode"));
        obj.strestateE = cursor.getString(cursor.getColumnIndex("strestateE"));
        obj.strestateC = cursor.getString(cursor.getColumnIndex("strestateC"));
        obj.strestateS = cursor.getString(cursor.getColumnIndex("strestateS"));
        obj.strphasecode = cursor.getString(cursor.getColumnIndex("strphasecode"));
        obj.strstreetcode = cursor.getString(cursor.getColumnIndex("strstreetcode"));
        obj.intstreetcode = cursor.getLong(cursor.getColumnIndex("intstreetcode"));
        obj.strstreetE = cursor.getString(cursor.getColumnIndex("strstreetE"));
        obj.strstreetC = cursor.getString(cursor.getColumnIndex("strstreetC"));
        obj.strstreetS = cursor.getString(cursor.getColumnIndex("strstreetS"));
        obj.intshow = cursor.getLong(cursor.getColumnIndex("intshow"));
        obj.intdeleted = cursor.getLong(cursor.getColumnIndex("intdeleted"));
        obj.dtadd = cursor.getLong(cursor.getColumnIndex("dtadd"));
        obj.dtupdate = cursor.getLong(cursor.getColumnIndex("dtupdate"));
        obj.intchooseBuilding = cursor.getLong(cursor.getColumnIndex("intchooseBuilding"));
        obj.strblockcode = cursor.getString(cursor.getColumnIndex("strblockcode"));
        obj.intblockcode = cursor.getLong(cursor.getColumnIndex("intblockcode"));
        obj.strblockE = cursor.getString(cursor.getColumnIndex("strblockE"));
        obj.strblockC = cursor.getString(cursor.getColumnIndex("strblockC"));
        obj.strblockS = cursor.getString(cursor.getColumnIndex("strblockS"));
        obj.fltwgs84latitude = cursor.getDouble(cursor.getColumnIndex("fltwgs84latitude"));
        obj.fltwgs84longitude = cursor.getDouble(cursor.getColumnIndex("fltwgs84longitude"));
        obj.strunitcode = cursor.getString(cursor.getColumnIndex("strunitcode"));
        obj.intunitcode = cursor.getLong(cursor.getColumnIndex("intunitcode"));
        obj.strfloor = cursor.getString(cursor.getColumnIndex("strfloor"));
        obj.intfloor = cursor.getLong(cursor.getColumnIndex("intfloor"));
        obj.strunit = cursor.getString(cursor.getColumnIndex("strunit"));
        obj.ftgrossfloorarea = cursor.getLong(cursor.getColumnIndex("ftgrossfloorarea"));
        obj.ftsaleablefloorarea = cursor.getLong(cursor.getColumnIndex("ftsaleablefloorarea"));
        obj.isManualInput = cursor.getLong(cursor.getColumnIndex("isManualInput"));
        obj.strPropertyNameE = cursor.getString(cursor.getColumnIndex("strPropertyNameE"));
        obj.strPropertyNameC = cursor.getString(cursor.getColumnIndex("strPropertyNameC"));
        obj.strPropertyNameS = cursor.getString(cursor.getColumnIndex("strPropertyNameS"));
        obj.intPropertyVal = cursor.getLong(cursor.getColumnIndex("intPropertyVal"));
        obj.intPropertyPrice = cursor.getLong(cursor.getColumnIndex("intPropertyPrice"));
        obj.forcedSaleValue = cursor.getLong(cursor.getColumnIndex("forcedSaleValue"));
        obj.ref = cursor.getString(cursor.getColumnIndex("ref"));
        obj.firstRef = cursor.getString(cursor.getColumnIndex("firstRef"));
        obj.lastRef = cursor.getString(cursor.getColumnIndex("lastRef"));
        obj.grossFloorArea = cursor.getLong(cursor.getColumnIndex("grossFloorArea"));
        obj.ccDate = cursor.getString(cursor.getColumnIndex("ccDate"));
        obj.marketValue = cursor.getLong(cursor.getColumnIndex("marketValue"));
        obj.firstMarketValue = cursor.getLong(cursor.getColumnIndex("firstMarketValue"));
        obj.lastMarketValue = cursor.getLong(cursor.getColumnIndex("lastMarketValue"));
        obj.years = cursor.getLong(cursor.getColumnIndex("years"));
        obj.saleAbleFloorArea = cursor.getLong(cursor.getColumnIndex("saleAbleFloorArea"));
        obj.UnitPushId = cursor.getString(cursor.getColumnIndex("UnitPushId"));
        obj.UnitPushIndicator = cursor.getLong(cursor.getColumnIndex("UnitPushIndicator"));
        obj.isValAlertOn = cursor.getLong(cursor.getColumnIndex("isValAlertOn"));
        obj.intValDate = cursor.getLong(cursor.getColumnIndex("intValDate"));
        obj.intFirstValDate = cursor.getLong(cursor.getColumnIndex("intFirstValDate"));
        obj.intLastValDate = cursor.getLong(cursor.getColumnIndex("intLastValDate"));
        obj.intValHighPercent = cursor.getLong(cursor.getColumnIndex("intValHighPercent"));
        obj.intValHighPrice = cursor.getLong(cursor.getColumnIndex("intValHighPrice"));
        obj.intValLowPercent = cursor.getLong(cursor.getColumnIndex("intValLowPercent"));
        obj.intValLowPrice = cursor.getLong(cursor.getColumnIndex("intValLowPrice"));
        obj.strPropertPhotoPath = cursor.getString(cursor.getColumnIndex("strPropertPhotoPath"));
        obj.strPropertRemark = cursor.getString(cursor.getColumnIndex("strPropertRemark"));
        obj.strAgentPhotoPath = cursor.getString(cursor.getColumnIndex("strAgentPhotoPath"));
        obj.strAgentCompany = cursor.getString(cursor.getColumnIndex("strAgentCompany"));
        obj.intAgentCompany = cursor.getLong(cursor.getColumnIndex("intAgentCompany"));
        obj.strAgentCompanyOther = cursor.getString(cursor.getColumnIndex("strAgentCompanyOther"));
        obj.strAgentName = cursor.getString(cursor.getColumnIndex("strAgentName"));
        obj.strAgentPhone = cursor.getString(cursor.getColumnIndex("strAgentPhone"));
        obj.strStaffPhotoPath = cursor.getString(cursor.getColumnIndex("strStaffPhotoPath"));
        obj.strStaffCompany = cursor.getString(cursor.getColumnIndex("strStaffCompany"));
        obj.intStaffCompany = cursor.getLong(cursor.getColumnIndex("intStaffCompany"));
        obj.strStaffCompanyOther = cursor.getString(cursor.getColumnIndex("strStaffCompanyOther"));
        obj.strStaffName = cursor.getString(cursor.getColumnIndex("strStaffName"));
        obj.strStaffPhone = cursor.getString(cursor.getColumnIndex("strStaffPhone"));
        obj.isEdited = cursor.getLong(cursor.getColumnIndex("isEdited"));
        obj.intEditDate = cursor.getLong(cursor.getColumnIndex("intEditDate"));

        MortgageRecordObjectList.add(obj);
    }

    /**
     * Name, address and office hours come from the column for the current language. The other
     * columns are fixed, and the longitude is read from the column spelled "longtitude", which has
     * to match the downloaded database.
     */
    public void addBranchList(Cursor cursor) {
        BranchObject obj = new BranchObject();
        obj.strid = cursor.getString(cursor.getColumnIndex("id"));
        obj.strbocbranchid = cursor.getString(cursor.getColumnIndex("bocbranchid"));
        obj.strgpslng = cursor.getString(cursor.getColumnIndex("longtitude"));
        obj.strgpslat = cursor.getString(cursor.getColumnIndex("latitude"));
        obj.strname = cursor.getString(cursor.getColumnIndex(dbName[LanguageManager.LanguageIndex]));
        obj.straddress = cursor.getString(cursor.getColumnIndex(dbAddress[LanguageManager.LanguageIndex]));
        obj.strtel = cursor.getString(cursor.getColumnIndex("phone"));
        obj.strfax = cursor.getString(cursor.getColumnIndex("fax"));
        obj.strofficehour = cursor.getString(cursor.getColumnIndex(dbOfficeHours[LanguageManager.LanguageIndex]));
        obj.strsalesperson = cursor.getString(cursor.getColumnIndex("salesperson"));
        obj.strsalespersontel = cursor.getString(cursor.getColumnIndex("salespersontel"));
        obj.isbranch = cursor.getString(cursor.getColumnIndex("isbranch"));
        branchObjectList.add(obj);
    }

    /**
     * Appends two entries per row, id then localized name, so the list alternates id, name, id,
     * name, and a row's id and name sit at indexes 2k and 2k+1.
     */
    public void addDistrictList(Cursor cursor, ArrayList<String> district_arr) {
        district_arr.add(cursor.getString(cursor.getColumnIndex("id")));
        district_arr.add(cursor.getString(cursor.getColumnIndex(dbName[LanguageManager.LanguageIndex])));
    }

    /**
     * Appends only the localized name, so a region's position in the result is the only thing that
     * identifies it.
     */
    public void addRegionList(Cursor cursor, ArrayList<String> region_arr) {
        region_arr.add(cursor.getString(cursor.getColumnIndex(dbName[LanguageManager.LanguageIndex])));
    }

    /**
     * Returns the manifest versionName, or "" if the package lookup fails.
     */
    public String getVersionName() {
        String lVersion = "";
        try {
            lVersion = _self.getPackageManager().getPackageInfo(_self.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return lVersion;
    }

    /**
     * Returns without doing anything when the terms data has no Android package id. Otherwise it
     * opens the store's web page for that id with ACTION_VIEW, and the system picks the store app
     * or a browser to show it.
     */
    void downloadBOCHKapp() {
        if (tncObjectList.mainAppPath.androidPath == null || tncObjectList.mainAppPath.androidPath.equals(""))
            return;
        String url = "https://play.google.com/store/apps/details?id=" + tncObjectList.mainAppPath.androidPath;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Deletes the old branch DB before downloading, so a failed download leaves no file and
     * isBranchDBExist reports false. The whole body is buffered in memory before being written.
     * Message 0 means a plain download and 1 one after which the branch locator opens. On
     * IOException no message is sent.
     */
    public void downloadBranchDB(String download_url, boolean openLocatorWhenDone, Handler handler) {
        try {
            File dbPath = new File(DB_BRANCH_PATH);
            File dbFile = new File(DB_BRANCH_PATH + "/" + DB_BRANCH_NAME);
            // mkdirs creates any missing parent directories on the first download.
            if (!dbPath.exists()) {
                dbPath.mkdirs();
            }


            if (dbPath.exists()) {
                dbFile.delete();
            }
            URL my_url = new URL(download_url);
            // Same path as before the delete. The FileOutputStream below creates the file again.
            dbFile = new File(dbPath, DB_BRANCH_NAME);
            long startTime = System.currentTimeMillis();
            Logger.logDebug("DownloadManager", "download url:" + my_url);
            Logger.logDebug("DownloadManager", "download file name:" + DB_BRANCH_NAME);
            URLConnection urlConn = my_url.openConnection();
            // The test-environment preparation is applied to the connection before the timeouts
            // are set and before it connects.
            if (CoreData.isUAT)
                Financial.prepareUatRequest(urlConn);

            // 15 s each for connecting and for waiting on data. A timeout surfaces as an
            // IOException, so the handler gets no message. Network access blocks, and Android
            // rejects it on the main thread, so this method has to be called from a worker thread.
            urlConn.setReadTimeout(15 * 1000);
            urlConn.setConnectTimeout(15 * 1000);

            InputStream in = urlConn.getInputStream();
            BufferedInputStream bufferinstream = new BufferedInputStream(in);
            // Starts at 5000 bytes and grows as bytes are appended one at a time. The file is
            // written only after the whole body has arrived.
            ByteArrayBuffer byteArray = new ByteArrayBuffer(5000);
            int current;
            while ((current = bufferinstream.read()) != -1) {
                byteArray.append((byte) current);
            }

            FileOutputStream fileoutput = new FileOutputStream(dbFile);
            fileoutput.write(byteArray.toByteArray());
            fileoutput.flush();
            fileoutput.close();
            Logger.logDebug("DownloadManager", "download ready in"
                    + ((System.currentTimeMillis() - startTime) / 1000)
                    + "sec");

            // The caller's handler, not the field named handler, receives 0 or 1.
            if (openLocatorWhenDone == false) {
                handler.sendEmptyMessage(0);
            } else {
                handler.sendEmptyMessage(1);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Buckets the display width in pixels: 480 to 719 gives 1, 720 to 1079 gives 2, and anything
     * else gives 3, so both 1080 and a narrow 360 give 3. The width follows the current
     * orientation.
     */
    public int detectScreenSize() {
        int screenSize;
        WindowManager wm = (WindowManager) _self.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = getDisplaySize(display);
        int width = size.x;
        int height = size.y;

        if (width >= 480 && width < 720) {
            screenSize = 1;
        } else if (width >= 720 && width < 1080) {
            screenSize = 2;
        } else {
            screenSize = 3;
        }
        return screenSize;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super runs first, then _self is set before any later step uses it as a Context.
        super.onCreate(savedInstanceState);
        _self = this;

        MyAlertDialog = new AlertDialog.Builder(this);
        alErrorDialog = MyAlertDialog.create();

        // Snapshot of the language at creation. onResume compares it with the current setting to
        // detect a change made on another screen.
        lang = LanguageManager.getLanguage(_self);
        DB_BRANCH_PATH = FileUtil.getDBPath(_self);

        mortgageRecordObject = new MortgageRecordObject();
        lMgr = new LanguageManager(_self);
        // The hit-rate singleton loads from local storage only while its map is still null, so it
        // loads once and later screens reuse it.
        if (HitRateManager.getInstance().mHitRateMap == null) {
            HitRateManager.getInstance().getHitRateDataFromLocal(_self);
        }
        // Runtime subclass name, such as "ValuationActivity", so log tags and name checks refer to
        // the actual screen.
        this.TAG = this.getClass().getSimpleName();

        pd = new ProgressDialog(_self,R.style.Theme_Dialog);
        pd.setMessage(getString(R.string.general_loading));
        // Three screens make the loading dialog non-cancelable. The checks use startsWith, so any
        // class name beginning with one of these names counts too.
        if(_self.getClass().getSimpleName().startsWith("AddPropertyNoteActivity")||_self.getClass().getSimpleName().startsWith("EditPropertyNoteActivity")||_self.getClass().getSimpleName().startsWith("ValuationActivity")) {
            pd.setCancelable(false);
        }else{
            pd.setCancelable(true);
        }

        // getResources here goes through the override above, so the first screen created may
        // trigger the font-scale clamp.
        ACCOUNT_NAME=getResources().getString(R.string.calendar_title);
        noConnectionAlt= new AlertDialog.Builder(_self).create();
        isCalSync = getCalSync();
        // 1 when the launching intent carries no tab number.
        tabSelected = getIntent().getIntExtra(TABSELE, 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // restart the screen when the language was changed elsewhere
        if (!lang.equals(LanguageManager.getLanguage(_self))) {
            intent = new Intent(_self, _self.getClass());
            _self.startActivity(intent);
            _self.finish();
        }

        // The tab bar is wired only when the layout contains it. Screens without it skip this
        // whole block.
        if (findViewById(R.id.topmenuBar) != null) {
            horizontalScrollView1 = (HorizontalScrollView) findViewById(R.id.horizontalScrollView1);
            btnTab1 = (TextView) findViewById(R.id.btnTab1);
            btnTab2 = (TextView) findViewById(R.id.btnTab2);
            btnTab3 = (TextView) findViewById(R.id.btnTab3);
            btnTab4 = (TextView) findViewById(R.id.btnTab4);
            btnTab5 = (TextView) findViewById(R.id.btnTab5);
            btnTab6 = (TextView) findViewById(R.id.btnTab6);
            btnTab7 = (TextView) findViewById(R.id.btnTab7);
            btnTab8 = (TextView) findViewById(R.id.btnTab8);

            // highlight the tab of the current section
            TextView[] tabs = {btnTab1, btnTab2, btnTab3, btnTab4, btnTab5, btnTab6, btnTab7, btnTab8};
            // 0-based position shared through CoreData. 0 to 7 highlights btnTab1 to btnTab8; any
            // other value leaves the backgrounds as the layout set them.
            int position = CoreData.mainpagetabinPosition;
            if (position >= 0 && position < tabs.length) {
                for (int i = 0; i < tabs.length; i++) {
                    tabs[i].setBackgroundResource(i == position ? R.drawable.watchlist_button_down : R.drawable.watchlist_button_up);
                }
            }
            initScrollbar();

            btnTab1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tab follows the same pattern: store its 0-based position and the
                    // current scroll offset, stay put when the screen already is that tab (by
                    // class-name prefix), otherwise start the target with CLEAR_TOP and finish
                    // this screen. The intent field is reused, so earlier extras stay on it and
                    // TABSELE is overwritten each time.
                    currentSection = 1;
                    CoreData.mainpagetabinPosition = 0;
                    CoreData.scrollbarPosition = horizontalScrollView1.getScrollX();
                    if (!_self.getClass().getSimpleName().startsWith("PropertyNoteActivity")) {
                        intent.setClass(_self, PropertyNoteActivity.class);
                        intent.putExtra(TABSELE, 1);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        _self.finish();
                    }
                }
            });
            btnTab2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentSection = 1;
                    CoreData.mainpagetabinPosition = 1;
                    CoreData.scrollbarPosition = horizontalScrollView1.getScrollX();
                    if (!_self.getClass().getSimpleName().startsWith("ValuationActivity")) {
                        intent.setClass(_self, ValuationActivity.class);
                        intent.putExtra(TABSELE, 2);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        _self.finish();
                    }
                }
            });
            btnTab3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentSection = 1;
                    CoreData.mainpagetabinPosition = 2;
                    CoreData.scrollbarPosition = horizontalScrollView1.getScrollX();
                    if (!_self.getClass().getSimpleName().startsWith("CalculatorActivity")) {
                        intent.setClass(_self, CalculatorActivity.class);
                        intent.putExtra(TABSELE, 3);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        _self.finish();
                    }
                }
            });
            btnTab4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentSection = 1;
                    CoreData.mainpagetabinPosition = 3;
                    CoreData.scrollbarPosition = horizontalScrollView1.getScrollX();
                    // Tab 4 chooses between two apply screens by the bank id. The early returns
                    // happen after the position and scroll are stored.
                    if (Constants.BANK_ID_BOC.equals(CoreData.BANK_ID)) {
                        if (_self.getClass().getSimpleName().startsWith("ApplyNowBOCActivity")) {
                            return;
                        }
                        intent.setClass(_self, ApplyNowBOCActivity.class);
                    } else {
                        if (_self.getClass().getSimpleName().startsWith("ApplyNowActivity")) {
                            return;
                        }
                        intent.setClass(_self, ApplyNowActivity.class);
                    }
                    intent.putExtra(TABSELE, 4);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    _self.finish();
                }
            });
            btnTab5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentSection = 1;
                    CoreData.mainpagetabinPosition = 4;
                    CoreData.scrollbarPosition = horizontalScrollView1.getScrollX();
                    if (!_self.getClass().getSimpleName().startsWith("MortgagePlanInfoActivity")) {
                        intent.setClass(_self, MortgagePlanInfoActivity.class);
                        intent.putExtra(TABSELE, 5);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        _self.finish();
                    }
                }
            });
            btnTab6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentSection = 1;
                    CoreData.mainpagetabinPosition = 5;
                    CoreData.scrollbarPosition = horizontalScrollView1.getScrollX();
                    if (!_self.getClass().getSimpleName().startsWith("ConsultationActivity")) {
                        intent.setClass(_self, ConsultationActivity.class);
                        intent.putExtra(TABSELE, 6);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        _self.finish();
                    }
                }
            });
            btnTab7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentSection = 1;
                    CoreData.mainpagetabinPosition = 6;
                    CoreData.scrollbarPosition = horizontalScrollView1.getScrollX();
                    if (!_self.getClass().getSimpleName().startsWith("CalendarActivity")) {
                        intent.setClass(_self, CalendarActivity.class);
                        intent.putExtra(TABSELE, 7);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        _self.finish();
                    }
                }
            });
            btnTab8.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentSection = 1;
                    CoreData.mainpagetabinPosition = 7;
                    CoreData.scrollbarPosition = horizontalScrollView1.getScrollX();
                    if (!_self.getClass().getSimpleName().startsWith("PropertyNewsActivity")) {
                        intent.setClass(_self, PropertyNewsActivity.class);
                        intent.putExtra(TABSELE, 8);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        _self.finish();
                    }
                }
            });
        }

        if (findViewById(R.id.toptitleBar) != null) {
            RelativeLayout topTitleBar = (RelativeLayout) findViewById(R.id.toptitleBar);
            btnBack = (ImageView) findViewById(R.id.btnBack);
            TextView txtAppTitle = (TextView) findViewById(R.id.txtAppTitle);
            ImageView btnSettings = (ImageView) findViewById(R.id.btnSettings);
            txtAppTitle.setText(LanguageManager.getTextWithLocale(this, R.string.app_title));
            topTitleBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.main_topbar));

            // Three layouts: screens with a tab bar show both buttons; the home screen swaps the
            // back icon for a home icon and shows settings; every other screen hides settings and
            // shows back.
            if (findViewById(R.id.topmenuBar) != null) {
                btnSettings.setVisibility(View.VISIBLE);
                btnBack.setVisibility(View.VISIBLE);
            } else if (_self.getClass().getSimpleName().startsWith("MainActivity")) {
                btnBack.setBackgroundResource(R.drawable.home_icon);
                btnSettings.setVisibility(View.VISIBLE);
            } else {
                btnSettings.setVisibility(View.GONE);
                btnBack.setVisibility(View.VISIBLE);
            }

            // ValuationActivity gets no back listener from this method.
            if (!_self.getClass().getSimpleName().startsWith("ValuationActivity")) {
                btnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On the home screen the button is a shortcut for opening the other app,
                        // and it does nothing until tncObjectList has been loaded.
                        if (_self.getClass().getSimpleName().startsWith("MainActivity")) {
                            if (tncObjectList == null) {
                                return;
                            }
                            // on the home screen the button offers to open the main banking app
                            String message = getString(R.string.open_message);
                            String okText = getString(R.string.open_ok);
                            String cancelText = getString(R.string.open_cancel);
                            CommonDialog.showConfirmDialog(_self, message, okText, cancelText, new CommonDialog.OnDialogAction() {
                                @Override
                                public void onAction() {
                                    openApp();
                                }
                            }, null).show();
                        } else {
                            // On the news screen, while LayoutBtn is visible, back acts as a click
                            // on txt_header1 instead of closing the screen.
                            if (_self.getClass().getSimpleName().startsWith("PropertyNewsActivity")) {
                                if (findViewById(R.id.LayoutBtn).getVisibility() == View.VISIBLE) {
                                    findViewById(R.id.txt_header1).callOnClick();
                                    return;
                                }
                            } else if (CoreData.ComeFromReceivedPush) {
                                CoreData.ComeFromReceivedPush = false;
                                Intent mainIntent = new Intent();
                                mainIntent.setClass(_self, MainActivity.class);
                                startActivity(mainIntent);
                                return;
                            }
                            _self.finish();
                        }
                    }
                });
            }

            btnSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Calendar screens start settings for a result with request code 5, so they
                    // get onActivityResult when settings closes. Other screens start it plainly.
                    intent.setClass(_self, SettingsActivity.class);
                    if (!(_self instanceof CalendarActivity) && !(_self instanceof CalendarEventActivity)
                            && !(_self instanceof CalendarEventDetailActivity)) {
                        startActivity(intent);
                    } else {
                        Logger.logInfo("from CalendarActivity", "CalendarActivity");
                        startActivityForResult(intent, 5);
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Both databases are closed and pd dismissed before super. A dialog still showing when its
        // activity is destroyed leaks its window.
        closeDB();
        pd.dismiss();
        super.onDestroy();
    }

    /**
     * Checks only that the file exists, not what it contains.
     */
    public boolean isBranchDBExist() {
        File file = new File(DB_BRANCH_PATH + "/" + DB_BRANCH_NAME);
        if (!file.exists()) {
            return false;
        }
        return true;
    }

    /**
     * The handles are closed but kept. preInternalSQL and preExtenalSQL test isOpen, so a later
     * call opens them again.
     */
    public void closeDB() {
        if (SqlDb != null)
            SqlDb.close();
        if (SqlDbBranch != null)
            SqlDbBranch.close();
    }

    /**
     * Opens SqlDb when it is missing or closed, and otherwise reuses it. A failure is only printed
     * and leaves SqlDb as it was, so callers' own catch blocks handle the failed query that
     * follows.
     */
    public void preInternalSQL() {
        try {
            if (SqlDb == null || !SqlDb.isOpen()) {
                SqlDb = new MortgageDatabaseHelper(this, DB_TABLE).getWritableDatabase();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * openOrCreateDatabase creates an empty database file when none exists at the path, after
     * which isBranchDBExist returns true. Failures are printed and leave SqlDbBranch as it was.
     */
    public void preExtenalSQL() {
        try {
            if (SqlDbBranch == null || !SqlDbBranch.isOpen()) {
                SqlDbBranch = SQLiteDatabase.openOrCreateDatabase(new File(DB_BRANCH_PATH + "/" + DB_BRANCH_NAME), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after 50 ms so the tab row has been laid out and measured. The offset is a fifth of the
     * row width times the tab position: a 2003 px row at position 3 gives 2003 / 5 = 400 by
     * integer division, so 1200. The offset is also stored in CoreData for the next screen.
     */
    protected void initScrollbar() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (CoreData.mainpagetabinPosition == 0 && CoreData.mainpagetabinPosition == 1) {
                    horizontalScrollView1.scrollTo(CoreData.scrollbarPosition, 0);
                } else {
                    if (horizontalScrollView1 != null) {
                        CoreData.scrollbarPosition = (horizontalScrollView1.getChildAt(0).getMeasuredWidth() / 5) * CoreData.mainpagetabinPosition;
                        horizontalScrollView1.scrollTo(CoreData.scrollbarPosition, 0);
                    }
                }
            }
        }, 50);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // PermissionHelper sorts the results and calls back onPermissionsGranted or
        // onPermissionsDenied on this activity before the framework's own handling runs.
        PermissionHelper.handlePermissionResult(requestCode, permissions, grantResults, this);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionsGranted(final int requestCode, final List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(final int requestCode, final List<String> perms) {
        // Records a denial for each refused permission, one call per permission.
        for (final String perm : perms) {
            PermissionHelper.updateDenialRecord(this, perm);
        }
    }

    /**
     * Reads the "CalSyncisOn" key from the "user_setting" preferences, and true when it was never
     * saved.
     */
    public boolean getCalSync(){
        SharedPreferences sp = _self.getSharedPreferences("user_setting", MODE_PRIVATE);
        return   sp.getBoolean("CalSyncisOn", true);
    }

    public void postRegPush() {
        // When offline, a static flag keeps a second copy of the error dialog from opening while
        // it is set. This class only sets the flag, and the method returns without sending.
        if (!isInternetConnection()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(_self);
            builder.setMessage(R.string.error_msg6);
            builder.setNegativeButton(R.string.normal_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (pd.isShowing()) {
                        pd.cancel();
                    }
                    dialog.cancel();
                }
            });
            builder.setCancelable(false);
            if (CoreData.isNoNetworkDialogShow == false) {
                CoreData.isNoNetworkDialogShow = true;
                // The message view exists only after show, so it is centred afterwards.
                AlertDialog d = builder.show();
                ((TextView) d.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
            }
            return;
        }

        // Registers the device for push on a worker thread with both tokens, the app version
        // string and the snapshot language. Only an "ok" status is recognised; failures and
        // timeouts produce no message.
        new Thread(new Runnable() {
            public void run() {
                String registrationId = CoreData.getRegistrationId(_self);
                String fcmToken = CoreData.getFcmToken(_self);

                Map<String, String> map = new HashMap<String, String>();
                map.put("token", registrationId);
                map.put("fcmToken", fcmToken);
                map.put("tokenType", "fcm");

                map.put("device", "android");
                map.put("version", getResources().getString(R.string.app_version));
                map.put("language", lang);

                JSONObject jo = JsonFetcher.postJson(CoreData.HTTPAPI_PUSH, map);
                if (CoreData.isTimeout == false && jo != null) {
                    try {
                        if (jo.getString("status").equals("ok")) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        }).start();
    }


    /**
     * Current time in epoch milliseconds, boxed as a Long.
     */
    public Long getCurrentDate() {
        return Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Can be called from a worker thread: runOnUiThread queues the dialog for the UI thread, or
     * runs it at once when already there. The single button only closes the dialog.
     */
    public void showDialog(final String msg) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(_self).setMessage(msg)
                        .setPositiveButton(_self.getString(R.string.mortgage_cal_warn0), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            }
        });
    }

    /**
     * Sorts ascending by string comparison and then left-pads entries to three characters. For example, "7" becomes "007" and "12" becomes "012". Strings sort by
     * character, so "10" comes before "9". The input list is cleared and refilled and is also
     * returned.
     */
    public ArrayList<String> sortFloorCodes(ArrayList<String> sort_arr) {
        List<String> newArr = copyList(sort_arr);

        Collections.sort(newArr, new Comparator<String>() {
            public int compare(final String object1, final String object2) {
                return object1.compareTo(object2);
            }
        });

        // pad the values back to three digits
        sort_arr.clear();
        for (int i = 0; i < newArr.size(); i++) {
            if (String.valueOf(newArr.get(i)).length() == 1) {
                sort_arr.add("00" + newArr.get(i));
            } else if (String.valueOf(newArr.get(i)).length() == 2) {
                sort_arr.add("0" + newArr.get(i));
            } else {
                // Entries of three or more characters are kept unchanged, so "1234" stays "1234".
                sort_arr.add("" + newArr.get(i));
            }
        }

        return sort_arr;
    }

    /**
     * False when there is no active network or it is not connected; true otherwise.
     */
    public boolean isInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo == null || !netInfo.isConnected()) return false;
        if (!netInfo.isConnected()) return false;
        return true;
    }

    /**
     * commit writes synchronously, so the text is stored before this returns. getTNCFromLocal
     * returns "" when nothing has been saved.
     */
    public void saveTNCLocal(String tnc) {
        SharedPreferences tncPref = getSharedPreferences("tnc_json", MODE_PRIVATE);
        tncPref.edit().putString("tnc_json", tnc).commit();
    }

    public String getTNCFromLocal() {
        SharedPreferences tncPref = getSharedPreferences("tnc_json", MODE_PRIVATE);
        return tncPref.getString("tnc_json", "");
    }

    /**
     * Strips leading-zero runs from each entry. For example, "007" becomes "7" and "0012" becomes
     * "12". replace removes every "000" or "00" occurrence, not just a leading one, so "1000"
     * cannot appear here, but "0100" becomes "1" under the two-zero branch. Entries with no
     * leading zero are kept as they are.
     */
    public ArrayList<String> replaceArrZeroString(final ArrayList<String> list) {
        ArrayList<String> arrayList = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).startsWith("000")) {
                arrayList.add(list.get(i).replace("000", ""));
            } else if (list.get(i).startsWith("00")) {
                arrayList.add(list.get(i).replace("00", ""));
            } else if (list.get(i).startsWith("0")) {
                arrayList.add(list.get(i).replaceFirst("0", ""));
            } else {
                arrayList.add(list.get(i));
            }
        }
        return arrayList;
    }

    /**
     * Checks "000", then "00", then a single zero anywhere in the string, not only at the start.
     * "007" becomes "7" through the first branch and "012" becomes "12" through replaceFirst. A
     * string with no zero comes back as it was.
     */
    public String replaceZeroString(final String s) {
        String str = "";
        if (s.contains("000")) {
            str = s.replace("000", "");
        } else if (s.contains("00")) {
            str = s.replace("00", "");
        } else {
            str = s.replaceFirst("0", "");
        }
        return str;
    }

    /**
     * Builds the overlay only when none exists, so a second call while it is shown does nothing.
     * It is sized to the status bar height and full width, with clipping off. The parent view
     * serves only as the window anchor for showAtLocation at 0, 0.
     */
    public void showOverLayOnStatusBar() {
        if (popupWindowStatusbar == null) {
            popupWindowStatusbar = new PopupWindow();
            View view = View.inflate(this, R.layout.layout_pop_overlay, null);
            ViewGroup viewGroup = findViewById(android.R.id.content);
            View parentView = viewGroup.getChildAt(0);
            popupWindowStatusbar.setClippingEnabled(false);
            popupWindowStatusbar.setContentView(view);
            popupWindowStatusbar.setHeight(getStatusBarHeight());
            popupWindowStatusbar.setWidth(WindowManager.LayoutParams.MATCH_PARENT);

            // allow the popup to be laid out over the status bar
            try {
                // Sets PopupWindow's internal mLayoutInScreen field by reflection. If the field is
                // missing or not accessible, the exception is ignored and the popup is shown
                // without it.
                Field field = PopupWindow.class.getDeclaredField("mLayoutInScreen");
                field.setAccessible(true);
                field.set(popupWindowStatusbar, true);
            } catch (NoSuchFieldException e) {

            } catch (IllegalAccessException e) {

            }
            popupWindowStatusbar.showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0);
        }

    }

    /**
     * Clearing the field lets the next showOverLayOnStatusBar build a new popup.
     */
    public void closeOverLayOnStatusBar() {
        if (popupWindowStatusbar != null) {
            popupWindowStatusbar.dismiss();
            popupWindowStatusbar = null;
        }
    }

    /**
     * Looks up the framework's status_bar_height dimension. 0 when the resource is not found.
     */
    public int getStatusBarHeight() {
        int statusBarHeight = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        Logger.logDebug("status:", "" + statusBarHeight);
        return statusBarHeight;
    }

    @Override
    public void onPointerCaptureChanged(final boolean hasCapture) {

    }

    public byte[] BitmapToByteArray(Bitmap bitmap) {

        // Bitmap to byte array
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        // PNG is lossless, so the quality value 80 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, stream);
        return stream.toByteArray();
    }

    /**
     * Returns null when the media directory is missing and cannot be created. The file name comes
     * from FileUtil.createImageFileName, and only the name is built here; no file is created.
     */
    private File getOutputMediaFile() {
        File mediaStorageDir = new File(FileUtil.getMediaPath(_self));

        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                return null;
            }
        }

        // Create a media file name
        String fileName = FileUtil.createImageFileName(_self);

        return new File(mediaStorageDir.getPath() + File.separator + fileName);
    }

    protected Uri getOutputMediaFileUri() {
        if (Build.VERSION.SDK_INT >= 24) {
            return FileProvider.getUriForFile(this, getApplicationInfo().packageName + ".provider.fileProvider", getOutputMediaFile());
        } else {
            return Uri.fromFile(getOutputMediaFile());
        }
    }

    protected Uri getFileUri(File file){
        if (Build.VERSION.SDK_INT >= 24) {
            return FileProvider.getUriForFile(this, getApplicationInfo().packageName + ".provider.fileProvider", file);
        } else {
            return Uri.fromFile(file);
        }
    }

    /**
     * Returns the district list for one region in the alternating id and name layout from
     * addDistrictList, or an empty list on error. This call also clears MortgageRecordObjectList.
     */
    public ArrayList<String> getDistrict(int region_id) {
        ArrayList<String> district_arr = new ArrayList<String>();
        preExtenalSQL();
        try {
            clearMortgageRecordList();
            Cursor cursor = SqlDbBranch.rawQuery("select * from District Where region_id = ?", new String[]{String.valueOf(region_id)});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    addDistrictList(cursor, district_arr);
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return district_arr;
    }

    /**
     * Returns localized region names in table order as an array, or an empty array on error. This
     * call also clears MortgageRecordObjectList.
     */
    public String[] getRegion() {
        ArrayList<String> region_arr = new ArrayList<String>();
        preExtenalSQL();
        try {
            clearMortgageRecordList();
            Cursor cursor = SqlDbBranch.rawQuery("select * from Region", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    addRegionList(cursor, region_arr);
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        String[] region_str_arr = new String[region_arr.size()];
        region_str_arr = region_arr.toArray(region_str_arr);
        return region_str_arr;
    }

    public ArrayList<BranchObject> getBranch(String strdistrictid) {
        preExtenalSQL();
        try {
            clearBranchList();
            Cursor cursor;
            // With no district, every branch that has a BranchFeature row is returned, ordered by
            // district_id. With a district, only that district's branches are returned, ordered by
            // display_order.
            if (strdistrictid == null) {
                cursor = SqlDbBranch.rawQuery("select * from Branch where id in (select distinct branch_id from BranchFeature) order by district_id", null);
            } else {
                cursor = SqlDbBranch.rawQuery("select * from Branch where id in (select distinct branch_id from BranchFeature) and district_id = ? order by display_order", new String[]{strdistrictid});
            }
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // The first row is checked before the while loop because moveToFirst already
                // stands on it. Only rows whose isbranch is "T" are kept, and a null isbranch
                // throws into the catch, leaving the rows added so far.
                if (cursor.getString(cursor.getColumnIndex("isbranch")).equals("T")) {
                    addBranchList(cursor);
                }
                while (cursor.moveToNext()) {
                    if (cursor.getString(cursor.getColumnIndex("isbranch")).equals("T")) {
                        addBranchList(cursor);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return branchObjectList;
    }

    public void clearMortgageRecordList() {
        MortgageRecordObjectList.clear();
    }

    public void clearBranchList() {
        branchObjectList.clear();
    }

    /**
     * Blocks, so it has to run on a worker thread. The URL is fetched twice: JsonFetcher supplies
     * the JSON, and a plain GET supplies the HTTP status. Only 200 or 201 pass the first check.
     * Every failure shows the error dialog through mHandler, and the method returns false.
     */
    public boolean isAPIStatusOK(String url){
        JSONObject jo = JsonFetcher.fetchJson(url);
        mHandler.post(new Runnable() {
            @Override
            public void run() {

            }
        });
        HttpResponse response;
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(url);
        if (CoreData.isUAT) {
            Financial.prepareUatRequest(httpget);
        }

        try{
            if (isInternetConnection()) {
                response = httpclient.execute(httpget);
                if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 201) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(getResources().getString(R.string.error_msg3));
                        }
                    });
                } else {
                    // The JSON checked here comes from the earlier JsonFetcher call, not from this
                    // response. A null jo takes the error branch, a missing key ends up in the
                    // catch blocks, and the method then returns false.
                    if (jo != null && jo.getJSONObject("status").getString("status").equals("success") && (jo.getJSONObject("status").getString("code").equals("1"))) {
                        if (jo.getJSONArray("datas").length() > 0 || !jo.isNull("datas")) {
                            return true;
                        } else {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showErrorDialog(getResources().getString(R.string.error_msg3));
                                }
                            });
                        }
                    } else {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showErrorDialog(getResources().getString(R.string.error_msg3));
                            }
                        });
                    }
                }
            } else {
                // When offline, pd is dismissed and the error is shown on the UI thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pd.isShowing()) {
                            pd.dismiss();
                        }
                        showErrorDialog(getResources().getString(R.string.error_msg3));
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Loads a link followed inside a terms page: a domain already checked loads at once, any other
     * only once its pinning check passes while this screen is still started.
     */
    protected void followPinnedLink(final WebView view, final String url) {
        // CoreData.urllist caches domains that have already passed. On a new pass the page body
        // held in CoreData.url_result is loaded with the URL as base, so relative links resolve. A
        // failed check or a timeout loads nothing.
        if (CoreData.urllist.contains(CoreData.GeturlDomain(url))) {
            view.loadUrl(url);
            return;
        }
        CoreData.getIsCertPinning(url, new CoreData.certCheckingResultCallback() {
            @Override
            public void sendResult(boolean isPinningSuccess) {
                if (isPinningSuccess && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    CoreData.urllist.add(CoreData.GeturlDomain(url));
                    view.loadDataWithBaseURL(url, CoreData.url_result, "text/html", "utf-8", null);
                }
            }

            @Override
            public void sendTimeOutResult(boolean isTimeout) {
            }
        });
    }

    /**
     * Has to run on the UI thread; worker threads reach it through mHandler. The message and
     * button are replaced each time, and show is skipped when the dialog is already open, so a
     * second error just changes the text.
     */
    public void showErrorDialog(String msg) {
        if (pd.isShowing()) {
            pd.dismiss();
        }
        alErrorDialog.setMessage(msg);
        alErrorDialog.setButton(getResources().getString(R.string.normal_yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        if (!alErrorDialog.isShowing())
            alErrorDialog.show();
    }

    private void openApp() {
        // A stored callback URL is tried first. Without one, a URL is built from the package name
        // in callBRILALIX.
        if (CoreData.callback_url != null) {
            Intent appIntent = new Intent();
            appIntent.setData(Uri.parse(CoreData.callback_url));
            if (getPackageManager().queryIntentActivities(appIntent, 0).size() > 0) {
                startActivity(appIntent);
            } else {
                downloadBOCHKapp();
            }
        } else {
            callBRILALIX();
        }
    }

    void callBRILALIX() {
        Logger.logInfo("mainAppPath", tncObjectList.mainAppPath.androidPath);
        // callBRILALIX and downloadBOCHKapp both need tncObjectList loaded. The back button on the
        // home screen returns early while it is null, so this path is not reached without it.
        if (tncObjectList.mainAppPath.androidPath == null || tncObjectList.mainAppPath.androidPath.equals("")) return;
        String packageName = getApplicationContext().getPackageName();
        String appName = "";
        String appURL = "";
        String source = "";

        // The package name picks the scheme and source from three known markers. If none matches,
        // both stay empty and the URL becomes
        // "://callback/launch?source=&callback_url=://callback/launch".
        if(packageName.contains("brilalix")){
            appName = "brilalix";
            source = "bochkmortgage";
        }else if(packageName.contains("ncbhk")){
            appName = "ncb";
            source = "ncbhkmortgage";
        }else if(packageName.contains("cybhk")){
            appName = "cyb";
            source = "cybhkmortgage";
        }

        appURL = appName + "://callback/launch?source=" + source + "&callback_url=" + source + "://callback/launch";
        Logger.logInfo("appURL",appURL);

        Intent appIntent = new Intent();
        appIntent.setData(UrlParamParser.toCallbackUri(Uri.parse(appURL)));
        // Checking for a handling activity first avoids ActivityNotFoundException when no app
        // claims the scheme; the store page is opened instead.
        if (getPackageManager().queryIntentActivities(appIntent, 0).size() > 0) {
            startActivity(appIntent);
        } else {
            downloadBOCHKapp();
        }
    }

    /**
     * Non-cancelable update prompt. In forced mode there is no negative button, and the positive
     * button opens the market link, then closes every activity in the task through finishAffinity.
     * Otherwise both buttons just dismiss. forceUpdateData has to be set before the positive
     * button is pressed.
     */
    public void updateDialog(final boolean isForce) {
        AlertDialog.Builder mySendMessage = new AlertDialog.Builder(this);
        TextView Dialogtitle = new TextView(this);
        Dialogtitle.setText(getAlertMsgDialog(isForce,R.string.force_update_force_msg,R.string.force_update_msg));
        Dialogtitle.setGravity(Gravity.CENTER);
        Dialogtitle.setTextColor(Color.BLACK);
        Dialogtitle.setTextSize(16);
        Dialogtitle.setPadding(0, 20, 0, 0);
        mySendMessage.setView(Dialogtitle);
        mySendMessage.setCancelable(false);
        Logger.logInfo("isForce",isForce+"");

        mySendMessage.setPositiveButton(getAlertMsgDialog(isForce,R.string.normal_yes,R.string.apply_now_aip_general_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (!forceUpdateData.url.equals("")) {
                    String myGoogleUrl = "market://details?id=" + forceUpdateData.url;
                    Intent myGoogleIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(myGoogleUrl));
                    startActivity(myGoogleIntent);
                }
                if (!isForce) {
                    dialog.dismiss();
                } else {
                    finishAffinity();
                }

            }
        });
        if (!isForce) {
            mySendMessage.setNegativeButton(getAlertMsgDialog(isForce,R.string.normal_no,R.string.apply_now_aip_general_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (!isForce) {
                        dialog.dismiss();
                    } else {
                        _self.finish();
                    }
                }
            });
        }
        mySendMessage.create().show();
    }

    /**
     * Returns the first resource's text in forced mode and the second's otherwise.
     */
    public String getAlertMsgDialog(boolean isForce,int ForceMsg,int NotForceMsg){
        String msg;
        if(isForce){
            msg=getResources().getString(ForceMsg);
        }else{
            msg=getResources().getString(NotForceMsg);
        }
        return msg;
    }

    /**
     * Sends the valuation alert range for a unit on a worker thread. The result arrives as message
     * 3 on handler2 for success, or as 2 or 1 on this class's handler for a failure. handler2 must
     * not be null.
     */
    public void postPushAlertOnOff(final Context context, final String unitId, final String Max, final String Min, final boolean isAlertChecking, final boolean isEdit, final String id, final Handler handler2) {
        isUnitIdReturned = false;

        if (!isInternetConnection()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(_self);
            builder.setMessage(R.string.error_msg6);
            builder.setNegativeButton(R.string.normal_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (pd.isShowing()) {
                        pd.cancel();
                    }
                    dialog.cancel();
                }
            });
            builder.setCancelable(false);
            if (CoreData.isNoNetworkDialogShow == false) {
                CoreData.isNoNetworkDialogShow = true;
                AlertDialog d = builder.show();
                ((TextView) d.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
            }
            return;
        }

        // Shown on the calling thread, before the worker starts. The worker's callback dismisses
        // it whatever the outcome.
        if (pd != null) {
            pd.show();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {

                Map<String, String> map = new HashMap<String, String>();
                map.put("token", CoreData.getRegistrationId(_self));
                map.put("fcmToken", CoreData.getFcmToken(_self));
                map.put("unitId", unitId);

                // "--" means no limit was set
                String tempMax = Max;
                String tempMin = Min;
                // "--" stands for no limit and becomes the int maximum or minimum. Other values
                // lose their commas: "1,500,000" is sent as "1500000".
                if (tempMax.equals("--")) {
                    tempMax = "2147483647";
                } else {
                    tempMax = tempMax.replace(",", "");
                }
                if (tempMin.equals("--")) {
                    tempMin = "-2147483648";
                } else {
                    tempMin = tempMin.replace(",", "");
                }

                map.put("maxValue", tempMax);
                map.put("minValue", tempMin);

                // Edits also send the existing record id. New alerts omit it.
                if (isEdit == true) {
                    map.put("id", String.valueOf(id));
                }
                Logger.logInfo("postPushAlertOnOff map", map.toString());

                JSONObject jo = JsonFetcher.postJson(CoreData.HTTPDOMAIN_PUSH_ALERT_CHECKING_ON_OFF, map);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pd != null) {
                            if (pd.isShowing()) {
                                pd.dismiss();
                            }
                        }
                    }
                });

                if (jo != null) {
                    try {
                        // On success UnitIdforAlertPush takes the first element of "datas", and
                        // handler2 gets 3. A non-success status or unreadable JSON sends 2, the
                        // connection-error dialog, to this class's handler.
                        if (jo.getJSONObject("status").getString("status").equals("success")) {
                            if (jo.getJSONArray("datas").length() > 0) {
                                for (int i = 0; i < jo.getJSONArray("datas").length(); i++) {
                                    UnitIdforAlertPush = jo.getJSONArray("datas").getString(0);
                                }
                            }
                            isUnitIdReturned=true;
                            handler2.sendEmptyMessage(3);

                        } else {
                            isUnitIdReturned=true;
                            handler.sendEmptyMessage(2);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        isUnitIdReturned=true;
                        handler.sendEmptyMessage(2);
                    }
                } else {
                    // With no JSON at all, a timeout sends 2 (connection error) and any other
                    // failure sends 1 (pinning reminder). isUnitIdReturned stays false in this
                    // case.
                    if (CoreData.isTimeout != false) {
                        handler.sendEmptyMessage(2);
                    } else {
                        handler.sendEmptyMessage(1);
                    }
                }
            }
        }).start();
    }

    public void deletePushAlert( Context context,final String unitId){
        // Offline handling matches postRegPush: at most one error dialog while the static flag is
        // set, and nothing is sent.
        if (!isInternetConnection()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(_self);
            builder.setMessage(R.string.error_msg6);
            builder.setNegativeButton(R.string.normal_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (pd.isShowing()) {
                        pd.cancel();
                    }
                    dialog.cancel();
                }
            });
            builder.setCancelable(false);
            if (CoreData.isNoNetworkDialogShow == false) {
                CoreData.isNoNetworkDialogShow = true;
                AlertDialog d = builder.show();
                ((TextView) d.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
            }
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpResponse response;
                HttpClient httpclient = CoreData.MygetSSLHttpClient();
                try {
                    // Parameters are appended with "&", so the push-alert URL must already contain
                    // a query string. Only unitId is percent-encoded.
                    String params_url=CoreData.HTTPDOMAIN_PUSH_ALERT_CHECKING_ON_OFF+"&token="+CoreData.getRegistrationId(_self)+"&fcmToken="+CoreData.getFcmToken(_self)+"&unitId="+ Uri.encode(unitId);
                    HttpDelete request = new HttpDelete(params_url);
                    if (CoreData.isUAT) {
                        Financial.prepareUatRequest(request);
                    }
                    // The DELETE runs on the worker thread. Errors are swallowed or printed, and
                    // no result reaches the UI.
                    response = httpclient.execute(request);
                    HttpEntity entity = response.getEntity();
                    // Reading the body consumes the response content. Its text is not used.
                    EntityUtils.toString(entity, "utf-8");

                } catch (UnknownHostException e) {
                } catch (ConnectTimeoutException e) {
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
