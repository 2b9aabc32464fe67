/*
 * Shows the app version and three HTML about pages, each downloaded into a WebView in a fixed
 * chain. onCreate fetches About_mav.html with request code 0, and each onComplete loads its page
 * and starts the next fetch (about_app.html as 1, about_walks.html as 2), so the pages arrive one
 * after another. Every result is read as a local file path by readTextResource, which falls back
 * to the bundled raw about page. The single progressDialog field is replaced on each fetch and
 * dismissed when that fetch completes.
 */
package cds.app.mav.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import cds.app.mav.R;
import app.net.tasks.FileDownloadTask;
import app.net.tasks.ResultCallback;
import app.storage.BaseActivity;
import app.media.KeyValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class AboutActivity extends BaseActivity implements ResultCallback {

	private ProgressDialog progressDialog;


	/**
	 * Reads the whole text at the given path when that file exists, otherwise the raw about
	 * resource, appending a newline after every line; an IOException yields null. The path must
	 * not be null, since the File constructor rejects it.
	 */
	public static String readTextResource(Context con, String url) {
		String result = null;

		try {
			BufferedReader reader;
			File f = new File(url);
			if (f.exists()) {
				reader = new BufferedReader( new FileReader(f) );
			} else {
				Resources res = con.getResources();
				InputStream in_s = res.openRawResource(R.raw.about);
				InputStreamReader isr = new InputStreamReader(in_s);
				reader = new BufferedReader(isr);
			}

			StringBuilder builder = new StringBuilder();

			String line = null;
			while ((line = reader.readLine()) != null) {
				builder.append(line).append('\n');
			}

			reader.close();

			result = builder.toString();

		} catch (IOException ioe) {
			result = null;
		}

		return result;
	}

	// result returns the full local path to the file
	@Override
	public void onComplete(Object result, int requestCode, ArrayList<KeyValue> callbackData) {

		switch (requestCode) {
		case 0:
			// about mav tab
			WebView wv_mav = (WebView) findViewById(R.id.txtAboutMav);
			wv_mav.loadData(readTextResource(this, (String) result), "text/html", null);
			// Dismiss before fetchPage: fetchPage stores the next dialog in the same field, so
			// dismissing afterwards would close the new dialog and leave this one showing.
			progressDialog.dismiss();
			fetchPage("about_app.html", 1);
			break;
		case 1:
			// about app tab
			WebView wv_app = (WebView) findViewById(R.id.txtAboutApp);
			wv_app.loadData(readTextResource(this, (String) result), "text/html", null);
			progressDialog.dismiss();
			fetchPage("about_walks.html", 2);
			break;
		case 2:
			// about walks tab
			WebView wv_walks = (WebView) findViewById(R.id.txtAboutWalks);
			wv_walks.loadData(readTextResource(this, (String) result), "text/html", null);
			progressDialog.dismiss();
			break;
		}

	}

	/**
	 * @param url - page to download
	 * @param requestCode - passed to onComplete callback, to route the result
	 */
	public void fetchPage(String url, int requestCode) {
		FileDownloadTask task = new FileDownloadTask(this, this, requestCode);
		String[] params = new String[1];

		params[0] = url;

		try {
			task.execute(params);
			progressDialog = ProgressDialog.show(this, "Synchronsing...", null, true, false);
			System.out.println("HERE");
		} catch (Exception e) {
			progressDialog.dismiss();
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		try {
			((TextView) findViewById(R.id.txtAboutVersion)).setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Starts the chain with request code 0; the later pages are fetched from onComplete.
		fetchPage("About_mav.html", 0);
	}

}
