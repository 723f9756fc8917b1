/*
 * Robolectric tests that drive the whole flow. pick answers StarterScreen's picker, open builds
 * PhotoScreen from the intent the launcher started, and awaitDialogClosed waits for the progress
 * dialog to close. The tests then check the frames, the animation, and sharing the GIF.
 * StarterScreen.bmp and the latest ShadowDialog act as shared state between the screens and the
 * assertions, so they are read only after these helpers return.
 */
package com.km.water.photoreflection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PhotoReflectionTest {

	/**
	 * Each expected frame is W wide and 2 * H tall: the photo sits above its reflection.
	 */
	private static final int W = 40, H = 32;
	// The colours of the bands in wave_1..wave_6, which lie at rows 4 + 4i to 7 + 4i.
	private static final int[] WAVES = { Color.rgb(0, 90, 200), Color.rgb(0, 120, 220), Color.rgb(20, 150, 230), Color.rgb(40, 170, 240), Color.rgb(0, 110, 190), Color.rgb(10, 140, 210) };

	/**
	 * A fresh folder for each test, removed afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// A photo red on its top half, green below, so a mirror is told from a copy.
	private File photo() throws Exception {
		Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		// With H = 32, rows 0..15 stay red and rows 16..31 turn green.
		for (int y = H / 2; y < H; y++) {
			for (int x = 0; x < W; x++) {
				b.setPixel(x, y, Color.GREEN);
			}
		}
		File f = tmp.newFile("photo.png");
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}

	// Starts the launcher and answers its image picker; returns what it started next.
	private Intent pick(int resultCode, File picked) {
		// setup() runs onCreate, which fires the picker intent that the next line reads back.
		StarterScreen starter = Robolectric.buildActivity(StarterScreen.class).setup().get();
		Intent picker = shadowOf(starter).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals("image/*", picker.getType());
		// A null file sends null data, which exercises the early-return guard in onActivityResult.
		shadowOf(starter).receiveResult(picker, resultCode, picked == null ? null : new Intent().setData(Uri.fromFile(picked)));
		// Returns null when the result started nothing.
		return shadowOf(starter).getNextStartedActivity();
	}

	private ActivityController<PhotoScreen> open(File picked) {
		// PhotoScreen is built from the exact intent the launcher started.
		ActivityController<PhotoScreen> controller = Robolectric.buildActivity(PhotoScreen.class, pick(Activity.RESULT_OK, picked)).setup();
		awaitDialogClosed();
		return controller;
	}

	private void awaitDialogClosed() {
		// Polls at most 200 times at 50 ms, which is about 10 s; the final idle runs main-looper
		// tasks that are still queued.
		for (int i = 0; i < 200 && ShadowDialog.getLatestDialog().isShowing(); i++) {
			idle(50);
		}
		idle(50);
	}

	private static void idle(long millis) {
		try {
			// The sleep lets other threads work, and then idle() runs whatever reached the main
			// looper.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// An interrupt becomes a test failure instead of being swallowed.
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void picksPhotoAndOpensPhotoScreen() throws Exception {
		Intent started = pick(Activity.RESULT_OK, photo());
		assertEquals(PhotoScreen.class.getName(), started.getComponent().getClassName());
		assertEquals(W, StarterScreen.bmp.getWidth());
		assertEquals(H, StarterScreen.bmp.getHeight());
		// A cancelled pick with no data starts nothing.
		assertNull(pick(Activity.RESULT_CANCELED, null));
	}

	@Test
	public void animatesWaterReflection() throws Exception {
		ActivityController<PhotoScreen> controller = open(photo());
		PhotoScreen screen = controller.get();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.topSave).getVisibility());
		assertEquals(6, screen.mBitmapArrayList.size());
		for (int i = 0; i < 6; i++) {
			Bitmap frame = screen.mBitmapArrayList.get(i);
			assertEquals(W, frame.getWidth());
			assertEquals(2 * H, frame.getHeight());
			// The top half of every frame must equal the picked photo.
			assertTrue(Bitmap.createBitmap(frame, 0, 0, W, H).sameAs(StarterScreen.bmp));
			// The mirror flips rows: the bottom row 2H - 1 = 63 mirrors red row 0, and row H + 1 =
			// 33 mirrors green row 30.
			assertEquals(Color.RED, frame.getPixel(W / 2, 2 * H - 1));
			assertEquals(Color.GREEN, frame.getPixel(W / 2, H + 1));
			// For i = 0, row H + 6 = 38 lies in band rows 4..7 of the reflection, so it shows
			// WAVES[0].
			assertEquals(WAVES[i], frame.getPixel(W / 2, H + 6 + 4 * i));
		}
		ImageView ghost = screen.findViewById(R.id.ghostView);
		AnimationDrawable animation = (AnimationDrawable) ghost.getDrawable();
		assertTrue(animation.isRunning());
		assertEquals(6, animation.getNumberOfFrames());
		// getDuration(5) is the last frame's duration.
		assertEquals(200, animation.getDuration(5));
		assertTrue(ghost.getHeight() > 0);
		// Walks the lifecycle to its end so the test fails if pausing, resuming or destroying
		// throws.
		controller.pause().resume().pause().stop().destroy();
	}

	@Test
	public void pictureThatCannotBeDecodedLeavesSaveHidden() throws Exception {
		File text = tmp.newFile("notes.txt");
		Files.write(text.toPath(), "no picture".getBytes());
		PhotoScreen screen = open(text).get();
		// The text file cannot be decoded, so the launcher stored null.
		assertNull(StarterScreen.bmp);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(((ImageView) screen.findViewById(R.id.ghostView)).getDrawable() instanceof AnimationDrawable);
		assertEquals(View.GONE, screen.findViewById(R.id.topSave).getVisibility());
	}

	@Test
	public void savesAndSharesAnimatedGif() throws Exception {
		PhotoScreen screen = open(photo()).get();
		screen.findViewById(R.id.topSave).performClick();
		Intent chooser = null;
		// Saving finishes later, so the test polls for the chooser for up to about 10 s.
		for (int i = 0; i < 200 && chooser == null; i++) {
			idle(50);
			chooser = shadowOf(screen).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/gif", share.getType());
		File gif = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The GIF is written under external storage in the image_path folder.
		assertEquals(new File(Environment.getExternalStorageDirectory() + screen.getString(R.string.image_path)), gif.getParentFile());
		// The name is fourteen digits followed by .gif.
		assertTrue(gif.getName().matches("\\d{14}\\.gif"));
		// ISO-8859-1 maps each byte to one char, so the header bytes can be matched as text.
		String bytes = new String(Files.readAllBytes(gif.toPath()), "ISO-8859-1");
		assertTrue(bytes.startsWith("GIF89a"));
		// NETSCAPE2.0 is the application extension that makes a GIF loop.
		assertTrue(bytes.contains("NETSCAPE2.0"));
		Bitmap decoded = BitmapFactory.decodeStream(new FileInputStream(gif));
		assertEquals(W, decoded.getWidth());
		assertEquals(2 * H, decoded.getHeight());
	}

	@Test
	public void unopenableGifFileSharesNothing() throws Exception {
		PhotoScreen screen = open(photo()).get();
		File folder = new File(Environment.getExternalStorageDirectory() + screen.getString(R.string.image_path));
		folder.getParentFile().mkdirs();
		// A plain file created where the folder should be means the GIF cannot be opened there.
		assertTrue(folder.createNewFile());
		screen.findViewById(R.id.topSave).performClick();
		awaitDialogClosed();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// When the write fails, no chooser is started.
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}
