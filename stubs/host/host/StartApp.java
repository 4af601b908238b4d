package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilalix.mortgage.android.hk.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import bankstub.BankStubServer;

/**
 * Starts the app the way a phone does, and no more: the stand-in bank server, then the app
 * (MainApplication, MainActivity as the launcher starts it) on a Robolectric device, whose main
 * thread runs until the start-up chain has nothing left to do. Then it prints what the home screen
 * shows (and a dialog on top of it, if one is open) and draws the screen to
 * target/start-app/home.png. Not a test: run it with
 * mvn -o test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		BankStubServer.start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		runUntilQuiet();

		List<String> requests = new ArrayList<String>();
		for (Map<String, String> r : BankStubServer.received("")) {
			requests.add(r.get("method") + " " + r.get("path"));
		}
		System.out.println("Stand-in bank server " + BankStubServer.BASE + " received: " + requests);
		System.out.println("Home screen (" + main.getClass().getSimpleName() + ") shows:");
		for (String t : texts(main.getWindow().getDecorView())) {
			System.out.println("  " + t);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("On top of it, a dialog shows: " + texts(dialog.getWindow().getDecorView()));
		}
		File png = new File("target/start-app/home.png");
		png.getParentFile().mkdirs();
		View screen = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen drawn to " + png.getAbsolutePath());
	}

	/** Runs the main thread until no thread of the app is busy and nothing more comes back to it. */
	private static void runUntilQuiet() throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		int quiet = 0;
		while (quiet < 10 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			quiet = appBusy() ? 0 : quiet + 1;
			Thread.sleep(50);
		}
	}

	private static boolean appBusy() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			if (e.getKey() != Thread.currentThread()) {
				for (StackTraceElement s : e.getValue()) {
					if (s.getClassName().startsWith("com.brilalix.")) {
						return true;
					}
				}
			}
		}
		return !shadowOf(Looper.getMainLooper()).isIdle();
	}

	private static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (v.getVisibility() == View.VISIBLE) {
			if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
				out.add(((TextView) v).getText().toString());
			}
			if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					out.addAll(texts(((ViewGroup) v).getChildAt(i)));
				}
			}
		}
		return out;
	}
}
