/*
 * Sends form fields and files as a multipart request on a background thread, then passes the
 * server's reply, the tag and the field list to the listener on the UI thread. upload builds the
 * request with MultipartUploader and reads the reply through HttpUtils.executePost in multipart
 * mode, which writes nothing more.
 */
package app.net.tasks;

import android.os.AsyncTask;

import app.media.KeyValue;
import cds.app.mav.MultipartUploader;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

public class UploadTask extends AsyncTask<String, Void, String>{

    private ResultCallback listener = null;

    private int tag;

    private String fieldName;
    private boolean multiple;
    private ArrayList<KeyValue> params;

    private File[] files;
    private MultipartUploader multipart = null;


    public UploadTask() {

    }

    public UploadTask(ArrayList<KeyValue> params, ResultCallback listener, int tag, File[] files, String fieldName, boolean multiple) {
        this.listener = listener;
        this.tag = tag;

        this.params = params;
        this.files = files;
        this.fieldName = fieldName;
        this.multiple = multiple;
    }

    protected String upload(String... args) {

        String response = "";

        try {
            String requestURL = args[0];

            multipart = new MultipartUploader(requestURL, "UTF-8");

            for (KeyValue nvp : params) {
                String value = nvp.getValue();
                // Fields with a null value are left out of the form.
                if (value != null) {
                    multipart.addFormField(nvp.getKey(), value);
                }
            }

            int i = 0;
            // In multiple mode the parts are named fieldName[0], fieldName[1] and so on; otherwise
            // only the first file is sent, and none when the array is null or empty.
            if (multiple) {
                for (File f : files) {
                    multipart.addFilePart(fieldName + "[" + i + "]", f);
                    i++;
                }
            } else if (files != null && files.length > 0) {
                multipart.addFilePart(fieldName, files[0]);
            }

            multipart.finish();

            HttpURLConnection conn = multipart.getConnection();

            // Gives the body, or "ERROR!" for a non-200 status.
            response = HttpUtils.executePost(conn, params, true);

        } catch (IOException ex) {
            ex.printStackTrace();
            // An IOException while building the request yields this text instead of a reply.
            response = "ERROR CREATING UPLOAD";
        }

        return response;
    }


    protected void deliverResult(String response) {
    	if (listener != null) {
        	listener.onComplete(response, tag, params);
        }
    }


    @Override
    protected String doInBackground(String... params) {
        return upload(params);
    }

    @Override
    protected void onPostExecute(String param) {
    	deliverResult(param);
    }


}
