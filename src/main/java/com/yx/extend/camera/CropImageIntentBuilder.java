/*
 * Builds the system crop activity's intent from a fixed aspect, output size and save URI, plus a
 * source image that the chainable setter adds later.
 */
package com.yx.extend.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Builds the crop intent, with the same extras as YxPhoto.cropImageUri.
 */
public class CropImageIntentBuilder {

	private final int mAspectX;
	private final int mAspectY;
	private final int mOutputX;
	private final int mOutputY;
	private final Uri mSaveUri;
	private Uri mSourceImage;

	/** Crops to the output's own aspect. */
	public CropImageIntentBuilder(int outputX, int outputY, Uri saveUri) {
		// The output size doubles as the aspect, so 300 by 200 gives aspect 300:200, the same as
		// 3:2.
		this(outputX, outputY, outputX, outputY, saveUri);
	}

	public CropImageIntentBuilder(int aspectX, int aspectY, int outputX, int outputY, Uri saveUri) {
		mAspectX = aspectX;
		mAspectY = aspectY;
		mOutputX = outputX;
		mOutputY = outputY;
		mSaveUri = saveUri;
	}

	public CropImageIntentBuilder setSourceImage(Uri sourceImage) {
		mSourceImage = sourceImage;
		return this;
	}

	public Intent getIntent(Context context) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		// Without setSourceImage the data URI here is null.
		intent.setDataAndType(mSourceImage, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", mAspectX);
		intent.putExtra("aspectY", mAspectY);
		intent.putExtra("outputX", mOutputX);
		intent.putExtra("outputY", mOutputY);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mSaveUri);
		// The cropped JPEG is written to the save URI and does not come back as a bitmap in the
		// result.
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		return intent;
	}
}
