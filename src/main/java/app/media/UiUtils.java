/*
 * Static UI helpers shared by the app's screens: timestamp formatting, window titles and
 * subtitles, transition animations, trophy icons, alert dialogs and toasts. The message helpers
 * all lead to showAlert, and the resource-id variants resolve their strings before calling it.
 * showToast finds its Activity through NavBarHelper rather than taking a context, and posts the
 * toast to that Activity's UI thread.
 */
package app.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cds.app.mav.R;
import cds.app.mav.db.TrophyTable;
import cds.app.mav.db.WalkTable;
import cds.app.mav.view.MenuActivity;
import cds.app.mav.view.NavBarHelper;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class UiUtils {

    public static boolean enabled = false;
    public static String lastMessage = null;
    public static String lastTitle = null;
    public static final Locale defaultLocale = Locale.US;

    public static String currentTimestamp() {
        Calendar c = Calendar.getInstance();
        return formatTimestamp(c);
    }

    /**
     * Produces "year-month-day hour:minute:second" with every field padded to at least two digits
     * and grouping turned off. Calendar's zero-based month is shifted up by one, so a MONTH of 2
     * prints as "03" and an hour of 9 as "09".
     */
    public static String formatTimestamp(Calendar c) {
        NumberFormat nFormat = NumberFormat.getInstance();
        nFormat.setMinimumIntegerDigits(2);
        nFormat.setGroupingUsed(false);

        return nFormat.format(c.get(Calendar.YEAR)) + "-" + nFormat.format(c.get(Calendar.MONTH) + 1) +
                "-" + nFormat.format(c.get(Calendar.DAY_OF_MONTH)) + " " +
                nFormat.format(c.get(Calendar.HOUR_OF_DAY)) + ":" + nFormat.format(c.get(Calendar.MINUTE)) +
                ":" + nFormat.format(c.get(Calendar.SECOND));
    }

    public static void slideInRight(Activity activity) {
        activity.overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
    }

    /**
     * On API levels above Honeycomb the text goes into the layout's own title TextView, if there
     * is one; on older levels the window's title is set instead.
     */
    public static void setWindowTitle(Activity activity, String title) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            TextView tv = (TextView) activity.findViewById(R.id.txtWindowTitle);
            if (tv != null) {
                tv.setText(title);
            }
        } else {
            activity.getWindow().setTitle(title);
        }



    }

    public static void setWindowTitles(Activity activity, String mainTitle, String subTitle) {
        setWindowTitle(activity, mainTitle);
        // The subtitle view is made visible only when it is set, and below that API level no
        // subtitle is shown at all.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            TextView tv = (TextView) activity.findViewById(R.id.txtWindowSubTitle);
            if (tv != null) {
                tv.setText(subTitle);
                tv.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The stop's walk title, read from WalkTable, becomes the main title and the stop's own title
     * the subtitle.
     */
    public static void showStopWindow(Activity activity, HashMap<String, Object> stop) {
        String title = (String)stop.get("stop_title");
        WalkTable wtable = new WalkTable(activity);
        wtable.open();
        String walkName = wtable.getTitle((String)stop.get("stop_walk_id"));
        UiUtils.setWindowTitles(activity, walkName, title);
        wtable.close();
    }

    public static void prepare(Context c) {

    }

    public static void dispose(Context c) {

    }

    public static void pause(Context c) {

    }

    public static void release(Context c) {

    }

    public static void refresh(Context c) {

    }

    public static void showMessageRes(Context context, int title, int message) {
        showMessageResWithFlag(context, title, message, false);
    }

    /**
     * A title id of 0 means the dialog has no title; the message id must be a real string
     * resource, or getString throws.
     */
    public static void showMessageResWithFlag(Context context, int title, int message, boolean finishOnDismiss) {
        String titleTxt = null;
        if (title != 0) {
            titleTxt = context.getResources().getString(title);
        }
        String messageTxt = context.getResources().getString(message);

        showAlert(context, titleTxt, messageTxt, finishOnDismiss);
    }

    public static void setTrophyIcon(Context context, ImageView icon, HashMap<String, Object> stop, int type, String walkId, String instanceId) {
        TrophyTable trophyTable = new TrophyTable(context);
        trophyTable.open();
        // With a null walkId the trophy is looked up by type and instanceId alone; otherwise the
        // walk is included in the lookup as well. The icon is gold if a trophy exists and grey if
        // not.
        boolean goldTrophy = walkId == null ? trophyTable.hasTrophy(type, instanceId) : trophyTable.hasTrophyWithInstance(type, walkId, instanceId);
        if (goldTrophy) {
            icon.setImageResource(R.drawable.ic_stat_trophy_gold);
        } else {
            icon.setImageResource(R.drawable.ic_stat_trophy_grey);
        }
        trophyTable.close();
    }

    public static void showMessage(Context context, String title, String message) {
        showAlert(context, title, message, false);
    }

    /**
     * Builds a non-cancelable alert with a single OK button. When finishOnDismiss is true, OK
     * finishes the calling screen, so the context must then be an Activity.
     */
    public static void showAlert(Context context, String title, String message, boolean finishOnDismiss) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        if (title != null) {
            alert.setTitle(title);
        }
        alert.setMessage(message);
        if (finishOnDismiss) {
            final Activity activity = (Activity)context;
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    activity.finish();
                }
            });
        } else {
            alert.setPositiveButton("OK", null);
        }
        alert.setCancelable(false);
        alert.show();
    }

    public static void showToast(final String message, final int length) {

        // Because the toast is posted through runOnUiThread, this can be called from background
        // threads; NavBarHelper must already hold an Activity.
        final Activity activity = NavBarHelper.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, length).show();
            }
        });
    }

    public static void slideInLeft(Activity activity) {
        activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
    }

    public static void setupTabBar(Context context) {
        // MenuActivity gets no tab bar; any other context is cast to Activity and must be one.
        if (context.getClass() != MenuActivity.class) {
            NavBarHelper.setupTabBar((Activity)context);
        }
    }

}
