package com.mivorio.dev22397.app218710;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.util.Random;

/**
 * Fullscreen splash that launches the app after a random delay. scheduleLaunch can override that
 * delay.
 */
public class SplashScreenActivity extends Activity {
	// Singleton instance reference
	private static SplashScreenActivity instance = null;

	final private String tag = "SplashScreenActivity";

	private Handler handler;

	/**
	 * Launch waits for AdManager.beforeLaunch's callback. If starting the next activity throws,
	 * the splash still finishes.
	 */
	private Runnable launchRunnable = new Runnable() {
		@Override
		public void run() {
			// Tell the ad library to perform any pre-launch actions, then run the callback to complete the act of launching
			AdManager.beforeLaunch(SplashScreenActivity.this, new Runnable() {

				@Override
				public void run() {
					try {
						Intent intent = new Intent(SplashScreenActivity.this, Class.forName(getPackageName() + ".DashboardActivity"));
						startActivity(intent);
					} catch (Exception e) {
					}

					// finish is posted, so it runs after the current callback returns.
					handler.post(new Runnable() {
						@Override
						public void run() {
							SplashScreenActivity.this.finish();
						}
					});
				}
			});
		}
	};

	private boolean delayScheduled = false;

	private long startTime;

	final String assetPath = "";
	final int loadingCircleSize = 0;
	final int paddingBottom = 0;
	final int paddingStart = 0;
	final int paddingEnd = 0;
	final int marginTop = 0;
	final int marginBottom = 0;
    final String loadingCircleColor = "#FFFFFF";
    final long minDelay = 0L;
    final long maxDelay = 0L;
    final String emptyLabel = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		instance = this;
		handler = new Handler();

		// Notify the ad library that we've been created
		AdManager.onActivityCreated(this);

		// Hide both the navigation bar and the status bar.
		final View decorView = getWindow().getDecorView();
		// Immersive fullscreen hides both bars; onStop restores the stable layout flags.
		int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
				| View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
				| View.SYSTEM_UI_FLAG_IMMERSIVE;
		decorView.setSystemUiVisibility(uiOptions);

		setContentView(R.layout.splash);
		final ImageView splashView = (ImageView) findViewById(R.id.splash_view);
		final ImageView splashIconHolder = (ImageView) findViewById(R.id.splash_icon_holder);

		// Find the loading progress bar
		final ProgressBar loadingCircle = (ProgressBar) findViewById(R.id.splash_loading_circle);

		// Load the background image
		try {
			InputStream stream = getAssets().open(assetPath);
			try {
				splashView.setImageBitmap(BitmapFactory.decodeStream(stream));
			} finally {
				stream.close();
			}
			splashIconHolder.setVisibility(View.GONE);
		} catch (Exception e) {
		}

		// Posted so it runs after layout, when the view has a size and image matrix for
		// computeImageBounds to read.
		loadingCircle.post(new Runnable() {
			@Override
			public void run() {
				// Colour the loading progress circle
				loadingCircle.getIndeterminateDrawable().setColorFilter(Color.parseColor(loadingCircleColor), PorterDuff.Mode.MULTIPLY);

				// Position the progress circle relative to the splash image
				Object[] boundsData = computeImageBounds(splashView);

				float scaleX = (float) boundsData[6];
				float scaleY = (float) boundsData[7];

				int x = clampCoordinate(scaleX, (int) boundsData[0], (int) boundsData[8]);
				int y = clampCoordinate(scaleY, (int) boundsData[1], (int) boundsData[9]);
				int size = Math.round(scaleX * loadingCircleSize);

				loadingCircle.setX(x);
				loadingCircle.setY(y);
				ViewGroup.LayoutParams params = loadingCircle.getLayoutParams();
				params.height = size;
				params.width = size;
				loadingCircle.setLayoutParams(params);
			}
		});

		// Record the start time
		startTime = System.currentTimeMillis();

