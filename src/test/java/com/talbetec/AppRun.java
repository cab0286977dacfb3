package com.talbetec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talbetec.service.Configuration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app under Robolectric as a user would: points it at this machine's servers, starts the
 * launcher intent and follows the screens it starts.
 */
public class AppRun {

	/** Points the app at Prosody on this machine; the HTTP URLs already point at the stand-in. */
	public static void servers() {
		Configuration.SERVER_ADDRESS = "127.0.0.1";
	}

	/** Starts the manifest's launcher activity and follows the screens it opens until one stays. */
	public static Activity start() throws Exception {
		servers();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return follow(open(launch), 20000);
	}

	@SuppressWarnings("unchecked")
	public static Activity open(Intent intent) throws Exception {
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent);
		return controller.setup().get();
	}

	/** Idles the main looper while background work answers, opening each screen started. */
	public static Activity follow(Activity current, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			idle();
			Intent next = shadowOf(current).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				current = open(next);
				end = System.currentTimeMillis() + millis;
			} else if (current.isFinishing() && next == null) {
				break;
			}
			Thread.sleep(50);
		}
		return current;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits, idling the main looper, until the condition holds or the time is up. */
	public static boolean until(java.util.concurrent.Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		do {
			idle();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	/** The screen's name and the texts it shows, one per line. */
	public static String screen(Activity a) {
		StringBuilder sb = new StringBuilder("[" + a.getClass().getSimpleName() + "]\n");
		texts(a.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
