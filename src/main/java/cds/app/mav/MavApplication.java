/*
 * Stores the application Context in a static field when the app's Application object is created,
 * so code without its own Context can read it.
 */
package cds.app.mav;

import android.app.Application;
import android.content.Context;

public class MavApplication extends Application {
	public static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

}
