/*
 * Shows one walk's stops as a list and as map markers, draws a walking route to a tapped stop, and
 * traces the user's own path from live location fixes. onCreate resolves the walk instance from
 * the intent extras, sets the title, builds the list and asks for the map; once the map is ready
 * it places markers and checks location permission. Two permission request codes decide whether a
 * grant starts live tracking or continues the route for the selected stop. Fields set by
 * onItemClick (stopPoint, stopTitle, selectedIndex) are read later by the route methods, possibly
 * after a permission dialog returns.
 */
package cds.app.mav.view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.storage.BaseDetailActivity;
import app.media.DirectionsParser;
import cds.common.media.LocationHelper;
import app.media.UiUtils;
import cds.app.mav.R;
import cds.app.mav.db.WalkInstanceTable;
import cds.app.mav.db.WalkTable;
import cds.app.mav.view.adapter.StopAdapter;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;

public class WalkHomeActivity extends BaseDetailActivity implements
		LocationListener, AdapterView.OnItemClickListener, GroupDetailOpener {

	/**
	 * Request code whose grant starts live location updates.
	 */
	private static final int MY_PERMISSION_REQUEST_LOCATION = 5;
	/**
	 * Request code whose grant resumes routing to the stop the user just tapped.
	 */
	private static final int MY_PERMISSION_REQUEST_LOCATION_AFTER_SELECT = 4;

	protected LocationManager locationManager;

	private ListView stopList;
	private StopAdapter stopAdapter;
	private ArrayList<HashMap<String, Object>> stops;
	private HashMap<String, Object> groupData;

	private int selectedIndex;
	private LatLng stopPoint;
	private String stopTitle;
	private GoogleMap map;

	private boolean locationPermissionGranted = false;
	/**
	 * Set by showStopMarkers when no stop has coordinates, so startLocationUpdates re-centres on
	 * the user instead of the fixed fallback.
	 */
	private boolean hasNoStopCoords = false;

	private LatLng startPoint;

	private LocationHelper locationHelper;

	/**
	 * Created in startLocationUpdates; onLocationChanged appends accepted fixes to it.
	 */
	ArrayList<LatLng> routePoints;

	/**
	 * Static, so other screens can read whether the current walk may sync; FUN instances turn it
	 * off.
	 */
	public static boolean syncEnabled = true;

	/**
	 * Passes the instance code and walk id on to group detail, flagged as opened from the tab bar.
	 */
	@Override
	public void openGroupDetail() {
		if (groupData == null) {
			UiUtils.showAlert(this, "Error", "Group Data Not Found.", true);
		} else {
			Intent groupIntent = new Intent(this, GroupDetailActivity.class);
			groupIntent.putExtra("_WALK_CODE",
					(String) groupData.get("walkinstance_code"));
			groupIntent.putExtra("_WALK_ID",
					(String) groupData.get("walkinstance_walk_id"));
			groupIntent.putExtra("_FROM_TAB", true);
			startActivity(groupIntent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_walk_home);

		super.initHelper();

		stopList = (ListView) this.findViewById(R.id.lstCustom);

		Intent intent = getIntent();
		walkId = intent.getStringExtra("_WALK_INSTANCE_ID");
		WalkInstanceTable wt = new WalkInstanceTable(this);
		wt.open();

		// With no instance id, an external walk id finds or creates a FUN instance, whose row id
		// then serves as walkId.
		if (walkId == null) {
			String externalId = intent.getStringExtra("_WALK_ID");
			if (externalId != null) {
				groupData = wt.findOrCreateInstance("FUN", externalId);
				walkId = (String) groupData.get("_id");
			}
		} else {
			groupData = wt.findByExternalId(walkId);
		}
		wt.close();

		// FUN instances are local only, so the sync button is hidden and syncEnabled cleared.
		if (groupData != null && groupData.get("walkinstance_code").equals("FUN")) {
			syncEnabled = false;
			View btn = findViewById(R.id.btnWindowSync);
			btn.setVisibility(View.INVISIBLE);
		} else
			syncEnabled = true;

		if (groupData == null) {
			UiUtils.showAlert(this, "Error Retrieving Walk",
					"Walk Data Not Found.  Please retry walk download", true);
		} else {

			WalkTable db = new WalkTable(this);
			db.open();
			this.setTitle(db.getTitle((String) groupData
					.get("walkinstance_walk_id")));
			db.close();

			stops = wt.getStops();

			if (stops == null) {
				UiUtils.showAlert(
						this,
						"Error",
						"Walk data not found!\n\nPlease download or update walk data and try again",
						true);
			} else {

				stopAdapter = new StopAdapter(this, stops, walkId);
				stopList.setAdapter(stopAdapter);
				stopList.setOnItemClickListener(this);

				SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
						.findFragmentById(R.id.map);
				locationHelper = new LocationHelper(this);

				// Markers and the permission check must wait for the map, since both need a
				// GoogleMap.
				mapFragment
						.getMapAsync(new OnMapReadyCallback() {
							@Override
							public void onMapReady(GoogleMap googleMap) {
								map = googleMap;
								if (map != null) {
									showStopMarkers();

									checkLocationPermission();
								}
							}
						});

			}

		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Location accuracy is in metres, so fixes with no accuracy or an error of 50 m or more
		// are dropped from the trace.
		if (location.hasAccuracy() && location.getAccuracy() < 50) {
			LatLng routePoint = new LatLng(location.getLatitude(),
					location.getLongitude());
			routePoints.add(routePoint);

			drawRoute(routePoints);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// Stops without both coordinates are ignored; a tap on one changes only selectedIndex.
		selectedIndex = position;
		HashMap<String, Object> stop = stops.get(position);
		String stopLat = (String) stop.get("stop_lat");
		String stopLng = (String) stop.get("stop_lng");
		if (stopLat != null && stopLng != null) {
			stopPoint = new LatLng(Float.parseFloat(stopLat),
					Float.parseFloat(stopLng));
			stopTitle = (String) stop.get("stop_title");

			ensureLocationPermission();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The activity itself is the listener, so updates are removed here to stop callbacks after
		// destruction.
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The adapter exists only when stops loaded, so rows are redrawn only then.
		if (stopAdapter != null) {
			stopAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	private void addMarker(LatLng latlng, String title) {
		map.addMarker(new MarkerOptions().position(latlng).title(title));
		CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(latlng, 16);
		map.moveCamera(cu);
	}

	/**
	 * Fits the camera to all points with 50 px padding; LatLngBounds.Builder.build throws on no
	 * points, so callers pass at least one.
	 */
	private void drawRoute(ArrayList<LatLng> coords) {
		PolylineOptions line = new PolylineOptions().width(3.0F).color(
				Color.BLUE);
		LatLngBounds.Builder polylineBuilder = new LatLngBounds.Builder();

		for (LatLng point : coords) {
			line.add(point);
			polylineBuilder.include(point);
		}

		map.addPolyline(line);

		LatLngBounds bounds = polylineBuilder.build();
		CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 50);
		map.moveCamera(cu);
	}

	private void showStopMarkers() {
		if (map != null) {
			// Stays true until the first stop with coordinates places the camera at zoom 15; later
			// markers leave the camera alone.
			boolean setCamera = true;
			for (HashMap<String, Object> stop : stops) {
				String lat = (String) stop.get("stop_lat");
				String lng = (String) stop.get("stop_lng");
				String title = (String) stop.get("stop_title");
				if (lat != null && lng != null) {
					LatLng latlng = new LatLng(Float.parseFloat(lat),
							Float.parseFloat(lng));
					map.addMarker(new MarkerOptions().position(latlng).title(
							title));
					if (setCamera) {
						CameraUpdate cu = CameraUpdateFactory
								.newLatLngZoom(latlng, 15);
						map.moveCamera(cu);
						setCamera = false;
					}
				}
			}
			// Still true after the loop means no stop had coordinates, so a fixed point at zoom 10
			// is used.
			hasNoStopCoords = setCamera;
			if (setCamera) {
				// Default camera position when no stop has coordinates
				LatLng latlng = new LatLng(-37.8629306, 145.1586748);
				CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(latlng, 10);
				map.moveCamera(cu);
			}
		}

	}

	private void checkLocationPermission() {
		// Only fine location is checked, while the request asks for both coarse and fine.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
						Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

			startLocationUpdates();
		} else {

			// No explanation needed, we can request the permission.

			ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACCESS_FINE_LOCATION },
					MY_PERMISSION_REQUEST_LOCATION);

		}
	}

	private void startLocationUpdates() {
		map.setMyLocationEnabled(true);

		// With no stop coordinates the camera sits on the fallback point, so it moves to the last
		// known position when there is one.
		if (hasNoStopCoords) {
			Location location = locationHelper.getLastLocation(true);
			if (location != null) {
				double latitude = location.getLatitude();
				double longitude = location.getLongitude();
				LatLng latlng = new LatLng(latitude, longitude);
				CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(latlng, 15);
				map.moveCamera(cu);
			}
		}
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Passing false lets getBestProvider pick a provider even if it is currently disabled.
		String provider = locationManager.getBestProvider(criteria, false);
		// The trace starts empty each time updates start.
		routePoints = new ArrayList<LatLng>();

		// Minimum time 0 and minimum distance 1 metre, so nearly every movement reports a fix.
		locationManager.requestLocationUpdates(provider, 0, 1, this);
	}

	private void ensureLocationPermission() {
		// The flag is refreshed on each tap so a permission revoked since the last check is seen.
		locationPermissionGranted = android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		if (!locationPermissionGranted) {
			ActivityCompat
					.requestPermissions(
							this,
							new String[] {
									Manifest.permission.ACCESS_COARSE_LOCATION,
									Manifest.permission.ACCESS_FINE_LOCATION },
							MY_PERMISSION_REQUEST_LOCATION_AFTER_SELECT);
		} else {
			loadRouteFromLocation();
		}
	}

	/**
	 * Picks the route start: the last known location, else the stop before the selected one, else
	 * no route and just a marker on the selected stop.
	 */
	private void loadRouteFromLocation() {
		Location location = null;
		if (locationPermissionGranted) {
			location = locationHelper.getLastLocation(true);
		}
		if (location != null) {
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();
			startPoint = new LatLng(latitude, longitude);
			loadDirections();
		} else {
			// Tapping the third stop (position 2) with no location fix starts from the stop at
			// position 1; position 0 has no previous stop and falls to the marker.
			if (selectedIndex > 0 && stops.get(selectedIndex - 1).get("stop_lat") != null
					&& stops.get(selectedIndex - 1).get("stop_lng") != null) {
				HashMap<String, Object> stop = stops.get(selectedIndex - 1);
				startPoint = new LatLng(Float.parseFloat((String) stop.get("stop_lat")),
						Float.parseFloat((String) stop.get("stop_lng")));
				loadDirections();
			} else
				this.addMarker(stopPoint, stopTitle);
		}
	}

	/**
	 * Clears the old route and markers, puts the stop markers back, then fetches and draws the new
	 * route.
	 */
	private void loadDirections() {
		if (map != null) {
			map.clear();
		}

		showStopMarkers();

		final DirectionsParser parser = new DirectionsParser();
		((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map = googleMap;
				// The fetch waits for its reply, so it runs off the main thread.
				new AsyncTask<Void, Void, Document>() {
					@Override
					protected Document doInBackground(Void... none) {
						return parser.fetchDirections(startPoint, stopPoint,
								"walking");
					}

					@Override
					protected void onPostExecute(Document doc) {
						// parseSteps runs on the main thread after the fetch; an empty result
						// shows only the destination marker at zoom 16.
						ArrayList<LatLng> coords = parser.parseSteps(doc);
						if (coords.size() == 0)
							addMarker(stopPoint, stopTitle);
						else
							drawRoute(coords);
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case MY_PERMISSION_REQUEST_LOCATION_AFTER_SELECT:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				locationPermissionGranted = true;
				loadRouteFromLocation();
			}
			break;
		case MY_PERMISSION_REQUEST_LOCATION:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				locationPermissionGranted = true;
				startLocationUpdates();

			}
			break;

		}
	}
}
