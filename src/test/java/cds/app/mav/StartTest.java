/*
 * Finds the launcher activity through the package manager's launch intent, starts it with window
 * focus as the launcher would, prints its screen text and checks that it is the menu and shows
 * Walks.
 */
package cds.app.mav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import cds.app.mav.view.MenuActivity;

/** The start: the manifest's launcher activity, as the launcher opens it; prints its screen. */
public class StartTest extends AppTest {

	@Test
	public void launcherShowsHomeMenu() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup runs create through resume; the focus change then lets anything waiting for window
		// focus run before settle.
		Activity home = Robolectric.buildActivity(launcher, launch).setup().windowFocusChanged(true).get();
		settle();
		String shown = screen(home);
		System.out.println(shown);
		assertEquals(MenuActivity.class, launcher);
		assertTrue(shown, shown.contains("Walks"));
	}
}
