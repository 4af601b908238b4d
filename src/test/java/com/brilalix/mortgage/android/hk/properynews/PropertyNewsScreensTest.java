/*
 * Drives the property-news screen, which is reached from the home screen's news icon. It covers
 * the news list, the price-trend search and the price-trend chart. Each test waits on
 * BankStubServer replies with waitFor. It then checks both what the screens show and the
 * parameters the server received for each path, which BankStubServer.received returns as one map
 * per request. openNews reaches the screen, and choose picks an entry from the spinner's dialog.
 * search presses the search button and captures the intent it starts. texts flattens the view tree
 * into its strings in layout order. Each test pins the default time zone to Hong Kong and puts the
 * old one back afterwards, because the news days shown depend on the zone.
 */
package com.brilalix.mortgage.android.hk.properynews;

import static com.brilalix.mortgage.android.hk.CoreTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.MTEL.spinner.MTELSpinner;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.brilalix.mortgage.android.hk.MainActivity;
import com.ncbhk.mortgage.android.hk.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import bankstub.BankStubServer;

/**
 * Property news, the price-trend search and the price-trend chart, from the home screen's news
 * icon, against the stand-in bank server.
 */
@RunWith(RobolectricTestRunner.class)
public class PropertyNewsScreensTest {

	/**
	 * The default zone saved in setUp, so tearDown can restore it. TimeZone.setDefault is
	 * process-wide and would otherwise carry over into later tests.
	 */
	private TimeZone zone;

