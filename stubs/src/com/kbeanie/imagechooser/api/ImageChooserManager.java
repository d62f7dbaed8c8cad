/*
 * Stand-in for com.kbeanie.imagechooser.api.ImageChooserManager of the kbeanie image-chooser
 * library (not served by any registry here). choose() starts the gallery pick
 * (ChooserType.REQUEST_PICK_PICTURE) or the camera capture (ChooserType.REQUEST_CAPTURE_PICTURE)
 * from the given Activity with startActivityForResult; the capture goes to a file in the app's
 * external files (Pictures), passed as a file Uri in MediaStore.EXTRA_OUTPUT. The activity hands
 * the result to submit(), which copies the picked image into the app's files (imagechooser/),
 * makes a scaled-down JPEG copy next to it and calls the listener, on the calling thread.
 */
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageChooserManager {
	private static final String FOLDER = "imagechooser";
	private static final int THUMBNAIL_MAX_SIDE = 640;

	private final Activity mActivity;
	private final int mType;
	private ImageChooserListener mListener;
	private File mCaptureFile;

	public ImageChooserManager(Activity activity, int type) {
		mActivity = activity;
		mType = type;
	}

	public void setImageChooserListener(ImageChooserListener listener) {
		mListener = listener;
	}

	public void choose() {
		if (mType == ChooserType.REQUEST_PICK_PICTURE) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			mActivity.startActivityForResult(intent, ChooserType.REQUEST_PICK_PICTURE);
		} else if (mType == ChooserType.REQUEST_CAPTURE_PICTURE) {
			File dir = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			if (dir == null)
				dir = new File(mActivity.getFilesDir(), FOLDER);
			dir.mkdirs();
			mCaptureFile = new File(dir, "capture_" + System.currentTimeMillis() + ".jpg");
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCaptureFile));
			mActivity.startActivityForResult(intent, ChooserType.REQUEST_CAPTURE_PICTURE);
		} else {
			throw new IllegalArgumentException("Unknown chooser type " + mType);
		}
	}

	public void submit(int requestCode, Intent data) {
		try {
			File image;
			if (requestCode == ChooserType.REQUEST_CAPTURE_PICTURE) {
				if (mCaptureFile == null || mCaptureFile.length() == 0) {
					error("No picture was taken");
					return;
				}
				image = mCaptureFile;
			} else {
				Uri uri = data == null ? null : data.getData();
				if (uri == null) {
					error("No image was chosen");
					return;
				}
				image = copyToAppStorage(uri);
			}
			String thumbnail = makeThumbnail(image);
			if (thumbnail == null) {
				error("Not an image: " + image);
				return;
			}
			if (mListener != null)
				mListener.onImageChosen(new ChosenImage(thumbnail));
		} catch (IOException e) {
			error("Could not read the image: " + e.getMessage());
		}
	}

	private File copyToAppStorage(Uri uri) throws IOException {
		File dir = new File(mActivity.getFilesDir(), FOLDER);
		dir.mkdirs();
		File copy = new File(dir, "image_" + System.currentTimeMillis());
		InputStream in = mActivity.getContentResolver().openInputStream(uri);
		if (in == null)
			throw new IOException("cannot open " + uri);
		try {
			OutputStream out = new FileOutputStream(copy);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) >= 0)
					out.write(buffer, 0, n);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return copy;
	}

	/** Writes a JPEG whose longer side is at most THUMBNAIL_MAX_SIDE; null when the file is no image. */
	private String makeThumbnail(File image) throws IOException {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		decode(image, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		int longer = Math.max(bounds.outWidth, bounds.outHeight);
		while (longer / (options.inSampleSize * 2) >= THUMBNAIL_MAX_SIDE)
			options.inSampleSize *= 2;
		Bitmap bitmap = decode(image, options);
		if (bitmap == null)
			return null;
		float scale = Math.min(1f, (float) THUMBNAIL_MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
		if (scale < 1f) {
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
					Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
			bitmap.recycle();
			bitmap = scaled;
		}
		File dir = new File(mActivity.getFilesDir(), FOLDER);
		dir.mkdirs();
		File thumbnail = new File(dir, "thumbnail_" + System.currentTimeMillis() + ".jpg");
		OutputStream out = new FileOutputStream(thumbnail);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
		return thumbnail.getPath();
	}

	/** Through a stream of our own: BitmapFactory.decodeFile's own close needs java.io opened to Robolectric. */
	private static Bitmap decode(File image, BitmapFactory.Options options) throws IOException {
		InputStream in = new FileInputStream(image);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	private void error(String reason) {
		if (mListener != null)
			mListener.onError(reason);
	}
}
