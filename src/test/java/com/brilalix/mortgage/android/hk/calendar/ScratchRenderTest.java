package com.brilalix.mortgage.android.hk.calendar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.ncbhk.mortgage.android.hk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class ScratchRenderTest {
	static void png(Activity a, String name) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View v = a.getWindow().getDecorView();
		v.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 800, 1600);
		Bitmap b = Bitmap.createBitmap(800, 1600, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		FileOutputStream out = new FileOutputStream("/tmp/calnews-" + name + ".png");
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
	@Test
	public void render() throws Exception {
		CalendarActivity cal = Robolectric.buildActivity(CalendarActivity.class).setup().get();
		png(cal, "calendar");
		android.content.Intent i = new android.content.Intent();
		i.putExtra("date", "2026/12/14"); i.putExtra("eventIndex", -1);
		png(Robolectric.buildActivity(CalendarEventActivity.class, i).setup().get(), "event");
		com.brilalix.mortgage.android.hk.properynews.PropertyNewsActivity n = Robolectric.buildActivity(com.brilalix.mortgage.android.hk.properynews.PropertyNewsActivity.class).setup().get();
		n.findViewById(R.id.txt_header2).performClick();
		png(n, "trend");
		android.content.Intent t = new android.content.Intent();
		t.putExtra("estateName", "Garden Vista"); t.putExtra("strPriceTrendData", "[]"); t.putExtra("serverTime", "1");
		png(Robolectric.buildActivity(com.brilalix.mortgage.android.hk.properynews.PropertyPriceTrendActivity.class, t).setup().get(), "chart");
	}
}
