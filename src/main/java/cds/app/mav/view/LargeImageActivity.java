package cds.app.mav.view;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import cds.app.mav.R;
import app.net.tasks.ImageLoadTask;
import app.storage.BaseActivity;

/**
 * Full-screen image with drag and pinch handling applied to drawMatrix.
 */
public class LargeImageActivity extends BaseActivity implements View.OnTouchListener {

	// These matrices will be used to scale points of the image
	Matrix drawMatrix;
	Matrix savedMatrix;

	// what the user is doing: 1 = drag, 2 = zoom, 3 = none
	int mode;

	// starting midPoint and pinch distance
	PointF startPoint;
	PointF midPoint;
	float oldDistance;

	// screen centre coordinates
	private float centerX, centerY;

	private ImageView imageView;

	// drawable and modified bitmap
	private Bitmap originalBitmap, scaledBitmap;

	// values to store bitmap width and height
	int bitmapWidth, bitmapHeight;

	// values to handle image left/top displacement
	int offsetX, offsetY;


	/**
	 * Distance between the first two pointers, so it needs two pointers down. Points (0,0) and
	 * (3,4) give 5.
	 */
	private float spacing(MotionEvent event) {
		float h = event.getX(0) - event.getX(1);
		float v = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(h * h + v * v);
	}

	/**
	 * Average of the first two pointers. Points (0,0) and (4,2) give (2,1).
	 */
	private void computeMidPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_large_image);

		NavBarHelper.setupTabBar(this);

		// Retrieve the ImageView used to contain the drawable
		imageView = (ImageView) findViewById(R.id.imgLarge);

		// load the image passed in by the caller
		String photoUrl = getIntent().getStringExtra("_image");
		try {
			ImageLoadTask imageLoader = new ImageLoadTask(this);
			imageLoader.execute(photoUrl);
			// get() waits for the load task to finish; its result is cast to Uri. Any failure is
			// swallowed here.
			originalBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), (Uri) imageLoader.get());
		} catch (Exception e) {

		}
		// Nothing to show when the image could not be fetched or read
		if (originalBitmap == null) {
			finish();
			return;
		}

		// compute screen center coordinates

		Display display = getWindowManager().getDefaultDisplay();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Point windowSize = new Point();
			display.getSize(windowSize);
			// The halving is integer division done before the float conversion. A width of 1081
			// gives 540.
			centerX = windowSize.x / 2;
			centerY = windowSize.y / 2;

			// values to handle image left/top displacement
			offsetX = (int) imageView.getX();
			offsetY = (int) imageView.getY();
		} else {
			centerX = display.getWidth() / 2;
			centerY = display.getHeight() / 2;

			// values to handle image left/top displacement
			offsetX = imageView.getLeft();
			offsetY = imageView.getTop();
		}
		/*
		 * Set the ScaleType to MATRIX. The view draws the image through
		 * drawMatrix, which drag and pinch change.
		 */
		imageView.setScaleType(ImageView.ScaleType.MATRIX);

		// store bitmap width and height
		bitmapWidth = originalBitmap.getWidth();
		bitmapHeight = originalBitmap.getHeight();

		// Scale matrices
		// the scaling is centred on the screen center
		drawMatrix = new Matrix();
		savedMatrix = new Matrix();

		// Doubles the scale about the screen centre. createBitmap applies this matrix to the
		// pixels it copies.
		drawMatrix.setScale(2, 2, centerX, centerY);

		// modify original bitmap according to draw matrix
		scaledBitmap = Bitmap.createBitmap(originalBitmap, offsetX, offsetY,
				bitmapWidth, bitmapHeight, drawMatrix, true);
		imageView.setImageBitmap(scaledBitmap);
		// the scaled image starts centred on the screen
		drawMatrix.setTranslate(centerX - scaledBitmap.getWidth() / 2, centerY - scaledBitmap.getHeight() / 2);
		imageView.setImageMatrix(drawMatrix);

		startPoint = new PointF();
		midPoint = new PointF();

		// configure listener interface for this activity
		imageView.setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();

		// handles user interaction
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(drawMatrix);
			startPoint.set(event.getX(), event.getY());
			mode = 1;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDistance = spacing(event);
			if (oldDistance > 5f) {
				savedMatrix.set(drawMatrix);
				computeMidPoint(midPoint, event);
				mode = 2;
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// turn off any mode
			mode = 3;
			break;

		case MotionEvent.ACTION_MOVE:
			// Each move starts again from savedMatrix, so the translation is the total since the
			// down event, not a per-move step.
			if (mode == 1) {
				drawMatrix.set(savedMatrix);
				float dx = event.getX() - startPoint.x;
				float dy = event.getY() - startPoint.y;
				drawMatrix.postTranslate(dx, dy);
			} else if (mode == 2) {
				float newDistance = spacing(event);
				// The 5px floor keeps the scale away from a near-zero distance.
				if (newDistance > 5f) {
					drawMatrix.set(savedMatrix);
					// Scale is relative to the spacing at pointer-down. 100px growing to 150px
					// gives 1.5.
					float scale = newDistance / oldDistance;
					drawMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
					computeMidPoint(midPoint, event);
				}
			}
			break;
		}
		imageView.setImageMatrix(drawMatrix);

		// Returning true keeps the later events of the gesture coming to this listener.
		return true;
	}
}
