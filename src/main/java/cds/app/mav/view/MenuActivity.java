/*
 * Runs the app's home screen: it warns when external storage is not mounted, stores the
 * application context and the device's ANDROID_ID in static fields, and plays staggered entrance
 * animations on the logos and menu buttons. The walks button opens the walk list and the MAV logo
 * opens the about screen. The first time the window gains focus, the two bottom images get an
 * endless sliding animation, because their sizes and positions are known only once layout has run.
 */
package cds.app.mav.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import app.storage.BaseActivity;
import app.media.UiUtils;
import cds.app.mav.MavApplication;
import cds.app.mav.R;

/**
 * The home screen for the app.
 */
public class MenuActivity extends BaseActivity
{
	// Start with no animations
	private boolean animationsStarted = false;

	/**
	 * Filled in onCreate from Settings.Secure ANDROID_ID; being static, it holds one value for the
	 * whole process and is readable as MenuActivity.androidId.
	 */
	public static String androidId;

	// holds this activity as a context
	private Context activityContext;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The storage check only shows a message; onCreate goes on and builds the screen either
		// way.
		if (! Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			UiUtils.showMessage(this, "SD CARD NOT FOUND", "There is no storage space available on this device.\n\nThis app requires external storage, as a large number media files are stored and processed. \n\nPlease insert an SD Card and reload app");
		}

		// The application context is stored rather than this activity, so the static field does
		// not keep a finished activity alive.
		MavApplication.context = this.getApplicationContext();

		setContentView(R.layout.activity_main);

		super.initHelper();

		activityContext = this;

		androidId = Settings.Secure.getString(getContentResolver(),
		Settings.Secure.ANDROID_ID);

		// get objects from view
		View walksButton = findViewById(R.id.btnMenuWalks);
		View syncButton = findViewById(R.id.btnWindowSync);
		View mavLogo = findViewById(R.id.imgMenuMavLogo);
		View appLogo = findViewById(R.id.imgMenuAppLogo);

		// load animations
		Animation growAppLogo = AnimationUtils.loadAnimation(this, R.anim.grow_menu);
		// Each view loads its own copy of grow_menu because the start offset belongs to the
		// Animation object. Sharing one copy would give all views the same delay. The result is:
		// app logo at 0 ms, walks button at 500 ms, sync button at 1000 ms, and the MAV logo
		// fading in at 2000 ms.
		Animation growWalks = AnimationUtils.loadAnimation(this, R.anim.grow_menu);
		growWalks.setStartOffset(500);
		Animation growSync = AnimationUtils.loadAnimation(this, R.anim.grow_menu);
		growSync.setStartOffset(1000);
		Animation fadeMav = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		fadeMav.setStartOffset(2000);

		// start animations
		appLogo.startAnimation(growAppLogo);
		walksButton.startAnimation(growWalks);
		syncButton.startAnimation(growSync);
		mavLogo.startAnimation(fadeMav);

		// Set button OnClickListeners
		walksButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// activityContext is used because inside the anonymous listener, this refers to
				// the listener, not the activity.
				Intent intent = new Intent(activityContext, WalkListActivity.class);
				startActivity(intent);
			}
		});

		// Set button OnClickListeners
		mavLogo.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(activityContext, AboutActivity.class);
				startActivity(intent);
			}
		});


	}


	// Views have their sizes once the window has focus, so the scrolling animation is set up here
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void onWindowFocusChanged(boolean hasFocus)
		{
			super.onWindowFocusChanged(hasFocus);

			// onWindowFocusChanged fires on every focus gain and loss. The flag makes the setup
			// run once, and it is set even below Honeycomb so the check is not repeated there.
			if (!animationsStarted)
			{
				// getX() on a view needs API 11 (Honeycomb), so older devices get no sliding
				// images.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					ImageView bottomImage1 = (ImageView)findViewById(R.id.imgMenuBottom1);

					ImageView bottomImage2 = (ImageView)findViewById(R.id.imgMenuBottom2);

					float pageWidth = getWindowManager().getDefaultDisplay().getWidth();
					float imageWidth = bottomImage1.getWidth();
					float x1 = bottomImage1.getX();
					float x2 = bottomImage2.getX();

					// diff is the gap between the two images. For example, x1 = 0, width 480 and
					// x2 = 480 give diff 0. It is only logged.
					float diff = (x2 - x1) - bottomImage1.getWidth();

					System.out.println("IMAGE POS: 1x" + bottomImage1.getX() + ", 2x: " + bottomImage2.getX());
					System.out.println("WIDTHS: 1: " + bottomImage1.getWidth() + ", 2: " + bottomImage2.getWidth() + " SC: " + pageWidth);
					System.out.println("DIFF " + diff + " (" + imageWidth + ")");

					// Both images slide from imageWidth pixels left of their layout position back
					// to it over 60 seconds, repeating forever. With a width of 480 the images
					// start 480 px to the left and move 8 px per second.
					Animation anim2 = new TranslateAnimation(Animation.ABSOLUTE,
							-imageWidth, Animation.ABSOLUTE,
							0.0f, Animation.ABSOLUTE,
							0.0f, Animation.ABSOLUTE, 0.0f);

					Animation anim1 = new TranslateAnimation(Animation.ABSOLUTE,
							-imageWidth, Animation.ABSOLUTE,
							0.0f, Animation.ABSOLUTE,
							0.0f, Animation.ABSOLUTE, 0.0f);

					anim1.setDuration(60000);
					// The linear interpolator keeps the speed constant, so each loop has no ease at
					// the ends.
					anim1.setRepeatCount(Animation.INFINITE);
					anim1.setInterpolator(new LinearInterpolator());
					anim2.setDuration(60000);
					anim2.setRepeatCount(Animation.INFINITE);
					anim2.setInterpolator(new LinearInterpolator());

					System.out.println("IMAGE WIDTH: " + imageWidth);

					bottomImage1.setAnimation(anim1);
					bottomImage2.setAnimation(anim2);

				}
				animationsStarted = true;
			}
		}

}
