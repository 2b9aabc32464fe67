/*
 * Tests the walk home screen of a saved group. It covers the stop list with trophy icons, map
 * markers and my-location, routes drawn when a stop is tapped, lines recorded from GPS fixes, and
 * a marker when directions fail. It also checks that location listening stops after the screen is
 * recreated, and that the fun walk hides sync. map gets the GoogleMap from the map fragment, while
 * trophy, instanceId and fix supply icon ids, the group key and GPS locations.
 */
package cds.app.mav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;

import app.database.MavDatabaseHelper;
import cds.app.mav.db.TrophyTable;
import cds.app.mav.view.WalkHomeActivity;

/** Job: the walk home of a saved group: stops, trophies, map, location, directions; the fun walk. */
public class WalkHomeTest extends PlayTest {

	@Test
	public void stopsMarkersLocationAndDirections() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		// Location permissions and an enabled GPS provider let the home register for location
		// updates.
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		WalkHomeActivity home = walkHome();
		String shown = screen(home);
		assertTrue(shown, shown.contains("Harbour Heritage Walk") && shown.contains("Clock Tower") && shown.contains("Harbour Steps"));
		assertTrue(home.findViewById(R.id.btnWindowSync).getVisibility() == View.VISIBLE);

		ListView stops = home.findViewById(R.id.lstCustom);
		TrophyTable trophies = new TrophyTable(app);
		trophies.open();
		trophies.insertTrophy(2, instanceId(home), "101");
		trophies.close();
		// A level-2 trophy for stop 101 turns row 0 gold while row 1 stays grey.
		assertEquals(R.drawable.ic_stat_trophy_gold, trophy(stops, 0));
		assertEquals(R.drawable.ic_stat_trophy_grey, trophy(stops, 1));

		GoogleMap map = map(home);
		// One marker per stop, in list order, so the first is Clock Tower.
		assertEquals(3, map.getMarkers().size());
		assertEquals("Clock Tower", map.getMarkers().get(0).getTitle());
		assertTrue(map.isMyLocationEnabled());

		// no known location: a tap on the third stop draws the route from the second
		stops.performItemClick(row(stops, 2), 2, 2);
		settle();
		List<LatLng> fromSteps = map.getPolylines().get(0).getPoints();
		// -33.8675 is the second stop's latitude and -33.8660 the third's, so the line runs from
		// the second stop to the third.
		assertEquals(-33.8675, fromSteps.get(0).latitude, 1e-4);
		assertEquals(-33.8660, fromSteps.get(fromSteps.size() - 1).latitude, 1e-4);
		// and on the second stop, from the first
		stops.performItemClick(row(stops, 1), 1, 1);
		settle();
		fromSteps = map.getPolylines().get(0).getPoints();
		// The line now starts at the first stop, -33.8688, and ends at the second, -33.8675.
		assertEquals(-33.8688, fromSteps.get(0).latitude, 1e-4);
		assertEquals(-33.8675, fromSteps.get(fromSteps.size() - 1).latitude, 1e-4);

		// route recording: accurate fixes are drawn as a line
		Location here = fix(-33.8690, 151.2080);
		location.simulateLocation(here);
		settle();
		// The recorded line is added next to the route drawn before, giving 2 polylines.
		assertEquals(2, map.getPolylines().size());

		// a tap on a stop: directions from the current location, drawn as the route
		location.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		stops.performItemClick(row(stops, 1), 1, 1);
		settle();
		assertTrue(service.requests().contains("/maps/api/directions/xml"));
		assertFalse(service.plainRequests().contains("/maps/api/directions/xml"));
		List<LatLng> route = map.getPolylines().get(map.getPolylines().size() - 1).getPoints();
		// The directions reply gives 4 points, from the current fix at -33.8690 to the second stop
		// at -33.8675.
		assertEquals(4, route.size());
		assertEquals(-33.8690, route.get(0).latitude, 1e-4);
		assertEquals(-33.8675, route.get(3).latitude, 1e-4);

		// no directions (service down): a marker for the stop
		service.setDown(true);
		stops.performItemClick(row(stops, 0), 0, 0);
		settle();
		// Earlier lines are cleared, and a fourth marker titled after the tapped stop is added.
		assertTrue(map.getPolylines().isEmpty());
		assertEquals(4, map.getMarkers().size());
		assertEquals("Clock Tower", map.getMarkers().get(3).getTitle());
	}

	@Test
	public void previousStopWithoutCoordinatesGivesMarkerAndLeftHomeStopsListening() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Activity code = downloadWalk(0);
		SQLiteDatabase db = new MavDatabaseHelper(app).getWritableDatabase();
		// Stop 102 is the stop before the third one, so clearing its coordinates leaves no start
		// point for a route.
		db.execSQL("UPDATE stop SET stop_lat = NULL, stop_lng = NULL WHERE external_id = '102'");
		db.close();
		WalkHomeActivity home = walkHome(code, "HARB01", "Blue team");
		ListView stops = home.findViewById(R.id.lstCustom);
		stops.performItemClick(row(stops, 2), 2, 2);
		settle();
		GoogleMap map = map(home);
		assertTrue(map.getPolylines().isEmpty());
		// The newest marker names the tapped third stop, Lighthouse.
		assertEquals("Lighthouse", map.getMarkers().get(map.getMarkers().size() - 1).getTitle());

		// the screen turned: the old one listens no more
		assertTrue(location.getLocationUpdateListeners().contains(home));
		// recreate replaces the activity, and the old instance must have removed itself as a
		// listener.
		home.recreate();
		settle();
		assertFalse(location.getLocationUpdateListeners().contains(home));
	}

	@Test
	public void funWalkHidesSync() throws Exception {
		Activity code = downloadWalk(0);
		click(code, R.id.btnCodeFun);
		WalkHomeActivity home = follow(code);
		assertTrue(screen(home).contains("Clock Tower"));
		assertEquals(View.INVISIBLE, home.findViewById(R.id.btnWindowSync).getVisibility());
		// syncEnabled is a static field, so its value carries over to code that runs after this
		// screen.
		assertFalse(WalkHomeActivity.syncEnabled);
	}

	private static GoogleMap map(WalkHomeActivity home) {
		// An array holds the map because a lambda cannot assign a local variable. If the callback
		// is not run before getMapAsync returns, null comes back.
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) home.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
		return map[0];
	}

	private static int trophy(ListView stops, int position) {
		ImageView icon = row(stops, position).findViewById(R.id.imgStopRowTrophy);
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	private static String instanceId(Activity home) {
		return home.getIntent().getStringExtra("_WALK_INSTANCE_ID");
	}

	/**
	 * A GPS fix at the given point with 10 m accuracy and the current time, so that it counts as
	 * an accurate fix.
	 */
	private static Location fix(double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}
}
