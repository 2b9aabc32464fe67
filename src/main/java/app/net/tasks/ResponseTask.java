/*
 * Runs one prepared HttpURLConnection as a form POST through HttpUtils.send on a background
 * thread. It then hands the response text, the tag and the request parameters to the listener on
 * the UI thread. The params list given to the constructor serves both as the encoded body and as
 * what the listener receives.
 */
package app.net.tasks;

import android.os.AsyncTask;

import app.media.KeyValue;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class ResponseTask extends AsyncTask<HttpURLConnection, Void, String>{

    private ResultCallback listener = null;

    private ArrayList<KeyValue> params;

    private int tag;

    public ResponseTask() {

    }

    public ResponseTask(ResultCallback listener, int tag, ArrayList<KeyValue> params) {
        this.listener = listener;
        this.tag = tag;
        this.params = params;
    }

    /**
     * Only the first connection is used, and the result is either the body or "ERROR!".
     */
    protected String request(HttpURLConnection... conn) {
        return HttpUtils.send(conn[0], params);
    }

    protected void deliverResult(String response) {
        if (listener != null) {
            listener.onComplete(response, tag, params);
        }
    }

    @Override
    protected String doInBackground(HttpURLConnection... conn) {
        return request(conn);
    }

    @Override
    protected void onPostExecute(String param) {
        deliverResult(param);
    }


}
