package org.selvonia.painteresque;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** This is a loader for the image to be filtered, from a source URI. */
class ImageSource implements DeviceSdkConstants {
	
	/**
	 * Null means the source can't be used. fromUri returns null in that case.
	 */
	public final Uri uri;
	public final File file;
	public final ContentResolver resolver;
	public final String displayName;
	public final String mimeType;
	/**
	 * A value from 1 to 8, where 1 is normal.
	 */
	public final int orientation; // EXIF
	
	/* Image size, known once the image has been decoded. */
	public int width = 0;
	public int height = 0;
	
	/** Returns null when the URI can't be used.  Only content and file
	 * URIs are supported. */
	public static ImageSource fromUri(Uri uri, Activity context) {
		ImageSource loader = new ImageSource(uri, context);
		if (loader.uri == null) {
			return null;
		}
		return loader;
	}
	@SuppressWarnings("deprecation")
	public ImageSource(Uri source, Activity context) {
		/* Differs a little for content vs. file URI. */
		String scheme = source.getScheme();
		Cursor cur = null;
		if (scheme.equals("content")) {
			this.file = null;
			String[] projection = {
						MediaStore.Images.Media.DISPLAY_NAME,
						MediaStore.Images.Media.MIME_TYPE,
						MediaStore.Images.ImageColumns.ORIENTATION
			};
			ContentResolver resolver = context.getContentResolver();
			// A null or empty cursor leaves uri null, and the loader is rejected.
			cur = resolver.query(source, projection, null, null, null);
			if (cur != null && cur.moveToFirst()) {
				/* Here we get DISPLAY_NAME and MIME_TYPE. */
				this.displayName = cur.getString(0);
				// A provider that serves only the openable columns leaves out the other two.
				int mime = cur.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
				int rotation = cur.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
				this.mimeType = mime < 0 ? null : cur.getString(mime);
				// MediaStore stores rotation in degrees, which are converted to an EXIF code here.
				this.orientation = rotationToExif(rotation < 0 ? 0 : cur.getInt(rotation));
				cur.close();
				this.resolver = resolver;
				this.uri = source;
				return;
			}
			if (cur != null) {
				cur.close();
			}
			this.uri = null;
			this.resolver = null;
		} else if (scheme.equals("file")) {
			this.uri = source;
			this.resolver = null;
			this.file = new File(source.getPath());
			String name = this.file.getName();
			// An empty file name becomes null.
			this.displayName = name.equals("") ? null : name;
			int metaOrientation;
			try {
				ExifInterface meta = new ExifInterface(this.file.getPath());
				metaOrientation = meta.getAttributeInt(
						ExifInterface.TAG_ORIENTATION, 1);
			} catch (IOException exc) {
				// Unreadable metadata counts as normal orientation.
				metaOrientation = 1;
			}
			/* Out-of-range orientations fall back to normal. */
			this.orientation = metaOrientation < 1 || metaOrientation > 8 ?
			        1 : metaOrientation;
			this.mimeType = null;
			return;
		} else {
			this.uri = null;
			this.resolver = null;
			this.file = null;
		}
		this.displayName = null;
		this.orientation = 1;
		this.mimeType = null;
	}
	/* Maps a rotation in degrees to the matching EXIF orientation. */
	int rotationToExif(int preRot) {
		if (preRot == 90) {
			return ExifInterface.ORIENTATION_ROTATE_90;
		}
		if (preRot == 180) {
			return ExifInterface.ORIENTATION_ROTATE_180;
		}
		if (preRot == 270) {
			return ExifInterface.ORIENTATION_ROTATE_270;
		}
		return ExifInterface.ORIENTATION_NORMAL;
	}
	/* Decodes the image with the given inSampleSize; 0 decodes only the bounds.
	 * Records the size when decoded at full scale. */
	public Bitmap decodeBitmap(int inSampleSize) throws FileNotFoundException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		if (inSampleSize == 0) {
			// Returns a null bitmap but fills outWidth and outHeight.
			opts.inJustDecodeBounds = true;
		} else {
			opts.inSampleSize = inSampleSize;
		}
		InputStream strm = this.openStream();
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(strm, null, opts);
		} finally {
			try {
				strm.close();
			} catch (IOException cantClose) { ; }
		}
		// Only sample sizes 0 and 1 report the true size. A 4000x3000 image decoded at 4 reports
		// 1000x750, which isn't recorded.
		if (inSampleSize < 2 && opts.outWidth > 0) {
			this.width = opts.outWidth;
			this.height = opts.outHeight;
		}
		return bitmap;
	}
	/* Opens the image data from the file or the content resolver. */
	public InputStream openStream() throws FileNotFoundException {
		// File URIs read the file directly. Content URIs go through the resolver.
		if (this.file != null) {
			return new FileInputStream(this.file);
		}
		return this.resolver.openInputStream(this.uri);
	}
	/**
	 * Decodes the bounds only on first use. Returns false when the image can't be decoded.
	 */
	public boolean hasSize() throws FileNotFoundException {
		if (this.width > 0) {
			/* Great, it's set. */
			return true;
		}
		/* Decode just the bounds to learn the size. */
		this.decodeBitmap(0);
		return this.width > 0;
	}
}