		// Schedule the launch of the app; scheduleLaunch() can pre-empt this
		if (!delayScheduled) {
			delayScheduled = true;
			handler.postDelayed(launchRunnable, randomDelay(minDelay, maxDelay));
		}
	}

	/**
	 * Returns a value in min..max inclusive. Example: 1000 and 3000 give 1000 to 3000. Needs max
	 * >= min, otherwise nextInt throws, and max - min must fit in an int.
	 */
	private static long randomDelay(long min, long max) {
		final Random r = new Random();
		return r.nextInt((int) (max - min) + 1) + (int) min;
	}

	/**
	 * Limits the result to the range 0..max.
	 */
	static public int clampCoordinate(float scale, int base, int max) {
		int coord = base + Math.round(scale * 0.0f);
		if (coord < 0) return 0;
		if (coord > max) return max;
		return coord;
	}

	/**
	 * Compute the crop values from the scale value as reported by getImageMatrix
	 *
	 * @param myView The view containing the master asset or crop image
	 * @return An array of object containing the final render bounds and the underlying resource bounds, in the pattern:
	 *		0 - Left
	 *		1 - Top
	 *		2 - Width
	 *		3 - Height
	 *		4 - Intrinsic Width
	 *		5 - Intrinsic Height
	 *		6 - ScaleX
	 *		7 - ScaleY
	 *		8 - View Width
	 *		9 - View Height
	 *	or null if the view has no drawable
	 */
	public static Object[] computeImageBounds(ImageView myView) {
		// Assumes the image is centred. Example: scale 0.5 and intrinsic width 800 give a 400 px
		// image; in a 600 px view, left is 100. A cropped image larger than the view gives a
		// negative left.
		Object[] boundsData = null;

		if (myView != null && myView.getDrawable() != null) {
			// Get the scale from the image matrix
			Matrix matrix = myView.getImageMatrix();
			float[] matrixValues = new float[9];
			matrix.getValues(matrixValues);
			// Indices 0 and 4 of the matrix are the X and Y scale; skew is ignored.
			float scaleX = matrixValues[0];
			float scaleY = matrixValues[4];

			Drawable myDrawable = myView.getDrawable();
			int intrinsicWidth = myDrawable.getIntrinsicWidth();
			int intrinsicHeight = myDrawable.getIntrinsicHeight();

			// Prepare to calculate the bounds of the View
			int drawableWidth = Math.round(scaleX * intrinsicWidth);
			int drawableHeight = Math.round(scaleY * intrinsicHeight);
			int viewWidth = myView.getWidth();
			int viewHeight = myView.getHeight();

			// Compute the actual view bounds relative to the parent view
			int cropLeft = (viewWidth - drawableWidth) / 2;
			int cropTop = (viewHeight - drawableHeight) / 2;
			int cropWidth = drawableWidth;
			int cropHeight = drawableHeight;

			boundsData = new Object[10];
			boundsData[0] = cropLeft;
			boundsData[1] = cropTop;
			boundsData[2] = cropWidth;
			boundsData[3] = cropHeight;
			boundsData[4] = intrinsicWidth;
			boundsData[5] = intrinsicHeight;
			boundsData[6] = scaleX;
			boundsData[7] = scaleY;
			boundsData[8] = viewWidth;
			boundsData[9] = viewHeight;
		}

		return boundsData;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		instance = null;
		AdManager.onActivityDestroyed(this);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Notify the ad library that we've started
		AdManager.onActivityStarted(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		instance = null;

		// Return to visible layout
		final View decorView = getWindow().getDecorView();
		int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		decorView.setSystemUiVisibility(uiOptions);
	}

	/**
	 *  Immediately schedule the launch of the app to start in the specified delay, or pre-empt any delayed launch if set.
	 */
	public static void scheduleLaunch(long min, long max) {
		SplashScreenActivity activity = instance;
		if (activity != null) {
			// Time already spent on the splash counts toward the delay. Example: a 3000 ms draw
			// after 1200 ms elapsed leaves 1800; the result is never negative.
			long delay = Math.max(0, (randomDelay(min, max) - (System.currentTimeMillis() - activity.startTime)));

			// Removing before reposting keeps only one launch pending.
			activity.handler.removeCallbacks(activity.launchRunnable);
			activity.handler.postDelayed(activity.launchRunnable, delay);

			activity.delayScheduled = true;
		}
	}
}
