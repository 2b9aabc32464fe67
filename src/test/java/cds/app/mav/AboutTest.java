/*
 * Checks the about screen against the walk service. Opened from the home logo, it shows the three
 * pages fetched from the service and the version. When one page fetch is cut short, or the whole
 * service is down, the affected pages show the bundled page instead.
 */
package cds.app.mav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;

import cds.app.mav.view.AboutActivity;

/** About, from the home logo or the tab bar's More: the three pages, the version, the bundled page offline. */
public class AboutTest extends AppTest {

	/**
	 * Reads, through the Robolectric shadow, the HTML the screen last handed to loadData on the
	 * given WebView.
	 */
	private static String page(Activity about, int id) {
		return shadowOf((WebView) about.findViewById(id)).getLastLoadData().data;
	}

	@Test
	public void logoShowsThreePagesAndVersion() throws Exception {
		Activity home = home();
		click(home, R.id.imgMenuMavLogo);
		Activity about = follow(home);
		assertEquals(AboutActivity.class, about.getClass());
		assertEquals("1.0", ((TextView) about.findViewById(R.id.txtAboutVersion)).getText().toString());
		assertTrue(page(about, R.id.txtAboutMav).contains("About the walks program"));
		assertTrue(page(about, R.id.txtAboutApp).contains("Sync your photos and answers"));
		assertTrue(page(about, R.id.txtAboutWalks).contains("Each walk has a handful of stops"));
		// The request paths prove that each page came from the service rather than from the
		// bundle.
		assertTrue(service.requests().containsAll(java.util.Arrays.asList(
				"/About_mav.html", "/about_app.html", "/about_walks.html")));
	}

	@Test
	public void pageCutShortShowsBundledPage() throws Exception {
		service.cutNext("/about_app.html");
		Activity about = start(AboutActivity.class, new Intent(app, AboutActivity.class));
		// readTextResource with a path that does not exist returns the bundled page, which serves
		// as the expected text.
		assertEquals(AboutActivity.readTextResource(app, "/no/such/file"), page(about, R.id.txtAboutApp));
		assertTrue(page(about, R.id.txtAboutWalks).contains("Each walk has a handful of stops"));
	}

	@Test
	public void moreOnTabBarShowsBundledPageWhenServiceDown() throws Exception {
		Activity list = walkList();
		service.setDown(true);
		click(list, R.id.moreButton);
		Activity about = follow(list);
		assertEquals(AboutActivity.class, about.getClass());
		String bundled = AboutActivity.readTextResource(app, "/no/such/file");
		assertTrue(bundled.contains("About this app"));
		assertEquals(bundled, page(about, R.id.txtAboutMav));
		assertEquals(bundled, page(about, R.id.txtAboutWalks));
	}
}
