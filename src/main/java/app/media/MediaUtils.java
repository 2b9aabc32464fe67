/*
 * Static helpers for the app's photos and videos. They build a destination file under shared
 * external storage, resolve a content Uri to a file path through MediaStore, copy a picked video,
 * open media in a viewer, and decode images scaled down and turned upright by their EXIF
 * orientation. showImageScaled and rotateAndSaveImage both take their rotation matrix from
 * getExifRotation. showImageScaled also uses calculateSampleSize to pick a decode factor from
 * bounds read in a first pass. Failures are printed, logged or shown as a toast, and lead to a
 * null result or to no action rather than to an exception reaching the caller.
 */
package app.media;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import app.net.tasks.ImageLoadTask;
import app.net.tasks.ResultCallback;
import cds.app.mav.db.ImageTable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MediaUtils {
	
	/**
	 * Request code handed to ActivityCompat.requestPermissions in createPhotoFile.
	 */
	private static int permissionRequestCode =0;

    /**
     * Reads bounds already decoded into options and doubles a power-of-two factor while half of
     * both dimensions, divided by it, still exceed the requested size; it then returns twice that
     * factor. Example: a 4000x3000 image for 400x400 gives halves 2000x1500, so the factor goes 1,
     * 2, 4, and 375 is not above 400, so the loop stops at 4 and 8 is returned. An image already
     * within bounds still returns 2.
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize*2;
    }

	public static Uri createPhotoUri(String photoName, Activity activity) {
		File photoFile = createPhotoFile(photoName, false, activity);
		return photoFile == null ? null : Uri.fromFile(photoFile);
	}
	
	/**
	 * Returns a File named fileName in a "Mav" directory, the external storage root when
	 * useExternal is true and the public Pictures directory otherwise; only the directory is
	 * created, never the file itself. Null is returned, with a toast, when storage is not mounted
	 * or the directory cannot be made.
	 */
	public static File createPhotoFile(String fileName, boolean useExternal, Activity activity) {
		File dir = null;

        // requestPermissions only starts the system prompt and returns at once, so the method
        // carries on to the storage checks without the user's answer.
        int rc = android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (rc == PackageManager.PERMISSION_DENIED) {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(activity,permissions,permissionRequestCode);
            if(permissionRequestCode == -1) {
                return null;
            }
        }

        if (! Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Log.w("CREATE FILE", "SD CARD NOT MOUNTED");
			UiUtils.showToast("NO SD CARD. Please insert and SD card to allow app to function correcly", Toast.LENGTH_SHORT);
            return null;
		} 
		
        if (useExternal) {
            dir = new File(Environment.getExternalStorageDirectory(), "Mav");
        } else {
            dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Mav");
        }

        if (!dir.exists()) {
            // mkdirs also creates missing parents; a false result is reported to the user as a
            // lack of space.
            if (!dir.mkdirs()) {
                Log.d("CREATE FILE", "failed to create directory");
                UiUtils.showToast("Insufficient space available on device. App may not function correctly", Toast.LENGTH_SHORT);
                return null;
            }
        }

        return new File(dir.getPath() + File.separator + fileName);
    }
	
	/**
	 * Reads the MediaStore DATA column, the file path, from the first row returned for contentUri;
	 * if the resolver returns no cursor the result is null.
	 */
	public static String getPathFromUri(Uri contentUri, Activity activity) {  
        String[] proj = { MediaStore.Images.Media.DATA };
        String fileName = null;
        Cursor cursor = activity.getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor != null) {
        	cursor.moveToFirst();
        	int column_index = cursor.getColumnIndexOrThrow(proj[0]);
        	fileName = cursor.getString(column_index);
            cursor.close();
        }
        
        return fileName;
    }

    /**
     * Resolves selectedImage to a file path through the video DATA column and copies that file
     * byte for byte, 1 KB at a time, to the path of targetVideoUri. IO errors are printed and
     * leave whatever part was already written.
     */
    public static void copyVideo(Context context, Uri selectedImage, Uri targetVideoUri) {
        String[] filePathColumn = { MediaStore.Video.Media.DATA };
        Cursor cursor = context.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            cursor.moveToFirst();
            String videoPath = cursor.getString(columnIndex);
            cursor.close();
            String targetPath = targetVideoUri.getPath();
            // Copying a file onto itself would truncate it when the output stream opens, so equal
            // paths skip the copy.
            if (! videoPath.equals(targetPath)) {
                try {
                    File fileToCopy = new File(videoPath);
                    FileInputStream inStream = new FileInputStream(fileToCopy);

                    File newFile = new File(targetPath);
                    FileOutputStream outStream = new FileOutputStream(newFile);
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = inStream.read(buf)) > 0) {
                        outStream.write(buf, 0, len);
                    }
                    inStream.close();
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.w("WARN", "Unable to retrieve video");
        }
    }

    /**
     * Starts whatever activity handles ACTION_VIEW for a generic video or image MIME type;
     * startActivity throws ActivityNotFoundException if none is installed.
     */
    public static void openMedia(Context context, Uri photoUri, boolean isVideo) {
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(photoUri, isVideo ? "video/*" : "image/*");
        context.startActivity(intent);
    }

    /**
     * Looks the Uri up by id in ImageTable and closes the table before opening the viewer; an id
     * with no Uri does nothing.
     */
    public static void openMediaById(Context context, String id, boolean isVideo) {
        ImageTable imageTable = new ImageTable(context);
        imageTable.open();
        Uri photoUri = imageTable.getImageUri(id);
        imageTable.close();

        if (photoUri != null) {
            openMedia(context, photoUri, isVideo);
        }
    }

    public static void showImage(ImageView view, final String fileName) {
        showImageScaled(view, fileName, false);
    }

    /**
     * Clears and shows the view, then decodes in a Runnable posted 1 ms later, by which point the
     * view may have been measured. If its size is still zero, a 100x100 target is used for
     * thumbnails and 400x400 otherwise. The file is decoded twice, first for bounds and then
     * sampled, and the result is rotated by its EXIF matrix.
     */
    public static void showImageScaled(ImageView view, final String fileName, final boolean useThumbnail) {
        // An empty Uri clears the image shown before, so an old picture is not left visible while
        // the new one loads.
        view.setImageURI(Uri.parse(""));
        view.setVisibility(View.VISIBLE);
        final ImageView imageView = view;

        imageView.postDelayed(new Runnable() {

            @Override
            public void run() {
                Matrix matrix = MediaUtils.getExifRotation(fileName);
                int w = imageView.getWidth();
                int h = imageView.getHeight();
                if (w == 0 || h == 0) {
                    Log.w("SHOW IMAGE", "NO SIZE: " + fileName);
                    if (useThumbnail) {
                        h = w = 100;
                    } else {
                        w = 400;
                        h = 400;
                    }

                } else {
                    Log.w("SHOW IMAGE", "GOT SIZE: " + fileName + "( " + w + "," + h + ")");

                }

                Bitmap bm = null;
                BitmapFactory.Options options = new BitmapFactory.Options();

                try {
                    FileInputStream fs = new FileInputStream(fileName);

                    // With inJustDecodeBounds set, only outWidth and outHeight are filled in and
                    // no pixels are allocated, so bm stays null here.
                    options.inJustDecodeBounds = true;

                    bm = BitmapFactory.decodeStream(fs, null, options);
                    fs.close();

                    options.inSampleSize = MediaUtils.calculateSampleSize(options, w, h);
                    options.inJustDecodeBounds = false;
                    // A second stream is opened because the first decode has already consumed the
                    // first one.
                    FileInputStream fs2 = new FileInputStream(fileName);
                    bm = BitmapFactory.decodeStream(fs2, null, options);
                    if (bm != null) {
                        // For a 90 or 270 degree matrix the rotated copy has width and height
                        // swapped; filtering smooths the result.
                        bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                    }
                    fs2.close();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (useThumbnail) {
                    // extractThumbnail centre-crops the decoded bitmap to exactly 100x100 rather
                    // than only scaling it.
                    bm = ThumbnailUtils.extractThumbnail(bm, 100, 100);
                }

                imageView.setImageBitmap(bm);

            }

        }, 1);
    }

    public static void loadThumbnail(String fileName, View imageView, Context context, ResultCallback callback) {
        loadThumbnailScaled(fileName, imageView, context, callback, false);
    }

    /**
     * Hides the view, stores the file name as its tag and hands loading to an ImageLoadTask with
     * the callback and a value of 1000. A null or empty name leaves the view hidden and starts
     * nothing.
     */
    public static void loadThumbnailScaled(String fileName, View imageView, Context context, ResultCallback callback, boolean useThumbnail) {
        imageView.setVisibility(View.INVISIBLE);
        try {
            if (fileName != null && fileName.length() > 0) {

                imageView.setTag(fileName);
                new ImageLoadTask(callback, context, 1000, imageView, useThumbnail).execute(fileName);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Decodes at one eighth size, so a 4000x3000 photo becomes 500x375, and rotates it by its EXIF
     * orientation. It then overwrites the original file with a PNG of the result, whatever the
     * file's former format, and shows the bitmap in view when one is given.
     */
    public static void rotateAndSaveImage(String fileName, ImageView view) {
        try {
            Matrix matrix = getExifRotation(fileName);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 8;
            FileInputStream fs = new FileInputStream(fileName);
            Bitmap bm = BitmapFactory.decodeStream(fs, null, options);
            fs.close();
            // a file that is no image is left as it is
            if (bm == null) {
                return;
            }
            bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
            // The bitmap is encoded into memory first, so the file is opened for writing, and
            // truncated, only after encoding has finished.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
            OutputStream outStream = new FileOutputStream(fileName);
            out.writeTo(outStream);
            outStream.close();
            if (view != null) {
                view.setImageBitmap(bm);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the EXIF orientation tag to a rotation of 90, 180 or 270 degrees. Any other value,
     * including mirrored orientations and a missing tag that defaults to NORMAL, gives the
     * identity matrix. An unreadable file is printed and also returns the identity.
     */
    private static Matrix getExifRotation(String fileName) {
        Matrix matrix = new Matrix();
        try {
            ExifInterface exif = new ExifInterface(fileName);

            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            int rotate = 0;

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
            }
            Log.w("PHOTO", "ORIENTATION IS: " + orientation);

            matrix.postRotate(rotate);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return matrix;
    }
}
