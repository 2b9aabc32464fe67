/*
 * Abstract list screen that turns JSON responses into ListView rows through a DataModel.
 * Subclasses supply itemLayout, fromColumns, toViews, dataSource, tableName, url and footerView.
 * onComplete parses the response into the model, reads rows back with the shared params, and
 * passes them to showItems. Code 100 replaces the list; code 101 appends a page. Paging keeps a
 * "start" pair as the last entry of params. loadMore advances pageOffset by pageSize and sends a
 * request tagged 101. The footer is shown while full pages keep arriving.
 */
package app.storage;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import app.media.KeyValue;
import app.media.NameValuePair;
import app.media.SyncManager;
import app.media.UiUtils;
import app.net.tasks.HttpUtils;
import app.net.tasks.ResultCallback;
import cds.app.mav.R;
import cds.app.mav.view.TrophyListActivity;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class BaseListActivity extends android.support.v7.app.AppCompatActivity
implements ResultCallback {
	protected String[] fromColumns;
	protected int[] toViews;
	protected int itemLayout;
	protected ArrayList<HashMap<String,Object>> items;

	protected SyncManager helper;
	
	
    protected DataModel dataSource;
    protected String tableName, url = "";
    
    protected BaseAdapter adapter;
    protected ListView listView;
    protected ProgressDialog progressDialog;
    

    @Override
    public void finish() {
    	super.finish();
    	// The data source is closed only if it is open, before the exit transition.
    	if (dataSource != null && dataSource.isOpen()) dataSource.close();
    	UiUtils.refresh(this);
    	UiUtils.slideInLeft(this);
    }
    
    /**
     * Will be triggered by list element click
     */
    protected void onListItemClick(AdapterView<?> parent, View view, int position, long id){};
    
    /**
     * Called out when a request operation is done.
     */
    @Override
    public void onComplete(Object result, int operation, ArrayList<KeyValue> params) {
    	// The result must be a String or this cast throws.
    	String content = (String) result;
    	// progressDialog must already hold the dialog returned by sendRequest, as loadMore stores
    	// it. It is dismissed at the end of this method.
    	this.progressDialog.setMessage("Rendering");
    	
    	// Keeping these params means a later loadMore appends its start pair to the same list.
    	this.params = params;
    	
    	switch(operation) {
    	case 100:
            Log.w("INFO", "LOADING DATA FROM WS");
        	// Code 101 does not reopen the data source, so it relies on it staying open after this
        	// first load.
        	dataSource.open();
        	// load based on parsed content
        	Log.w("INFO", "PARSE JSON");
        	HttpUtils.parseJsonList(content, dataSource, tableName, params);

        	// queryList returns null when no rows match. showItems then leaves the screen
        	// unchanged.
        	ArrayList<HashMap<String, Object>> items = dataSource.queryList(params);

            Log.w("INFO", "RENDERING");
           showItems(items);
        	break;
        	
    	case 101:
    		HttpUtils.parseJsonList(content, dataSource, "news", params);
    		ArrayList<HashMap<String, Object>> moreItems = dataSource.queryList(params);
    		if (moreItems != null) {
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    				this.items.addAll(moreItems);
    			} else {
    				for (HashMap<String, Object> item : moreItems) {
    					this.items.add(item);
    				}
    			}
    		}
    		// The whole accumulated list is rendered again, not just the new page.
    		showItems(this.items);
    		// a short page means there is nothing more to load
    		if (moreItems == null || moreItems.size() < pageSize) {
    			hideLoadMoreFooter();
    		}
    		break;
    	}
    	// Runs for every operation code, including codes not handled above.
    	progressDialog.dismiss();
    	
    }
    
    protected void renderList(ArrayList<HashMap<String, Object>> items){
    	// SimpleAdapter pairs fromColumns keys with toViews ids by position inside itemLayout.
    	adapter = new SimpleAdapter(this, items, itemLayout,
                fromColumns, toViews);
        listView.setAdapter(adapter);
    }

    protected void showItems(ArrayList<HashMap<String, Object>> items) {
    	// A null or empty list keeps the previous adapter and items.
    	if (items != null && items.size() > 0) {
            renderList(items);
         this.items = items;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick(parent, view, position, id);
            }

        });
        
        // Loading
        if (items.size() >= pageOffset + pageSize) {
        	// With pageSize 25 and offset 0, 25 rows show the footer and 24 hide it. After one
        	// loadMore (offset 25), 50 rows are needed.
        	showLoadMoreFooter();
        } else {
        	hideLoadMoreFooter();
        }
    	}
    }

    protected void initHelper() {
    	helper = new SyncManager(this);
    }
    
    ////////////////////////////////
    //
    // DATA PAGING
    //
    ////////////////////////////////
    
    /**
     * Used while paging data
     */
    protected View footerView;
    protected int pageOffset = 0, pageSize = 25;
	protected ArrayList<KeyValue> params;

    public void showLoadMoreFooter(){
    	// Once hideLoadMoreFooter has nulled footerView, the footer cannot return unless a
    	// subclass assigns a new view.
    	if (footerView == null) return;
    	
    	footerView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				loadMore(v);	
			}
		});
    	listView.addFooterView(footerView);
    }
    
    /**
     * Expects the "start" pair to be the last element of params. First call: offset 0 becomes 25
     * and start=25 is added; next call replaces it with start=50.
     */
    public void loadMore(View v) {
    	// replace the previous paging parameter with the next offset
    	if (pageOffset > 0) {
    		params.remove(params.size() - 1);
    	}
    	pageOffset += pageSize;
    	params.add(new NameValuePair( "start" , Integer.toString(pageOffset)) );

		// The reply comes back through onComplete with code 101.
		progressDialog = HttpUtils.sendRequest(url, params, this, 101);
    }
    
    /**
     * Remove footer from list view
     */
    public void hideLoadMoreFooter() {
    	if(footerView != null) {
    		listView.removeFooterView(footerView);
    		// Clearing the reference makes later show or hide calls do nothing.
    		footerView = null;
    	}
    }
    
    public void openTrophyList() {
		Intent i = new Intent(this, TrophyListActivity.class);
		startActivity(i);
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must contain android.R.id.list, which listView is looked up by below.
		setContentView(R.layout.lo_list);
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
            // Unlike the other bases, there is no null check, so an activity without a support
            // action bar fails here.
            actionBar.setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM);
            LayoutInflater inflater = getLayoutInflater();
            View customView = inflater.inflate(R.layout.actionbar, null);
            actionBar.setCustomView(customView);
            
            ((Toolbar)customView.getParent()).setContentInsetsAbsolute(0,0);
            
            TextView title = (TextView) findViewById(R.id.txtWindowTitle);
            
            title.setText(getTitle());
		}
		
        listView = (ListView) findViewById(android.R.id.list);
        // Starts empty. The start pair and any subclass filters are added to this list.
        params = new ArrayList<KeyValue>();
        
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
    public void startActivity(Intent i) {
    	super.startActivity(i);
    	UiUtils.slideInRight(this);
    }
}
