/*
 * Chooses the UI language among English, Simplified Chinese and Traditional Chinese, saves the
 * choice under key "language" in the "user_setting" preferences, and applies it by changing the
 * resource Configuration. Constructing an instance captures that Configuration in a static field
 * and runs initLanguage, so the static getters depend on at least one instance having been built;
 * getLanguage builds one itself when none has. LanguageIndex mirrors the choice: 0 for English, 1
 * for Simplified and 2 for Traditional.
 */
package com.brilalix.mortgage.android.hk.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LanguageManager {

    /**
     * Static and overwritten by every constructor, so all instances and static methods act on the
     * Configuration taken by the most recently constructed manager.
     */
    private static Configuration configuration;
    private Resources resources;
    private Context context;

    public static int LanguageIndex;

    public static final String strEN = "en_US";
    public static final String strZH = "zh_TW";
    public static final String strCN = "zh_CN";

    public static final Locale CHT = Locale.TRADITIONAL_CHINESE;
    public static final Locale CHS = Locale.SIMPLIFIED_CHINESE;
    public static final Locale ENG = Locale.ENGLISH;

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public LanguageManager(Context context) {
        this.context = context;
        this.resources = context.getResources();
        configuration = resources.getConfiguration();
        preferences = context.getSharedPreferences("user_setting", Context.MODE_PRIVATE);
        editor = preferences.edit();
        initLanguage();
    }


    public void initLanguage() {

        String strlanguage = preferences.getString("language", "");

        // With nothing saved, the system locale picks the language and it is applied without being
        // stored, so later constructions keep following the system setting; e.g. "zh_HK" matches
        // neither test and falls to Traditional, while "en_GB" starts with "en" and gives English.
        if (strlanguage.equals("")) {

            String strDefLanguage = Locale.getDefault().toString();

            Locale locale;

            if (strDefLanguage.contains(strCN) || strDefLanguage.contains("zh_SG")) {
                locale = CHS;
                LanguageIndex = 1;
                changeLanguage(locale, false);
            } else if (strDefLanguage.startsWith("en")) {
                locale = ENG;
                LanguageIndex = 0;
                changeLanguage(locale, false);
            } else {
                locale = CHT;
                LanguageIndex = 2;
                changeLanguage(locale, false);
            }

        } else {
            configLanguage();
        }

    }

    public void changeLanguage(Locale locale) {
        changeLanguage(locale, true);
    }

    /**
     * Any locale other than CHS or ENG is treated as Traditional, e.g. Locale.FRENCH gives index 2
     * and code zh_TW; the resources are only updated when the locale actually differs from the
     * current one.
     */
    protected void changeLanguage(Locale locale, boolean isStoreLanguage) {

        String strLangue;

        if (locale.equals(CHS)) {
            LanguageIndex = 1;
            strLangue = strCN;

        } else if (locale.equals(ENG)) {
            LanguageIndex = 0;
            strLangue = strEN;

        } else {
            LanguageIndex = 2;
            strLangue = strZH;
        }

        if (isStoreLanguage) {
            editor.putString("language", strLangue);
            editor.commit();
        }

        if (!configuration.locale.equals(locale)) {
            configuration.locale = locale;
            resources.updateConfiguration(configuration, this.context.getApplicationContext().getResources().getDisplayMetrics());
        }

    }

    public void configLanguage() {

        // An unrecognized saved code maps to Traditional and is then stored back as zh_TW by
        // changeLanguage.
        String strLangue = preferences.getString("language", strEN);

        Locale locale;

        if (strLangue.equals(strCN)) {
            locale = CHS;
        } else if (strLangue.equals(strEN)) {
            locale = ENG;
        } else {
            locale = CHT;
        }

        changeLanguage(locale, true);
    }

    /**
     * Returns "en" for English, unlike getLanguage, which returns "en_US"; needs a prior
     * constructor call, since configuration is otherwise null.
     */
    public static String getCurrentLanguage() {
        if (configuration.locale.equals(CHS)) {
            return "zh_CN";
        } else if (configuration.locale.equals(ENG)) {
            return "en";
        } else {
            return "zh_TW";
        }
    }

    public static String getLanguage(Context c) {
        if (configuration == null)
            new LanguageManager(c);

        if (configuration.locale.equals(CHS)) {
            return "zh_CN";
        } else if (configuration.locale.equals(ENG)) {
            return "en_US";
        } else {
            return "zh_TW";
        }
    }

    /**
     * Reads one string in the current app language through a throwaway Resources built from a copy
     * of the configuration, leaving the shared configuration untouched.
     */
    public static String getTextWithLocale(Context c, int id) {
        Configuration config = new Configuration(c.getResources().getConfiguration());
        if (LanguageManager.getLanguage(c).equals("en_US")) {
            config.locale = Locale.ENGLISH;
        } else if (LanguageManager.getLanguage(c).equals("zh_TW")) {
            config.locale = Locale.TRADITIONAL_CHINESE;
        } else {
            config.locale = Locale.SIMPLIFIED_CHINESE;
        }
        Resources r = new Resources(c.getResources().getAssets(), c.getResources().getDisplayMetrics(), config);
        return r.getString(id);
    }

    public Locale getLocale() {
        return configuration.locale;
    }

}
