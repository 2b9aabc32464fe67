/*
 * Base for the app's plain screens. onCreate swaps the support action bar for a custom layout
 * whose title view shows the activity title, then builds a SyncManager into helper. Each lifecycle
 * override calls super first and then hands the activity to a matching UiUtils hook. startActivity
 * and finish add a slide after the framework call. Subclasses can override initHelper to change
 * how helper is built.
 */
package app.storage;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.media.SyncManager;
import app.media.UiUtils;
import cds.app.mav.R;
import cds.app.mav.view.TrophyListActivity;

public class BaseActivity extends android.support.v7.app.AppCompatActivity 
implements android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback {

	protected SyncManager helper;


    @Override
    public void finish() {
    	super.finish();
    	UiUtils.refresh(this);
    	UiUtils.slideInLeft(this);
    }
    
    public void openTrophyList() {
		Intent i = new Intent(this, TrophyListActivity.class);
		startActivity(i);
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The custom bar is set up only above Honeycomb, and only when a support action bar
		// exists.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
	        if (actionBar != null) {
	            actionBar.setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM);
	            LayoutInflater inflater = getLayoutInflater();
	            View customView = inflater.inflate(R.layout.actionbar, null);
	            
	            actionBar.setCustomView(customView);
	            ((Toolbar)customView.getParent()).setContentInsetsAbsolute(0,0);
	            // The title view can be found by id only because the custom view is already
	            // attached to the window.
	            TextView title = (TextView) findViewById(R.id.txtWindowTitle);
	            
	            title.setText(getTitle());
	        }
		}
		// Runs last, so a subclass's initHelper sees a fully set-up activity.
		initHelper();
	}
	
    @Override
    public void onDestroy() {
    	super.onDestroy();

    	UiUtils.dispose(this);
    }
    
    @Override
    public void onPause() {
    	super.onPause();

    	UiUtils.pause(this);
    }
    
    @Override
    public void onResume() {
    	super.onResume();

    	UiUtils.setupTabBar(this);
    }

    @Override
    public void onStop() {
    	super.onStop();

    	UiUtils.release(this);
    }
    
    @Override
    public void setTitle(CharSequence title) {
    	// A null title is ignored. super.setTitle is never called, so getTitle keeps the value it
    	// had at creation.
    	if (title != null) UiUtils.setWindowTitle(this, title.toString());
    }
    
    @Override
    public void startActivity(Intent i) {
    	super.startActivity(i);
    	// The slide follows super.startActivity, mirroring finish, where slideInLeft follows
    	// super.finish.
    	UiUtils.slideInRight(this);
    }

    protected void initHelper() {
    	helper = new SyncManager(this);
    }
}
