/*
 * Checks the avatar flow. getPhoto, called from JSON, from an array or on YxPhoto directly,
 * records the target file and size and shows a choice dialog. The camera or gallery entry starts
 * an activity for result, whose answer leads to a crop into the target file, and a finished crop
 * sends the path to the game. Robolectric's activity shadow captures each started intent and feeds
 * results back, and toasts cover a missing SD card or app. The activity, shadow and path fields
 * are shared by the helper and each test.
 */
package com.evtenix.sp2.lenovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListAdapter;

import com.yx.extend.YxBaseAct;
import com.yx.extend.YxPhoto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest extends GameTestBase {

	private YxActivity activity;
	private ShadowActivity shadow;
	private String path;

	/**
	 * Reuses the test's activity if one was started, else starts one, and the path is always
	 * pics/head.jpg in its files dir. It returns null when no dialog has been shown.
	 */
	private AlertDialog getPhoto(Runnable call) {
		activity = activity != null ? activity : start();
		shadow = shadowOf(activity);
		path = activity.getFilesDir() + "/pics/head.jpg";
		call.run();
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Both aspect and output size equal the asked width and height. The result goes to the output
	 * Uri as JPEG, and no bitmap comes back in the result Intent.
	 */
	private static void assertCrop(Intent crop, Uri source, int width, int height, Uri output) {
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(source, crop.getData());
		assertEquals("image/*", crop.getType());
		assertEquals(width, crop.getIntExtra("aspectX", 0));
		assertEquals(height, crop.getIntExtra("aspectY", 0));
		assertEquals(width, crop.getIntExtra("outputX", 0));
		assertEquals(height, crop.getIntExtra("outputY", 0));
		assertEquals(output, crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		assertFalse(crop.getBooleanExtra("return-data", true));
		assertEquals("JPEG", crop.getStringExtra("outputFormat"));
	}

	@Test
	public void getPhotoMakesTheFileSavesThePathAndShowsTheAvatarDialog() throws Exception {
		activity = start();
		new File(activity.getFilesDir(), "pics").mkdirs();
		// The old file is not empty, so the length check below shows that getPhoto empties it.
		FileOutputStream old = new FileOutputStream(activity.getFilesDir() + "/pics/head.jpg");
		old.write(new byte[] { 1, 2, 3 });
		old.close();
		AlertDialog dialog = getPhoto(() -> activity.callNativeJSON(
				"{\"method\":\"getPhoto\",\"file_path\":\"" + path + "\"}"));
		assertTrue(dialog.isShowing());
		ListAdapter entries = dialog.getListView().getAdapter();
		assertEquals(2, entries.getCount());
		assertEquals("Take a photo", entries.getItem(0));
		assertEquals("Choose from the gallery", entries.getItem(1));
		assertEquals(0, new File(path).length());
		assertEquals(path, activity.getSharedPreferences(YxBaseAct.PREFS_NAME, Context.MODE_PRIVATE)
				.getString(YxBaseAct.PIC_PATH, ""));
		// When no width is given, the width falls back to 400.
		assertEquals(400, YxPhoto.mWidth);

		getPhoto(() -> activity.callNativeJSON("{\"method\":\"getPhoto\",\"file_path\":\"" + path
				+ "\",\"width\":\"320\",\"height\":\"240\"}"));
		assertEquals(320, YxPhoto.mWidth);
		assertEquals(240, YxPhoto.mHieght);
		// A path-only array also resets the size to 400, dropping the earlier 320.
		getPhoto(() -> activity.callNative("getPhoto", new String[] { path }));
		assertEquals(400, YxPhoto.mWidth);
		dialog = getPhoto(() -> activity.callNative("getPhoto", new String[] { path, "128", "96" }));
		assertEquals(128, YxPhoto.mWidth);
		assertEquals(96, YxPhoto.mHieght);

		// The gallery entry, then the picked image cropped at the asked size.
		shadowOf(dialog).clickOnItem(1);
		ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
		// Gallery picks use request code 3025 and crops use 3024.
		assertEquals(3025, pick.requestCode);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
		assertEquals(3024, crop.requestCode);
		assertCrop(crop.intent, picked, 128, 96, Uri.fromFile(new File(path)));
	}

	/**
	 * The device's media store: Android hands the camera a content Uri for the file Uri of an app
	 * that targets an SDK below 30.
	 */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Holds the arg of the last call(); the camera test expects the target file path there.
		 */
		String scanned;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			scanned = arg;
			Bundle out = new Bundle();
			// Every call answers with this one Uri, which the camera Intent must carry as its
			// output.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void cameraEntryTakesThePhotoThenCropsItAndTheGameGetsThePath() {
		// Without a mounted state the camera entry only toasts, as the next test shows.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		AlertDialog dialog = getPhoto(() -> activity.callNative("getPhoto", new String[] { path }));
		shadowOf(dialog).clickOnItem(0);
		ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
		// Request code 3022 is the camera. The file path went to the media provider, and the
		// provider's content Uri became the output.
		assertEquals(3022, camera.requestCode);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals("content://media/external/images/media/1",
				camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
		assertEquals(path, media.scanned);
		Uri file = Uri.fromFile(new File(path));

		shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
		assertEquals(3024, crop.requestCode);
		// With no size given, the camera photo is cropped 400 by 400 in place: source and output
		// are the same file.
		assertCrop(crop.intent, file, 400, 400, file);

		shadow.receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
		// A cancelled crop sends nothing to the game.
		assertEquals(Collections.emptyList(), sent());
		// The static fields are lost with the process; the path comes back from preferences.
		YxPhoto.picFilePath = "";
		shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		// The path is sent JSON-escaped, with each slash written as \/.
		assertEquals(Arrays.asList("Global.NativeCallBack {\"method\":\"getPhoto\",\"param\":\""
				+ path.replace("/", "\\/") + "\"}"), sent());
	}

	@Test
	public void cameraAndCropToastWithoutStorageOrAnApp() {
		AlertDialog dialog = getPhoto(() -> activity.callNative("getPhoto", new String[] { path }));
		shadowOf(dialog).clickOnItem(0);
		// Storage is not set mounted here, so no camera Intent is started.
		assertEquals("No SD card: the camera needs one to save the photo", ShadowToast.getTextOfLatestToast());
		assertNull(shadow.getNextStartedActivityForResult());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		// Makes Robolectric refuse any Intent that no installed activity resolves, so the camera
		// and crop starts fail into their toasts.
		shadowOf(activity.getApplication()).checkActivities(true);
		dialog = getPhoto(() -> activity.callNative("getPhoto", new String[] { path }));
		shadowOf(dialog).clickOnItem(0);
		assertEquals("No camera app was found", ShadowToast.getTextOfLatestToast());
		YxBaseAct.mpt.cropImageUriLocal(4001);
		assertEquals("No app was found to crop the picture", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void screenshotDialogEditAndCrops() throws Exception {
		// Called directly with 3023 as the last argument, the dialog gets a third, screenshot
		// entry. Clicking that entry only tells the game the target path.
		AlertDialog dialog = getPhoto(() -> YxBaseAct.mpt.getPhoto(path, 200, 100, 3023));
		assertEquals(3, dialog.getListView().getAdapter().getCount());
		assertEquals("Use a screenshot", dialog.getListView().getAdapter().getItem(2));
		shadowOf(dialog).clickOnItem(2);
		assertEquals(Arrays.asList("Global.CallbackClickScreenShotMenu " + path), sent());

		Uri output = Uri.fromFile(new File(path));
		File shot = new File(activity.getFilesDir(), "shot.png");
		// The screenshot is cropped into the target at the 200 by 100 kept from getPhoto.
		YxBaseAct.mpt.CropScreenShot(shot.getPath());
		ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
		assertEquals(3024, crop.requestCode);
		assertCrop(crop.intent, Uri.fromFile(shot), 200, 100, output);

		// cropImageUriLocal crops the target into itself under the request code it is given.
		YxBaseAct.mpt.cropImageUriLocal(4001);
		crop = shadow.getNextStartedActivityForResult();
		assertEquals(4001, crop.requestCode);
		assertCrop(crop.intent, output, 200, 100, output);

		String edited = activity.getFilesDir() + "/edited.png";
		// EditPic takes its own size and code and makes the edited file the picture path.
		// decodeBitmap then reads that file back at 64 by 32.
		YxBaseAct.mpt.EditPic(shot.getPath(), edited, 64, 32, 4002);
		crop = shadow.getNextStartedActivityForResult();
		assertEquals(4002, crop.requestCode);
		assertCrop(crop.intent, Uri.fromFile(shot), 64, 32, Uri.fromFile(new File(edited)));
		assertEquals(edited, YxPhoto.picFilePath);

		FileOutputStream out = new FileOutputStream(edited);
		Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Bitmap read = YxBaseAct.mpt.decodeBitmap();
		assertNotNull(read);
		assertEquals(64, read.getWidth());
		assertEquals(32, read.getHeight());
	}

	@Test
	public void pathWithoutAFolderShowsNoDialog() {
		assertNull(getPhoto(() -> activity.callNative("getPhoto", new String[] { "head.jpg" })));
	}
}
