/*
 * Downloads one named file from the service into the app's private "MAV" directory on a background
 * thread, then reports the local path to a callback on the UI thread. fetchFile builds the URL
 * with HttpUtils.buildUrl, stores the destination in the path field and streams the bytes through
 * downloadToFile. onPostExecute then passes that path and the tag to the listener.
 */
package app.net.tasks;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownloadTask extends AsyncTask<String, Void, Void> {
	private Context context;
    private String path;

    private ResultCallback listener = null;

    private int tag;

    public FileDownloadTask() {

    }

    public FileDownloadTask(ResultCallback listener, Context context, int tag) {
        this.listener = listener;
        this.tag = tag;
        this.context = context;
    }

    /**
     * Copies the URL's body to destPath in 1024-byte chunks and returns the byte count; for
     * example, 2500 bytes arrive as reads of 1024, 1024 and 452. Errors are only logged, so a
     * failed download returns the bytes counted so far, and 0 for a malformed URL.
     */
    private long downloadToFile(String destPath, String url) {
        int count;

        long total = 0;

        byte data[] = new byte[1024];

        InputStream input = null;
        OutputStream output = null;

        try {

            URL fetchUrl = new URL(url);

            input = new BufferedInputStream(fetchUrl.openStream());
            output = new FileOutputStream(destPath);

            while ((count = input.read(data, 0, 1024)) != -1) {
                total += count;
                output.write(data, 0, count);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e)	{
            e.printStackTrace();
            // a download cut short leaves no partial file behind
            if (output != null) {
                new File(destPath).delete();
            }
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return total;
    }


    protected Void fetchFile(String... params) {

        String fileName = params[0];

        String url = HttpUtils.buildUrl(context, fileName);

        try {
            String destDir = context.getDir("MAV", Context.MODE_PRIVATE).getAbsolutePath();

            // This is set before the download starts, so onFileReady reports this path whether or
            // not the download succeeded.
            path = destDir + "/" + fileName;
            File imageFile = new File(path);
            String destination = imageFile.getAbsolutePath();

            downloadToFile(destination, url);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }


    /**
     * Runs on the UI thread, passing a null result and a null params list.
     */
    protected void onFileReady(Void param) {
        if (listener != null) {
        	listener.onComplete(path, tag, null);
        }
    }

    @Override
    protected Void doInBackground(String... params) {
        return fetchFile(params);
    }

    @Override
    protected void onPostExecute(Void param) {
        onFileReady(param);
    }


}
