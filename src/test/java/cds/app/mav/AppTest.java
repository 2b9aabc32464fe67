package cds.app.mav;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import service.BillingService;
import service.WalkService;

import cds.app.mav.view.MenuActivity;

/**
 * Sets the device up as the app finds it on a phone (storage mounted, an ANDROID_ID, the billing
 * service bound for Play's intent) and starts the walk service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Application app;
	protected WalkService service;
	protected BillingService billing;

	@Before
	public void startDevice() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		// AsyncTasks run their background part at once; their results wait for the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		service = WalkService.start(WalkService.defaultDataDir());
		billing = new BillingService();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		bind.setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), billing);
	}

	@After
	public void stopService() {
		service.stop();
	}

	/** Starts an activity as the system does for the intent, and lets it settle. */
	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return activity;
	}

	/** Starts the activity that the given one asked for last. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T follow(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		return start((Class<T>) Class.forName(next.getComponent().getClassName()), next);
	}

	/** The home menu, as the launcher opens it. */
	protected MenuActivity home() {
		return start(MenuActivity.class, new Intent(Intent.ACTION_MAIN));
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		settle();
	}

	/** Clicks a button of the dialog shown last (AlertDialog.BUTTON_POSITIVE and so on). */
	protected static void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		settle();
	}

	/** The message of the dialog shown last. */
	protected static String dialogMessage() {
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	/** The row views of a list, laid out as the screen shows them. */
	protected static View row(ListView list, int position) {
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}

	/** The walk list from the home Walks button: walks fetched and stored. */
	protected Activity walkList() throws Exception {
		MenuActivity menu = home();
		click(menu, R.id.btnMenuWalks);
		return follow(menu);
	}

	/** Downloads a walk from its code screen (the list row's walk button), saying Yes to the Wi-Fi question. */
	protected Activity downloadWalk(int position) throws Exception {
		Activity list = walkList();
		row((ListView) list.findViewById(android.R.id.list), position).findViewById(R.id.btnWalkRowWalk).performClick();
		Activity code = follow(list);
		answer(AlertDialog.BUTTON_POSITIVE);
		return code;
	}

	/** Runs what is waiting on the main looper. */
	protected static void settle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity's title and the text of its visible views, one a line. */
	protected static String screen(Activity activity) {
		StringBuilder text = new StringBuilder("[" + activity.getTitle() + "]\n");
		collect(activity.getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void collect(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), text);
		}
	}
}
