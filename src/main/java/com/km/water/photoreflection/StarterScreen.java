/*
 * Opens the system image picker as soon as the activity is created, decodes the picked image into
 * the static bmp field, and then starts PhotoScreen. The static field is the only hand-off between
 * the two screens, so it is assigned before PhotoScreen is started.
 */
package com.km.water.photoreflection;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

public class StarterScreen extends Activity {

	private final static String TAG = "KM";
	private final static int PICK_IMAGE = 1;

	// The picked photo; PhotoScreen reads it.
	public static Bitmap bmp = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, PICK_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks, other request codes and empty results are ignored, so bmp keeps its
		// previous value and nothing else starts.
		if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null) {
			return;
		}
		try {
			// decodeStream returns null for undecodable data without throwing, so PhotoScreen
			// still opens with bmp null; only an exception skips it.
			bmp = BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData()));
			startActivity(new Intent(this, PhotoScreen.class));
		} catch (Exception e) {
			Log.v(TAG, "error image loading", e);
		}
	}
}