	@Before
	public void setUp() {
		fresh();
		// the device is in Hong Kong, where the server's news days begin
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Hong_Kong"));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	/** Starts the app, waits for its T&C config, and taps the home screen's news icon. */
	private PropertyNewsActivity openNews() {
		// Waits for the T&C config through startMain before the icon is tapped.
		final MainActivity main = startMain();
		main.findViewById(R.id.btnIcon8).performClick();
		// getNextStartedActivity consumes the most recent intent, so it returns the news intent
		// first, even though earlier intents are still queued.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(PropertyNewsActivity.class.getName(), next.getComponent().getClassName());
		// drop what the home screen started before (its notification permission request)
		while (shadowOf(main).getNextStartedActivity() != null) {
		}
		// Robolectric does not launch started activities, so the news screen is built from the
		// captured intent.
		return Robolectric.buildActivity(PropertyNewsActivity.class, next).setup().get();
	}

	/**
	 * Waits until the spinner's choices, loaded from the server, contain the label, so a choice is
	 * never made from a list that is still empty. The index comes from getContentList, so the
	 * dialog's items must follow the same order. If the label never appears, waitFor fails the
	 * test.
	 */
	private static void choose(Activity a, int spinnerId, String label) {
		final MTELSpinner spinner = a.findViewById(spinnerId);
		waitFor(label + " in the choices", () -> spinner.getContentList() != null && spinner.getContentList().contains(label));
		spinner.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(spinner.getContentList().indexOf(label));
	}

	private static void visible(Activity a, int id) {
		// Layouts such as the estate and street rows appear only after the previous choice's data
		// loads, so their visibility is polled.
		waitFor("the view to show", () -> a.findViewById(id).getVisibility() == View.VISIBLE);
	}

	private static Intent search(PropertyNewsActivity news) {
		// Asserting the button is enabled first makes the test fail here rather than through a
		// click that does nothing.
		assertTrue(news.findViewById(R.id.btnValution).isEnabled());
		news.findViewById(R.id.btnValution).performClick();
		// peekNextStartedActivity leaves the intent queued, so the next line can still consume it.
		waitFor("the trend screen", () -> shadowOf(news).peekNextStartedActivity() != null);
		Intent next = shadowOf(news).getNextStartedActivity();
		assertEquals(PropertyPriceTrendActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	/**
	 * Walks the tree depth first in child order, so the list follows the layout from top to
	 * bottom; the index checks in the news test depend on that order. Views that are neither
	 * TextViews nor ViewGroups add nothing.
	 */
	private static void texts(View v, List<String> out) {
		if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	@Test
	public void newsShowsTheLanguagesItemsUnderTheirHongKongDays() throws Exception {
		final PropertyNewsActivity news = openNews();
		final List<String> shown = new ArrayList<String>();
		waitFor("the news", () -> {
			// Cleared on every poll, so the list holds only the latest tree and never repeats
			// earlier reads.
			shown.clear();
			texts(news.findViewById(R.id.news_layout), shown);
			return shown.contains("Prime rate unchanged");
		});
		// The greedy ".*&" removes everything up to the last '&', so only the final parameter is
		// compared. For example, "a=1&language=en" becomes "language=en".
		assertEquals("language=en", BankStubServer.received("/api/news").get(0).get("query").replaceAll(".*&", ""));
		// dated sections, newest first, each headline numbered and its HTML content as text
		assertEquals(0, shown.indexOf("2025/06/02"));
		assertEquals("1", shown.get(1));
		assertEquals("Home prices edge up in May", shown.get(2));
		// trim() is needed because the content text, converted from HTML, can carry surrounding
		// whitespace.
		assertEquals("Average prices of mass-market homes rose 0.8% month on month.", shown.get(3).trim());
		assertEquals("New launches in Sha Tin", shown.get(5));
		assertTrue(shown.indexOf("2025/05/20") > 5);
		// the news T&C drawer holds the config's news terms page
		WebView tnc = news.findViewById(R.id.wvTNC);
		// The T&C WebView loads after the config arrives, so the page is polled.
		waitFor("the news terms", () -> loadedPage(tnc) != null);
		String page = loadedPage(tnc);
		assertTrue(page, page.contains("news_tnc_en"));
	}

	@Test
	public void trendSearchByEstateStreetAndBlockAsksForThatBlocksTrend() throws Exception {
		final PropertyNewsActivity news = openNews();
		// txt_header2 switches to the trend search, which hides the news list.
		news.findViewById(R.id.txt_header2).performClick();
		assertEquals(View.GONE, news.findViewById(R.id.news_layout).getVisibility());
		choose(news, R.id.spArea, "Hong Kong Island");
		choose(news, R.id.spDistrict, "Central and Western");
		visible(news, R.id.LayoutEstate);
		choose(news, R.id.spEstate, "Harbourfront Court Phase 2");
		visible(news, R.id.LayoutStreet);
		// The search stays disabled while the estate has a street still to choose.
		assertFalse(news.findViewById(R.id.btnValution).isEnabled());
		choose(news, R.id.spStreet, "2 Hill Lane");
		choose(news, R.id.spBlock, "Tower 5");
		// The last block request is the one made for the chosen street, so it must carry that
		// street's id.
		List<Map<String, String>> blocks = BankStubServer.received("/block.json");
		assertEquals("P02S003", blocks.get(blocks.size() - 1).get("streetId"));

		// The block's street number, B00022, is what the trend request sends and what each
		// returned month carries.
		Intent chart = search(news);
		assertEquals("B00022", BankStubServer.received("/api/priceTrend").get(0).get("streetNo"));
		assertEquals("Harbourfront Court Phase 2", chart.getStringExtra("estateName"));
		JSONArray months = new JSONArray(chart.getStringExtra("strPriceTrendData"));
		assertTrue(months.length() > 1);
		assertEquals("B00022", months.getJSONObject(0).getString("streetNo"));
		// oldest month first
		assertTrue(months.getJSONObject(0).getLong("dtadd") < months.getJSONObject(months.length() - 1).getLong("dtadd"));
	}

	@Test
	public void trendSearchWithoutRecordsAlertsThenResetAndBackReturnToTheNews() throws Exception {
		final PropertyNewsActivity news = openNews();
		news.findViewById(R.id.txt_header2).performClick();
		choose(news, R.id.spArea, "New Territories");
		choose(news, R.id.spDistrict, "Sha Tin");
		visible(news, R.id.LayoutEstate);
		choose(news, R.id.spEstate, "Lakeside Garden");
		choose(news, R.id.spBlock, "Block 2");
		// This estate and block have no trend records, so pressing search shows an alert and
		// starts nothing.
		news.findViewById(R.id.btnValution).performClick();
		waitFor("the no-record alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& news.getString(R.string.property_news_no_record)
						.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertEquals(null, shadowOf(news).getNextStartedActivity());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		news.findViewById(R.id.btnReset).performClick();
		// Reset asks for confirmation first; idling the main looper then runs the UI updates the
		// reset posts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, news.findViewById(R.id.LayoutDistrict).getVisibility());
		assertEquals(View.GONE, news.findViewById(R.id.LayoutBlock).getVisibility());
		assertFalse(news.findViewById(R.id.btnValution).isEnabled());
		// After the reset, the area spinner's text is empty, the lower layouts are hidden and the
		// search button is disabled again.
		assertEquals("", ((TextView) news.findViewById(R.id.spArea)).getText().toString());

		// In search mode, back returns to the news list instead of finishing the activity.
		news.onBackPressed();
		assertFalse(news.isFinishing());
		assertEquals(View.VISIBLE, news.findViewById(R.id.news_layout).getVisibility());
		assertEquals(View.GONE, news.findViewById(R.id.LayoutBtn).getVisibility());
	}

	@Test
	public void theChartGetsTheDataLanguageAndServerTimeAndSwitchesSeries() throws Exception {
		final PropertyNewsActivity news = openNews();
		news.findViewById(R.id.txt_header2).performClick();
		// In this district, a building spinner is shown instead of the estate chain, so the trend
		// request uses the building's code, D0001.
		choose(news, R.id.spArea, "Kowloon");
		choose(news, R.id.spDistrict, "Yau Tsim Mong");
		visible(news, R.id.LayoutBuilding);
		choose(news, R.id.spBuilding, "Wing Fat Mansion");
		Intent intent = search(news);
		assertEquals("D0001", BankStubServer.received("/api/priceTrend").get(0).get("streetNo"));

		PropertyPriceTrendActivity trend = Robolectric.buildActivity(PropertyPriceTrendActivity.class, intent).setup().get();
		assertEquals(String.format(trend.getString(R.string.property_news_headerline), "Wing Fat Mansion"),
				((TextView) trend.findViewById(R.id.tv_price_trend_header)).getText().toString());
		WebView web = trend.findViewById(R.id.web_price_trend);
		assertEquals("file:///android_asset/chart.html", shadowOf(web).getLastLoadedUrl());
		InputStream in = trend.getAssets().open("chart.html");
		// The "\\A" delimiter matches only at the start of input, so next() reads the whole asset
		// as one token.
		String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		assertTrue(html.contains("function process(data, lang, serverTime)") && html.contains("function processType(type)"));

		// Robolectric's WebView loads no page, so onPageFinished is called by hand; the screen's
		// handler then loads a javascript:process URL.
		shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/chart.html");
		Matcher call = Pattern.compile("javascript:process\\('(.*)','(.*)','(.*)'\\)").matcher(shadowOf(web).getLastLoadedUrl());
		assertTrue(call.matches());
		assertEquals(intent.getStringExtra("strPriceTrendData"), unescape(call.group(1)));
		assertEquals("en", unescape(call.group(2)));
		assertEquals(intent.getStringExtra("serverTime"), unescape(call.group(3)));
		// Idling runs the posted processType call, which selects series '3' by default.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:processType('3')", shadowOf(web).getLastLoadedUrl());
		// The third entry of price_trend_type maps to series '1'.
		choose(trend, R.id.spType, trend.getResources().getStringArray(R.array.price_trend_type)[2]);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:processType('1')", shadowOf(web).getLastLoadedUrl());
	}

	private static String unescape(String js) {
		Matcher m = Pattern.compile("\\\\u([0-9a-f]{4})").matcher(js);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
