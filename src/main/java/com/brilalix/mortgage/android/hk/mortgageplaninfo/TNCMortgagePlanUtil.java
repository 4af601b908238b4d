/*
 * Picks the current language's variant of each localized field of a plan or language entry, using
 * the shared LanguageManager.LanguageIndex. Index 0 selects the English field and 1 the simplified
 * Chinese field. Any other value, such as 2 or -1, selects the traditional Chinese field, so all
 * getters switch together when the index changes. Each getter returns the field as stored, so a
 * null variant comes back as null.
 */
package com.brilalix.mortgage.android.hk.mortgageplaninfo;

import android.content.Context;

import com.brilalix.mortgage.android.hk.share.LanguageManager;
import com.brilalix.mortgage.android.hk.share.TncObjectList;

import java.util.List;

public class TNCMortgagePlanUtil {
	public static String getLanguageText(Context context, TncObjectList.Language paramLanguage) {
		
		switch (LanguageManager.LanguageIndex) {
		case 0:
			return  paramLanguage.en;
		case 1:
			return paramLanguage.zh_CN;
		default:
			return  paramLanguage.zh_TW;
		}
	}

	public static String getDescription(Context context, TncObjectList.MortagagePlan plan) {
		switch (LanguageManager.LanguageIndex) {
		case 0:
			return plan.description_en;
		case 1:
			return plan.description_zh_CN;
		default:
			return plan.description_zh_TW;
		}
	}

	public static String getDetail(Context context, TncObjectList.MortagagePlan plan) {
		switch (LanguageManager.LanguageIndex) {
		case 0:
			return plan.detail_en;
		case 1:
			return plan.detail_zh_CN;
		default:
			return plan.detail_zh_TW;
		}
	}

	/**
	 * Returns the stored list reference; callers in this package check it for null before using
	 * it.
	 */
	public static List<String> getDetailImageList(Context context, TncObjectList.MortagagePlan plan) {
		switch (LanguageManager.LanguageIndex) {
		case 0:
			return plan.detail_image_en;
		case 1:
			return plan.detail_image_zh_CN;
		default:
			return plan.detail_image_zh_TW;
		}
	}

	public static String getTnc(Context context, TncObjectList.MortagagePlan plan) {
		switch (LanguageManager.LanguageIndex) {
		case 0:
			return plan.tnc_en;
		case 1:
			return plan.tnc_zh_CN;
		default:
			return plan.tnc_zh_TW;
		}
	}

	/**
	 * The number may contain "|" and a " (" note; callers strip these before showing or dialing
	 * it.
	 */
	public static String getTel(Context context, TncObjectList.MortagagePlan plan) {
		switch (LanguageManager.LanguageIndex) {
		case 0:
			return plan.tel_en;
		case 1:
			return plan.tel_zh_CN;
		default:
			return plan.tel_zh_TW;
		}
	}

	public static String getTitle(Context context, TncObjectList.MortagagePlan plan) {
		switch (LanguageManager.LanguageIndex) {
		case 0:
			return plan.title_en;
		case 1:
			return plan.title_zh_CN;
		default:
			return plan.title_zh_TW;
		}
	}

	public static String getTopBanner(Context context, TncObjectList.MortagagePlan plan) {
		switch (LanguageManager.LanguageIndex) {
		case 0:
			return plan.topbanner_en;
		case 1:
			return plan.topbanner_zh_CN;
		default:
			return plan.topbanner_zh_TW;
		}
	}

}
