/*
 * Fetches an image from a URL into a local photo file, records it in ImageTable, and on the UI
 * thread draws it into the given view before notifying the listener. loadImage derives the file
 * name from the URL, downloads only when that file is absent, and returns a file Uri or null.
 * showImage then receives that Uri. The url, localPath and params fields are written on the
 * background thread and read by showImage afterwards. setSmall takes effect only if it is called
 * before the task finishes.
 */
package app.net.tasks;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import app.media.KeyValue;
import app.media.MediaUtils;
import app.media.NameValuePair;
import cds.app.mav.db.ImageTable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class ImageLoadTask extends AsyncTask<String, Void, Uri> {
	
	private String url;
    private String localPath;

	private ArrayList<KeyValue> params;
	
	private ResultCallback listener = null;

    private boolean videoThumbnail;

	private int position;
	private Context context;
	private View view = null;

    private boolean small;

    public ImageLoadTask(Context context) {
        this.listener = null;
        params = new ArrayList<KeyValue>(1);
        this.context = context;
        videoThumbnail = false;
    }
	
	public ImageLoadTask(ResultCallback listener, Context context, int position, View view) {
        this.listener = listener;
        this.position = position;
        this.context = context;
        params = new ArrayList<KeyValue>(1);
        this.view = view;
        videoThumbnail = false;
    }

	public ImageLoadTask(ResultCallback listener, Context context, int position, View view, boolean videoThumbnail) {
		this.listener = listener;
		this.position = position;
		this.context = context;
	    params = new ArrayList<KeyValue>(1);
	    this.view = view;
	    this.videoThumbnail = videoThumbnail;
	}
	
	/**
	* Downloading file in background thread
	* */
	private long downloadFile(String path, String url) {
        // Returns the byte count, or -1 on any failure, in which case the partial file is deleted.
        int count;
        long total = 0;
        byte data[] = new byte[1024];
        InputStream input = null;
        OutputStream output = null;

        try {
            URL fetchUrl = new URL(url);

            input = new BufferedInputStream(fetchUrl.openStream());
            output = new FileOutputStream(path);

            while ((count = input.read(data, 0, 1024)) != -1) {
            	total += count;
            	output.write(data, 0, count);
            }
        } catch (MalformedURLException e) {
        	total = -1;
        } catch (IOException e) {
			total = -1;
		} finally {
			try {
				if (input != null) {
					input.close();
				}
				if (output != null) {
					output.close();
				}
			} catch (IOException e) { }
		}
        // a failed download leaves no partial file behind
        if (total < 0) {
        	new File(path).delete();
        }
        
        return total;
    }
	
	
	protected Uri loadImage(String... params) {
		Uri imageUri = null;
		
		url = params[0];
		
		// params goes to the listener, so it carries the requested URL back with the result.
		this.params.add(new NameValuePair("url", url));
		
		try {
            ImageTable imageTable = new ImageTable(context);

			Log.w("LOAD IMAGE", url);

            // Keeps the text from the slash after "images", with slashes turned into underscores;
            // ".../images/a/b.jpg" gives "_a_b.jpg". With no "images/" in the URL, indexOf gives
            // -1 and the name starts at index 5.
            String fileName = url.substring(url.indexOf("images/") + 6).replace('/', '_');

            // context must be an Activity, because it is cast to one.
            File f = MediaUtils.createPhotoFile(fileName, true, (Activity)context);
            if (f == null) {
                Log.w("LOAD IMAGE", "LOAD IMAGE FAILED (NO FILE RETURNRED");
            } else {

                String path = f.getPath();

                File imageFile = new File(path);
                localPath = imageFile.getAbsolutePath();

                if (!imageFile.exists()) {
                	imageFile.getParentFile().mkdirs();

                    // download the file
                    System.out.println("GETTING IMAGE FROM " + url + " TO " + localPath);
                    // A failed download returns null, so showImage does nothing and the listener
                    // is not called.
                    long size = downloadFile(localPath, url);
                    if (size < 0) {
                        return null;
                    }

                    imageTable.open();
                    // Size is stored in whole kilobytes by integer division, so 2500 bytes store
                    // 2.
                    imageTable.saveImage(url, localPath, size / 1024);
                    imageTable.close();
                } else {
                    imageTable.open();
                    // A file already on disk is not fetched again; only its table entry is
                    // updated.
                    imageTable.markImageUpdated(url, path);
                    imageTable.close();
                }

                imageUri = Uri.fromFile(imageFile);
            }

		} catch (Exception ex) {
			ex.printStackTrace();
			imageUri = null;
		}

		return imageUri;
	}

    public void setSmall() {
        small = true;
    }


    protected void showImage(Uri imageUri) {

        // Nothing happens for a null Uri or a null listener, not even drawing.
        if (listener != null && imageUri != null) {
            // skip views that have since been tagged with another URL
            if (view != null && (view.getTag() == null || url.equals(view.getTag()))) {

                if (videoThumbnail) {

                    // Video frames are cropped to 400×400 in small mode and 600×400 otherwise, and
                    // the view must be an ImageView.
                    if (small) {
                        Bitmap b = ThumbnailUtils.extractThumbnail(ThumbnailUtils.createVideoThumbnail(localPath, MediaStore.Images.Thumbnails.MINI_KIND), 400, 400);
                        ((ImageView)view).setImageBitmap(b);
                    } else {
                        Bitmap b = ThumbnailUtils.extractThumbnail(ThumbnailUtils.createVideoThumbnail(localPath, MediaStore.Images.Thumbnails.MINI_KIND), 600, 400);
                        ((ImageView)view).setImageBitmap(b);
                    }

                } else {
                    MediaUtils.showImageScaled((ImageView) view, imageUri.getPath(), small);
                }

                view.setVisibility(View.VISIBLE);
            }

            // The listener is called even when the view was skipped because it now shows another
            // URL.
            listener.onComplete(imageUri, position, params);
        }
    }


	@Override
	protected Uri doInBackground(String... params) {
		return loadImage(params);
	}
	
	@Override
	protected void onPostExecute(Uri param) {
		showImage(param);
	}

}
