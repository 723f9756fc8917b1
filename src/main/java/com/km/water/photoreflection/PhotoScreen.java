/*
 * Builds a looping water-reflection animation from the shared bitmap `StarterScreen.bmp`, then
 * lets the user export it as an animated GIF and share it. `onCreate` shows the source image and
 * calls `onEffect`. `onEffect` builds one frame per wave drawable on a worker thread, filling both
 * `mBitmapArrayList` and `animationDrawable`. It then uses `handler` to start the animation and
 * show the save button on the main thread. `onSave` later encodes the same frame list to a
 * timestamped GIF, also off the main thread, and posts a share chooser.
 */
package com.km.water.photoreflection;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.gifencoder.AnimatedGifEncoder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PhotoScreen extends Activity {

	private final static String TAG = "KM";
	private ImageView imageView = null;

	private Handler handler = null;
	private ImageView save = null;
	AdView adView = null;

	/**
	 * Every frame made by `reflection` is appended here. `createWaterReflectionEffect` reads it by
	 * index 0 to 5 and `saveFile` reads all of it. Nothing here clears it, so each `onEffect` run
	 * appends to what is already there.
	 */
	ArrayList<Bitmap> mBitmapArrayList = new ArrayList<Bitmap>();

	AnimationDrawable animationDrawable = new AnimationDrawable();

	/**
	 * The length of this array sets the frame count, six here, and `overlayWaveImage` uses the
	 * frame index to pick which wave is drawn.
	 */
	private int[] imageArray = new int[] { R.drawable.wave_1, R.drawable.wave_2, R.drawable.wave_3, R.drawable.wave_4, R.drawable.wave_5, R.drawable.wave_6 };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ghoster);

		imageView = findViewById(R.id.ghostView);
		imageView.setImageBitmap(StarterScreen.bmp);

		save = findViewById(R.id.topSave);

		// The `Handler` is created on the main thread, so the runnables the worker threads post to
		// it run where views may be touched.
		handler = new Handler();
		adView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		onEffect();
	}

	@Override
	protected void onStop() {
		Log.v(TAG, "On unload");
		super.onStop();
	}

	public void onEffect() {
		try {
			final String message = "Creating Water Reflection. Please wait...";
			final ProgressDialog dialog = ProgressDialog.show(this, "", message, true);
			dialog.show();
			// Decoding and compositing six full-size bitmaps is slow, so it runs on its own thread
			// while the dialog spins.
			new Thread(new Runnable() {
				public void run() {
					try {
						createWaterReflectionEffect(StarterScreen.bmp);
						handler.post(new Runnable() {

							@Override
							public void run() {
								imageView.setImageDrawable(animationDrawable);
								imageView.post(animationDrawable);
								animationDrawable.start();
								save.setVisibility(View.VISIBLE);
								dialog.dismiss();
							}
						});
					} catch (Exception e) {
						Log.v(TAG, "error image saving", e);
						dialog.dismiss();
					}
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Stacks the image above its mirrored, wave-overlaid copy and keeps the result as an animation frame.
	public Bitmap reflection(Bitmap imageBitmap, int i) {
		int bitmapWidth = imageBitmap.getWidth();
		int bitmapHeight = imageBitmap.getHeight();

		Matrix matrix = new Matrix();
		// Scaling y by -1 makes `createBitmap` return an upside-down copy of the source.
		matrix.preScale(1, -1);

		Bitmap reflectionImage = Bitmap.createBitmap(imageBitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, false);

		reflectionImage = overlayWaveImage(reflectionImage, i);

		// The canvas is twice the source height. For example, a 400x300 image gives a 400x600
		// frame, with the original in rows 0 to 299 and the reflection in rows 300 to 599.
		Bitmap reflectionBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight + bitmapHeight, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(reflectionBitmap);

		canvas.drawBitmap(imageBitmap, 0, 0, null);

		Paint defaultPaint = new Paint();
		canvas.drawRect(0, bitmapHeight, bitmapWidth, bitmapHeight, defaultPaint);

		canvas.drawBitmap(reflectionImage, 0, bitmapHeight, null);

		Paint paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		canvas.drawRect(0, bitmapHeight, bitmapWidth, reflectionBitmap.getHeight(), paint);

		mBitmapArrayList.add(reflectionBitmap);
		return reflectionBitmap;
	}

	private Bitmap overlayWaveImage(Bitmap reflectionImage, int i) {
		// The wave is decoded again on each call and stretched to the reflection's exact size, so
		// it covers it edge to edge.
		Bitmap wave = BitmapFactory.decodeResource(getResources(), imageArray[i]);
		Bitmap scaledWave = Bitmap.createScaledBitmap(wave, reflectionImage.getWidth(), reflectionImage.getHeight(), true);

		Bitmap bmOverlay = Bitmap.createBitmap(scaledWave.getWidth(), scaledWave.getHeight(), scaledWave.getConfig());
		Canvas canvas = new Canvas(bmOverlay);
		canvas.drawBitmap(reflectionImage, new Matrix(), null);
		// The wave is drawn second so it lies on top of the flipped image, which shows only where
		// the wave is transparent.
		canvas.drawBitmap(scaledWave, new Matrix(), null);

		return bmOverlay;
	}

	private void createWaterReflectionEffect(Bitmap bitmap) {

		// One frame per wave drawable.
		for (int i = 0; i < imageArray.length; i++) {
			reflection(bitmap, i);
		}
		for (int j = 0; j < imageArray.length; j++) {
			// Each frame is held for 200 ms, so six frames make a 1.2 s cycle, which
			// `setOneShot(false)` repeats.
			animationDrawable.addFrame(new BitmapDrawable(mBitmapArrayList.get(j)), 200);
		}
		animationDrawable.setOneShot(false);

	}

	public void onSave(View v) {
		try {
			final ProgressDialog dialog = ProgressDialog.show(this, "", "Saving. Please wait...", true);
			dialog.show();
			new Thread(new Runnable() {
				public void run() {
					try {
						final File file = saveFile();
						dialog.dismiss();
						handler.post(new Runnable() {

							@Override
							public void run() {

								final Intent shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("image/gif");
								shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

								startActivity(Intent.createChooser(shareIntent, "Water Reflection Animated Gif."));

							}
						});

					} catch (FileNotFoundException e) {
						Log.v(TAG, "error image saving", e);
						dialog.dismiss();
					}
				}

			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private File saveFile() throws FileNotFoundException {
		String imageFilePath = Environment.getExternalStorageDirectory().toString() + getString(R.string.image_path) + getCurrentImageName();
		File imageFile = new File(imageFilePath);
		// This creates any missing folders under the storage root before the stream opens the
		// file.
		imageFile.getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(imageFile);
		AnimatedGifEncoder encoder = new AnimatedGifEncoder();
		// In `AnimatedGifEncoder`, a repeat count of 0 means the GIF loops forever, matching the
		// on-screen animation.
		encoder.setRepeat(0);
		encoder.start(fos);
		// Frames are written in list order, the same order the animation uses.
		for (Bitmap bitmap : mBitmapArrayList) {
			encoder.addFrame(bitmap);
		}
		encoder.finish();
		return imageFile;
	}

	public static String getCurrentImageName() {
		// The name is 14 digits, from year to second, so two saves within the same second get the
		// same path and the later one replaces the earlier.
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		Date date = new Date();
		return dateFormat.format(date) + ".gif";
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

}
