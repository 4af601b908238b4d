/*
 * Plain data holder for terms, notices and mortgage plan content, with most text carried once per
 * language as en, zh_TW and zh_CN; those codes match what LanguageManager.getCurrentLanguage
 * returns.
 */
package com.brilalix.mortgage.android.hk.share;

import java.util.List;

public class TncObjectList {

    public Language IntroOfAppointment;
    public Language TNCForApplicationApplyNow;
    public Language TNCForApplication;
    public Language DefaultInterestRate;
    public Language NewsTNC;
    public Language BranchInformation;
    public Language GeneralTNC;
    public Language TNCPropertyValuation;
    public Language PrivacyPlicy;
    public Language DataPolicy;
    public String emailTo;
    public mainAppPath mainAppPath;
    public List<MortagagePlan> MortagagePlan;


    /**
     * One plan entry: banner and listicon are single values, while top banner, title, detail,
     * description, phone, terms and detail-image list each come in the three language variants.
     */
    public static class MortagagePlan {

        public String banner;
        public String listicon;
        public String topbanner_en;
        public String topbanner_zh_CN;
        public String topbanner_zh_TW;
        public String title_en;
        public String title_zh_CN;
        public String title_zh_TW;
        public String detail_en;
        public String detail_zh_CN;
        public String detail_zh_TW;
        public String description_en;
        public String description_zh_CN;
        public String description_zh_TW;
        public String tel_en;
        public String tel_zh_TW;
        public String tel_zh_CN;
        public String tnc_en;
        public String tnc_zh_TW;
        public String tnc_zh_CN;
        public List<String> detail_image_en;
        public List<String> detail_image_zh_TW;
        public List<String> detail_image_zh_CN;
    }

    /**
     * Holds one path per mobile platform, iOSPath and androidPath.
     */
    public static class mainAppPath {

        public String iOSPath;
        public String androidPath;
    }

    /**
     * Picking a string means reading the field named by the current language code; there is no
     * fallback between languages here.
     */
    public static class Language {
        public String en;
        public String zh_TW;
        public String zh_CN;
    }
}
