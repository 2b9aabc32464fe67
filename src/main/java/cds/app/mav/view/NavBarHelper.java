/*
 * Wires the shared tab bar and title-bar back button of the activity that last called setupTabBar,
 * and sends their clicks back to it. Every handler reads the static currentActivity, so each
 * screen must call setupTabBar when created, and a later call points every button click at the
 * newest screen. Trophy goes to the matching base class's openTrophyList, home brings the menu
 * forward, more opens the about screen and profile calls openGroupDetail.
 */
package cds.app.mav.view;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.storage.BaseActivity;
import app.storage.BaseDetailActivity;
import app.storage.BaseListActivity;
import app.media.UiUtils;
import cds.app.mav.R;

public class NavBarHelper extends BaseActivity {

	protected static Button homeButton, trophyButton, profileButton, moreButton;
	protected static Activity currentActivity;

	/**
	 * One listener serves every button and dispatches on the clicked view id; an id not listed
	 * does nothing.
	 */
	private static View.OnClickListener navClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.trophyButton) {
				if (currentActivity instanceof BaseActivity) {
					((BaseActivity) currentActivity).openTrophyList();
				} else if (currentActivity instanceof BaseDetailActivity) {
					((BaseDetailActivity) currentActivity).openTrophyList();
				} else if (currentActivity instanceof BaseListActivity) {
					((BaseListActivity) currentActivity).openTrophyList();
				}
			} else if (v.getId() == R.id.moreButton) {
				Intent intent = new Intent(currentActivity, AboutActivity.class);
				currentActivity.startActivity(intent);
			} else if (v.getId() == R.id.btnWindowBack) {
				currentActivity.finish();
			} else if (v.getId() == R.id.homeButton) {
				goHome();
			} else if (v.getId() == R.id.profileButton) {
				openProfile();
			}

		}
	};

	public static void setupTabBar(Activity activity) {
		UiUtils.prepare(activity);
		currentActivity = activity;
		TextView title = (TextView) currentActivity
				.getWindow()
				.getDecorView()
				.findViewById(
						android.R.id.title);
		// The window may have no title view, in which case centring is skipped.
		if(title != null) title.setGravity(Gravity.CENTER);

		// prepare the Tab bar buttons
		View back = currentActivity.getWindow().getDecorView()
				.findViewById(R.id.btnWindowBack);

		if (back != null) {
			back.setOnClickListener(navClickListener);
		}

		homeButton = (Button) currentActivity.findViewById(R.id.tabbar)
				.findViewById(R.id.homeButton);
		homeButton.setOnClickListener(navClickListener);

		profileButton = (Button) currentActivity
				.findViewById(R.id.profileButton);
		// Profile gets a listener only on screens that can open group detail, and never on the
		// group detail screen itself, so the cast in openProfile holds for any profile click.
		if (currentActivity instanceof GroupDetailActivity) {
		} else if (currentActivity instanceof GroupDetailOpener) {

			profileButton.setOnClickListener(navClickListener);
		}

		// The trophy and more buttons get no listener on the screen each would open.
		if (!(currentActivity instanceof TrophyListActivity)) {
			trophyButton = (Button) currentActivity
					.findViewById(R.id.trophyButton);
			trophyButton.setOnClickListener(navClickListener);
		}

		moreButton = (Button) currentActivity.findViewById(R.id.moreButton);
		if (currentActivity instanceof AboutActivity) {
		} else {
			moreButton.setOnClickListener(navClickListener);
		}
	
	}

	public static Activity getActivity() {
		return currentActivity;
	}

	public static void goHome() {
		Intent intent = new Intent(currentActivity, MenuActivity.class);
		// REORDER_TO_FRONT brings an existing menu activity to the top instead of stacking a new
		// copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		currentActivity.startActivity(intent);
	}

	public static void openProfile() {
		((GroupDetailOpener) currentActivity).openGroupDetail();
	}

}
