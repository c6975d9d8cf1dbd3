package com.prisaren.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class PhotoUtils {
	private static final String TAG = PhotoUtils.class.getSimpleName();

	private static final String PHOTO_STORAGE_DIR_PATH = Environment.getExternalStorageDirectory() + "/DCIM/Camera/Wardrobe";
	private static final String PHOTO_STORAGE_FOR_CAMERA_NEW_PHOTO = Environment.getExternalStorageDirectory() + "/DCIM/Camera";

	private static final String PHOTO_DATE_FORMAT = "yyyyMMdd-HHmmss";
	private static final int DEFAULT_SAMPLE_SIZE = 2;

	public static final int REQUEST_GET_CROP = 1;
	public static final int REQUEST_GET_URI = 2;

	public static String getSavedFileName() {
		// Locale.US keeps the digits ASCII whatever the device locale is, so names stay stable and
		// sortable.
		SimpleDateFormat dateFormat = new SimpleDateFormat(PHOTO_DATE_FORMAT, Locale.US);

		return dateFormat.format(new Date(System.currentTimeMillis())) + ".jpg";
	}

	public static String getPhotoFileName() {
		SimpleDateFormat dateFormat = new SimpleDateFormat(PHOTO_DATE_FORMAT, Locale.US);

		// The quotes are appended literally, so the name looks like 'IMG'_20240101-120000.jpg with
		// quote characters in it.
		return "'IMG'_" + dateFormat.format(new Date(System.currentTimeMillis())) + ".jpg";
	}

	public static String pathForSavedPhoto(String fileName) {
		File dir = new File(PHOTO_STORAGE_DIR_PATH);

		// mkdirs failure is not checked, so the returned path may point into a directory that does
		// not exist.
		if (!dir.exists())
			dir.mkdirs();

		File f = new File(dir, fileName);

		return f.getAbsolutePath();
	}

	public static String pathForNewCameraPhoto(String fileName) {
		File dir = new File(PHOTO_STORAGE_FOR_CAMERA_NEW_PHOTO);

		if (!dir.exists())
			dir.mkdirs();

		File f = new File(dir, fileName);

		return f.getAbsolutePath();
	}

	/**
	 * 为intent加上相关处理<br>
	 * 
	 * @param intent
	 *            需要加上裁剪的intent
	 * @param photoWidth
	 *            图片宽
	 * @param photoHeight
	 *            图片高
	 * @param outputUri
	 *            输出的uri，可以为空
	 **/
	private static final void putCropExtra(final Intent intent, final int photoWidth, final int photoHeight, final Uri outputUri) {
		// 是否裁剪
		intent.putExtra("crop", "true");
		// 设置是否使用缩放
		intent.putExtra("scale", true);
		// 设置是否可以在小图片的时候放大
		intent.putExtra("scaleUpIfNeeded", true);
		// 设置是否需要人脸判断
		intent.putExtra("noFaceDetection", true);

		// The aspect is forced to 1:1 whenever both sizes are positive, even when the width and
		// height differ; with either size at zero or below no aspect or output size is set.
		if (photoWidth > 0 && photoHeight > 0) {
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			// 裁剪的宽度
			intent.putExtra("outputX", photoWidth);
			// 裁剪的高度
			intent.putExtra("outputY", photoHeight);
		}
		// return-data asks the crop activity to put the bitmap itself into the result extras,
		// which is separate from any EXTRA_OUTPUT URI.
		intent.putExtra("return-data", true);
		if (outputUri != null) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
		}
	}

	/**
	 * 从返回的Intent中获取bitmap对象
	 * 
	 * @param context
	 *            Activity上下文
	 * @param result
	 *            onActivityResult返回的Intent对象
	 * @return Bitmap对象
	 */
	public static Bitmap getBitmapFromResult(Context context, Intent result) {

		// Only a result that carries a data URI is decoded; results that put the bitmap in extras
		// return null here, and result must not be null.
		Uri data = result.getData();

		if (data != null) {
			try {
				// decodeStream returns null for content it cannot decode, so null here means
				// either no URI, a missing file, or undecodable data.
				Bitmap pic = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(data));
				return pic;

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * 从相机拍照的，但要保存在SD卡的Intent
	 * 
	 * @param fileName
	 *            照片文件名
	 * @param dialogTitle
	 *            选择框标题
	 * @return 相关联的intent
	 */
	public static final Intent getPickPhotoFromCameraIntent(final String fileName, final String dialogTitle) {
		Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, null);
		String path = pathForNewCameraPhoto(fileName);
		// The camera app writes the full-size photo to this file URI; the returned intent carries
		// no other path, so the caller needs fileName to find the result.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));

		// A null or empty title returns the bare intent with no chooser.
		if (dialogTitle != null && dialogTitle.length() != 0) {
			intent = Intent.createChooser(intent, dialogTitle);
		}
		return intent;

	}

	/**
	 * 从相册中选择一张图片的Intent，不裁剪
	 * 
	 * @param dialogTitle
	 *            选择框标题
	 * @return 相关联的intent
	 */
	public static Intent getPickPhotoFromGalleryWithoutCrop(final String dialogTitle) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		if (dialogTitle != null && dialogTitle.length() != 0) {
			intent = Intent.createChooser(intent, dialogTitle);
		}
		return intent;
	}

	/**
	 * 从相册中获得图像的Intent返回一个Uri
	 * 
	 * @param photoWidth
	 *            目标图像宽
	 * @param photoHeight
	 *            目标图像高
	 * @param dialogTitle
	 *            选择框标题
	 * @return 相关联的intent
	 **/
	public static final Intent getPickPhotoFromGalleryIntent(final int photoWidth, final int photoHeight, final String dialogTitle) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		putCropExtra(intent, photoWidth, photoHeight, null);
		if (dialogTitle != null && dialogTitle.length() != 0) {
			intent = Intent.createChooser(intent, dialogTitle);
		}
		return intent;
	}

	/**
	 * 获得创建系统裁剪图片的Intent
	 * 
	 * @param accessIntent
	 *            待裁剪图片的uri字符串
	 * @param photoWidth
	 *            期望的目标图像宽
	 * @param photoHeight
	 *            期望的目标图像高
	 **/
	public static final Intent getSystemCropImageIntent(final String accessIntent, final int photoWidth, final int photoHeight) {
		// The string is parsed as-is; an invalid string gives a Uri that the crop activity may not
		// resolve.
		return getSystemCropImageIntent(Uri.parse(accessIntent), photoWidth, photoHeight);
	}

	/**
	 * 获得创建系统裁剪图片的Intent
	 * 
	 * @param uri
	 *            待裁剪图片的uri
	 * @param photoWidth
	 *            期望的目标图像宽
	 * @param photoHeight
	 *            期望的目标图像高
	 **/
	public static final Intent getSystemCropImageIntent(final Uri uri, final int photoWidth, final int photoHeight) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		putCropExtra(intent, photoWidth, photoHeight, null);
		return intent;
	}

	/**
	 * 将bitmap存储到sd卡上
	 * 
	 * @param bitmap
	 *            待存储的bitmap
	 * @return <b>true</b>保存成功<br>
	 *         <b>false</b>保存失败
	 */
	public static boolean saveBitmapAsFile(Bitmap bitmap) {

		if (bitmap == null) {
			LogUtils.e(TAG, "save bitmap come to an error");
		} else {
			// The name has second resolution, so two saves within the same second map to the same
			// path and the later one replaces the earlier file.
			File file = new File(pathForSavedPhoto(getSavedFileName()));
			if (file.exists()) {
				file.delete();
			}
			FileOutputStream out = null;
			try {
				file.createNewFile();
				out = new FileOutputStream(file);
				// Quality 100 is the highest JPEG quality; true is returned after the flush no
				// matter what compress returns.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					// out is still null when createNewFile or the stream constructor throws, so
					// this close throws and is caught by the inner handler.
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return false;
	}

	/**
	 * 将bitmap通过PNG格式保存为字节数组
	 * 
	 * @param bitmap
	 *            待压缩的bitmap
	 * @return 字节数组
	 */
	public static byte[] compressBitmap(Bitmap bitmap) {

		// The buffer is pre-sized to the raw ARGB_8888 size, for example 100x50 gives 20000 bytes,
		// so PNG output rarely needs to grow it; a zero-sized bitmap gives an initial capacity of
		// 0.
		int size = bitmap.getWidth() * bitmap.getHeight() * 4;
		ByteArrayOutputStream out = new ByteArrayOutputStream(size);
		byte[] data = null;
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			data = out.toByteArray();
			out.close();
		} catch (Exception e) {
			data = null;
		}
		return data;
	}

	/**
	 * Calculate an inSampleSize for use in a
	 * {@link android.graphics.BitmapFactory.Options BitmapFactory.Options}
	 * object when decoding bitmaps using the decode* methods from
	 * {@link BitmapFactory}. This implementation uses the smaller of the
	 * rounded height and width ratios to the requested size, or the default
	 * sample size if no valid size is requested.
	 * 
	 * @param file
	 *            The photo files input
	 * @param options
	 *            the unDecoded Bitmap Options
	 * @param reqWidth
	 *            The requested width of the resulting bitmap
	 * @param reqHeight
	 *            The requested height of the resulting bitmap
	 * @return The value to be used for inSampleSize
	 */
	public static int calculateInSampleSize(File file, BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize;
		// Only a positive width and height trigger a bounds decode; any zero or negative request
		// falls back to DEFAULT_SAMPLE_SIZE, which halves each side.
		if (reqWidth > 0 && reqHeight > 0) {
			// First decode with inJustDecodeBounds=true to check dimensions
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, this only fills outWidth and outHeight and returns no
			// bitmap; the flag is reset below so the caller's later decode with the same options
			// yields pixels.
			BitmapFactory.decodeFile(file.getAbsolutePath(), options);

			// Calculate inSampleSize
			// Raw height and width of image
			final int height = options.outHeight;
			final int width = options.outWidth;
			inSampleSize = 1;

			// inSampleSize stays 1 when the image already fits; otherwise it takes the smaller
			// rounded ratio, so for a 4000x3000 image and a 1000x1000 request the ratios are 3 and
			// 4 and 3 is used, which keeps both sides at or above the request.
			if (height > reqHeight || width > reqWidth) {

				// Calculate ratios of height and width to requested height and
				// width
				final int heightRatio = Math.round((float) height / (float) reqHeight);
				final int widthRatio = Math.round((float) width / (float) reqWidth);

				// Choose the smallest ratio as inSampleSize value
				inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
			}
			options.inJustDecodeBounds = false;
		} else {
			inSampleSize = DEFAULT_SAMPLE_SIZE;
		}
		return inSampleSize;
	}

	public static Bitmap getBitmapInSmartSize(String photoFileName, boolean needCalculateSize, int reqWidth, int reqHeight) {
		if (!TextUtils.isEmpty(photoFileName)) {
			// The name is resolved against the saved-photo directory, not the camera directory, so
			// camera photos are not found here.
			File size_file = new File(pathForSavedPhoto(photoFileName));
			if (!size_file.exists()) {
				LogUtils.d(TAG, "file do not exists");
				return null;
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			// Without calculation the image is always decoded at half width and height, so
			// getBitmap never returns full resolution.
			if (needCalculateSize)
				options.inSampleSize = calculateInSampleSize(size_file, options, reqWidth, reqHeight);
			else
				options.inSampleSize = DEFAULT_SAMPLE_SIZE;

			Bitmap pic = BitmapFactory.decodeFile(size_file.getAbsolutePath(), options);

			LogUtils.d(TAG, "decode a file to get bimap");

			return pic;
		}
		return null;
	}

	public static Bitmap getBitmap(String photoFileName) {
		return getBitmapInSmartSize(photoFileName, false, 0, 0);
	}

	public static void deletePhotoInSdCard(String photoFileName) {

		if (!TextUtils.isEmpty(photoFileName)) {
			File a_file = new File(pathForSavedPhoto(photoFileName));
			if (a_file.exists())
				a_file.delete();
		}
	}

}
