/*
 * Bitmap helpers for chat images. They name cache files, read dimensions without decoding pixels,
 * and pick display sizes for an Image message. They also resolve picked gallery items to file
 * paths and downsample or rescale bitmaps by target size or byte budget. adjustImageSize(Context,
 * Image) opens the source by URI scheme, records the original size, then calls the four-argument
 * form to set display width and height. generateFile and saveBitmap share one counter, so names
 * made in the same millisecond still differ.
 */
package com.telvevex.supercanteen.common.utils;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.TypedValue;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.module.xmpp.extension.Image;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class ImageUtil {
	private static final AtomicInteger mFileSequence = new AtomicInteger(0);
	//加载用户头像的默认配置
	public static DisplayImageOptions DISPLAY_IMAGE_OPTIONS = new DisplayImageOptions.Builder()
						.showImageForEmptyUri(R.drawable.avatar_default)
						.cacheInMemory(true)
						.cacheOnDisc(true)
						.build();
	   
	/**
	 * Only picks a path under the cache directory and creates its parent; the file itself is not
	 * created. fileExt must include the dot, as in ".jpg".
	 */
	public static File generateFile(Context context, String fileExt) {
		String filename = String.valueOf(System.currentTimeMillis())
									.concat("_")
									.concat(String.valueOf(mFileSequence.getAndIncrement()))
									.concat(fileExt);
		File file = new File(context.getCacheDir(), filename);
		if(!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		return file;
	}
	
	/**
	 * inJustDecodeBounds makes BitmapFactory read only the header, so no pixel memory is
	 * allocated; if decoding fails, both sides come back as -1.
	 */
	public static ImageSize getImageSize(Context context, int imageResourceId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), imageResourceId, options);
		int imageWidth = options.outWidth;
		int imageHeight = options.outHeight;
		ImageSize size = new ImageSize(imageWidth, imageHeight);
		return size;
	}
	
	public static ImageSize getImageSize(Context context, File imageFile) throws FileNotFoundException {
		InputStream input = null;
		ImageSize size;
		try {
			input = new FileInputStream(imageFile);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(input, null, options);
			int imageWidth = options.outWidth;
			int imageHeight = options.outHeight;
			size = new ImageSize(imageWidth, imageHeight);
		} finally {
			if(null != input) {
				IOUtils.closeQuietly(input);
			}
		}
		return size;
	}
	
	/**
	 * content URIs go through the ContentResolver, file URIs are opened directly, and anything
	 * else is fetched as a URL, so this can perform network I/O.
	 */
	public static void adjustImageSize(Context context, Image image) throws IOException {
		Uri imageUri = Uri.parse(image.getSource());
		InputStream input;
		if("content".equals(imageUri.getScheme())) {
			ContentResolver resolver = context.getContentResolver();
			input = resolver.openInputStream(imageUri);
		} else if("file".equals(imageUri.getScheme())) {
			input = new FileInputStream(new File(imageUri.getPath()));
		} else {
			input = new URL(imageUri.toString()).openStream();
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try {
			BitmapFactory.decodeStream(input, null, options);
			int realWidth = options.outWidth;
			int realHeight = options.outHeight;
			image.setOriginalWidth(realWidth);
			image.setOriginalHeight(realHeight);
			adjustImageSize(context, image, realWidth, realHeight);
		} finally {
			IOUtils.closeQuietly(input);
		}
	}
	
	/**
	 * The limits are the screen size minus 180dp. A width within its limit keeps scale 1 and the
	 * original height. A wider image takes im_image_suggested_width, and its height is divided by
	 * the rounded-up ratio, so 1000x800 with a suggested width of 300 gives scale 4 and 300x200.
	 */
	public static void adjustImageSize(Context context, Image image, int imageWidth, int imageHeight) {
		int displayWidth = context.getResources().getDisplayMetrics().widthPixels;
		int displayHeight = context.getResources().getDisplayMetrics().heightPixels;
		//屏幕宽度减去180dp后可显示的最大宽度
		int maxWidthThreshold = (int) (displayWidth - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, context.getResources().getDisplayMetrics()));
		//屏幕高度减去180dp后可显示的最大高度
		int maxHeightThreshold = (int) (displayHeight - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, context.getResources().getDisplayMetrics()));
		int suggestedImageWidth = imageWidth;
		if(suggestedImageWidth > maxWidthThreshold) {
			suggestedImageWidth = context.getResources().getDimensionPixelSize(R.dimen.im_image_suggested_width);
		}
		int scale;
		if(imageWidth % suggestedImageWidth == 0) {
			scale = imageWidth / suggestedImageWidth;
		} else {
			scale = imageWidth / suggestedImageWidth + 1;
		}
		int suggestedImageHeight = imageHeight / scale;
		
		// If the height still exceeds its limit, the same rounding runs from
		// im_image_suggested_height, and the width becomes the original width over the new scale.
		if(suggestedImageHeight > maxHeightThreshold) {
			suggestedImageHeight = context.getResources().getDimensionPixelSize(R.dimen.im_image_suggested_height);
			if(imageHeight % suggestedImageHeight == 0) {
				scale = imageHeight / suggestedImageHeight;
			} else {
				scale = imageHeight / suggestedImageHeight + 1;
			}
			suggestedImageWidth = imageWidth / scale;
		}
		// Negative sizes come from a failed header read (-1). A negative height makes both sides
		// im_image_min_height, so -1 by -1 ends up square.
		if(suggestedImageWidth < 0) {
			suggestedImageWidth = context.getResources().getDimensionPixelSize(R.dimen.im_image_min_width);
		}
		if(suggestedImageHeight < 0) {
			suggestedImageWidth = context.getResources().getDimensionPixelSize(R.dimen.im_image_min_height);
			suggestedImageHeight = suggestedImageWidth;
		}
		image.setWidth(suggestedImageWidth);
		image.setHeight(suggestedImageHeight);
	}
	
	/**
	 * Tries the MediaStore DATA column first, then the URI path for file URIs. When the column
	 * gives null, the content is copied into a new cache .jpg and that copy's path is used. With
	 * no cursor and a non-file URI the path stays empty and fails the extension check. Only
	 * .png/.PNG, .jpg/.JPG, .jpeg/.JPEG and .gif pass; anything else throws IOException.
	 */
	public static String resolveFilePathFromGallery(Context context, Uri contentUri) throws IOException {
		String imagePath = "";
		String[] projection = {MediaStore.Images.Media.DATA};
		Cursor cursor = context.getContentResolver().query(contentUri, projection, null, null, null);
		if(null != cursor) {
			int columnIndex = cursor.getColumnIndexOrThrow(projection[0]);
			cursor.moveToFirst();
			imagePath = cursor.getString(columnIndex);
			cursor.close();
		}
		if("file".equals(contentUri.getScheme())) {
			imagePath = contentUri.getPath();
		}
		if(null == imagePath) {
			InputStream input = null;
			File outputFile = ImageUtil.generateFile(context, ".jpg");
			FileOutputStream fout = null;
			try {
				input = context.getContentResolver().openInputStream(contentUri);
				fout = new FileOutputStream(outputFile);
				IOUtils.copyStream(input, fout);
				imagePath = outputFile.getCanonicalPath();
			} finally {
				IOUtils.closeQuietly(input);
				IOUtils.closeQuietly(fout);
			}
		}
		if(null != imagePath 
				&& !(imagePath.endsWith(".png") || imagePath.endsWith(".PNG")
						|| imagePath.endsWith(".jpg") || imagePath.endsWith(".JPG")
						|| imagePath.endsWith(".jpeg") || imagePath.endsWith(".JPEG")
						|| imagePath.endsWith(".gif"))) {
			//选择图片文件不正确
			throw new IOException("选择图片文件不正确");
		}
		return imagePath;
	}
	
	/**
	 * Draws the source through a zero-saturation color matrix onto a new ARGB_8888 bitmap of the
	 * same size; the source is left untouched.
	 */
	public static Bitmap toGrayscale(Bitmap bitmap) {
	    int height = bitmap.getHeight();
	    int width = bitmap.getWidth();    

	    Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    Canvas c = new Canvas(bmpGrayscale);
	    Paint paint = new Paint();
	    ColorMatrix cm = new ColorMatrix();
	    cm.setSaturation(0);
	    ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
	    paint.setColorFilter(f);
	    c.drawBitmap(bitmap, 0, 0, paint);
	    return bmpGrayscale;
	}
	
	/**
	 * The bounds pass consumes the stream, so it is reopened for the real decode. The sample size
	 * comes from the larger whole-number ratio: 4000x3000 into 1000x1000 gives ratios 4 and 3, and
	 * (int)(sqrt(4.5) + 0.5) = 2. BitmapFactory may round the sample size down to a power of two.
	 */
	public static final Bitmap getScaledBitmap(Uri uri, Context context, int outWidth, int outHeight) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();  
        options.inJustDecodeBounds = true;  
        ContentResolver resolver = context.getContentResolver();
        InputStream input = resolver.openInputStream(Uri.parse(uri.toString()));  
        BitmapFactory.decodeStream(input, null, options);  
        input.close();
        int width = options.outWidth;  
        int height = options.outHeight;    
        int widthRatio = width / outWidth;  
        int heightRatio = height / outHeight;    
        if (widthRatio < 1) {  
            widthRatio = 1;  
        }    
        if (heightRatio < 1) {  
            heightRatio = 1;  
        }    
        int sampleRatio = Math.max(widthRatio, heightRatio);   
        options.inJustDecodeBounds = false;  
        options.inSampleSize = (int) (Math.sqrt(sampleRatio + 0.5) + 0.5);   
        input = resolver.openInputStream(Uri.parse(uri.toString()));
        Bitmap decodedBitmap = BitmapFactory.decodeStream(input, null, options);  
        input.close();
        return decodedBitmap;
	}
	
	/**
	 * The stream's available() count is taken as the byte size. 3,000,000 bytes against a
	 * threshold of 1,000,000 gives ratio 3 and a sample size of round(sqrt(3) + 0.5) = 2. The
	 * stream is closed even if decoding throws.
	 */
	public static final Bitmap getScaledBitmap(Uri uri, Context context, int threshold) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
        ContentResolver resolver = context.getContentResolver();
        InputStream input = resolver.openInputStream(uri);
        int sampleRatio = 1;
        int imageSize = input.available();
        if(imageSize > threshold) {
        	float ratio = (float)imageSize / (float)threshold;
        	sampleRatio = (int) Math.round(Math.sqrt(Math.round(ratio)) + 0.5);
		}
        options.inJustDecodeBounds = false;  
        options.inSampleSize = sampleRatio;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try {
        	return BitmapFactory.decodeStream(input, null, options);  
        } finally {
        	input.close();
        }
	}
	
	/**
	 * Each axis is scaled by its own whole-number ratio, so the aspect ratio can change: 1000x600
	 * into 300x300 gives ratios 3 and 2, about 333x300.
	 */
	public static final Bitmap getScaledBitmap(Bitmap bitmap, int outWidth, int outHeight) {
        int width = bitmap.getWidth();  
        int height = bitmap.getHeight();    
        int widthRatio = width / outWidth;  
        int heightRatio = height / outHeight;    
        if (widthRatio < 1) {  
            widthRatio = 1;  
        }    
        if (heightRatio < 1) {  
            heightRatio = 1;  
        }
        Matrix matrix = new Matrix();
        matrix.postScale(1/(float)widthRatio, 1/(float)heightRatio);
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        return scaledBitmap;
	}
	
	/**
	 * getAllocationByteCount needs API 19. For 4,000,000 bytes against 1,000,000, the ratio is 4:
	 * width and height both scale by 1/sqrt(4), which is 0.5.
	 */
	@SuppressLint("NewApi")
	public static final Bitmap getScaledBitmap(Bitmap bitmap, int threshold) {
        int width = bitmap.getWidth();  
        int height = bitmap.getHeight();   
        float ratio = 1f;
        int imageSize = bitmap.getAllocationByteCount();
        if(imageSize > threshold) {
        	ratio = (float)imageSize / (float)threshold;
		}
        Matrix matrix = new Matrix();
        // The square root spreads the byte ratio over both axes, since byte count grows with width
        // times height; at or under the threshold the ratio stays 1.
        matrix.postScale((float) (1 / Math.sqrt(ratio)), (float) (1 / Math.sqrt(ratio)));
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        return scaledBitmap;
	}
	
	/**
	 * Writes a quality-100 JPEG, named with timestamp and counter, into the image directory from
	 * LocalDiskManager and returns its file Uri; I/O failures propagate.
	 */
	public static final Uri saveBitmap(Bitmap bitmap, Context context) throws IOException {
		File outDir = LocalDiskManager.getInstance().getCacheDir("image");
		if(!outDir.exists()) {
			outDir.mkdirs();
		}
		
		File outFile = new File(outDir, String.valueOf(System.currentTimeMillis()).concat("_").concat(String.valueOf(mFileSequence.getAndIncrement())).concat(".jpg"));
		Uri uri = Uri.fromFile(outFile);
		OutputStream out = context.getContentResolver().openOutputStream(uri, "w");
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		return uri;
	}
	
	/**
	 * Uses the same byte-budget sampling as getScaledBitmap(Uri, Context, int), but a failed open
	 * is printed and yields null.
	 */
	public static final Bitmap resolveScaledBitmap(Context context, Uri uri, int thresholdSize) {
		Bitmap bitmap = null;
		
		BitmapFactory.Options preferedOptions = new BitmapFactory.Options();
		Bitmap.Config preferenedConfig = Bitmap.Config.ARGB_8888;
		preferedOptions.inPreferredConfig = preferenedConfig;
		long fileSize = 0;
		InputStream input = null;
		try {
			input = context.getContentResolver().openInputStream(uri);
			fileSize = input.available();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(null != input){
			int sampleRatio = 1;
			if(fileSize > thresholdSize) {
				float ratio = (float)fileSize / (float)thresholdSize;
	        	sampleRatio = (int) Math.round(Math.sqrt(Math.round(ratio)) + 0.5);
			}
			preferedOptions.inSampleSize = sampleRatio;
			bitmap = BitmapFactory.decodeStream(input, null, preferedOptions);
			IOUtils.closeQuietly(input);
		}
		return bitmap;
	}
}
