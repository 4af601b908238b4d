package com.brilalix.mortgage.android.hk.branch;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brilalix.mortgage.android.hk.applynow.ApplyNowActivity;
import com.ncbhk.mortgage.android.hk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import bankstub.BankStubServer;

@RunWith(RobolectricTestRunner.class)
public class ScratchBranchTest {
	@Test
	public void explore() throws Exception {
		BankStubServer.start();
		ApplyNowActivity apply = Robolectric.buildActivity(ApplyNowActivity.class).setup().get();
		java.io.File db = new java.io.File(com.brilalix.mortgage.android.hk.util.FileUtil.getDBPath(apply), "boc_branch.db");
		for (int i = 0; i < 200 && !(db.exists() && db.length() > 0); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(30); }
		for (int i = 0; i < 30; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(30); }
		System.out.println("DB " + db + " " + db.length());
		apply.findViewById(R.id.btnBranch).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("DLG " + ShadowDialog.getLatestDialog());
		android.MTEL.spinner.MTELSpinner area = ShadowDialog.getLatestDialog().findViewById(R.id.spArea);
		System.out.println("AREA " + area.getContentList() + " " + area.getText());
		android.MTEL.spinner.MTELSpinner dist = ShadowDialog.getLatestDialog().findViewById(R.id.spDistrict);
		System.out.println("DIST " + dist.getContentList() + " " + dist.getText());
	}
}
