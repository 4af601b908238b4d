package com.brilalix.mortgage.android.hk.properynews;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.brilalix.mortgage.android.hk.MainActivity;
import com.ncbhk.mortgage.android.hk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import bankstub.BankStubServer;

@RunWith(RobolectricTestRunner.class)
public class ScratchMainTest {
	static void dump(View v, String ind) {
		String t = v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : "";
		System.out.println("V " + ind + v.getClass().getSimpleName() + " vis=" + v.getVisibility() + t);
		if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
	}
	@Test
	public void explore() throws Exception {
		BankStubServer.start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int i = 0; i < 100; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(30); }
		System.out.println("DIALOG " + org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()==null?"none":shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		main.findViewById(R.id.btnIcon8).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		System.out.println("NEXT " + next);
		PropertyNewsActivity news = Robolectric.buildActivity(PropertyNewsActivity.class, next).setup().get();
		for (int i = 0; i < 100; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(30); }
		System.out.println("DIALOG2 " + ShadowDialog.getLatestDialog().isShowing()); dump(news.findViewById(R.id.news_layout), "");
		System.out.println("RECEIVED " + BankStubServer.received("/news"));
	}
}
