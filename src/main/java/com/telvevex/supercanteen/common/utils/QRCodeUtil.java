/*
 * Encodes text into a QR code with ZXing and paints it into an ARGB bitmap, black for set modules
 * and white for the rest.
 */
package com.telvevex.supercanteen.common.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * 二维码生成工具
 */
public class QRCodeUtil {

	private static final int DEFAULT_SIZE = 400;

	/**
	 * 生成默认大小（400x400像素）的二维码
	 */
	public static Bitmap createQRCode(String content) throws WriterException {
		return createQRCode(content, DEFAULT_SIZE, DEFAULT_SIZE);
	}

	/**
	 * 生成指定宽高（像素）的黑白二维码，内容按UTF-8编码
	 */
	public static Bitmap createQRCode(String content, int width, int height) throws WriterException {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		// A quiet zone of one module leaves scanners a margin while the code stays large inside
		// the image.
		hints.put(EncodeHintType.MARGIN, 1);
		BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
		// The bitmap takes the matrix's size, which can be larger than the size asked for.
		int w = matrix.getWidth();
		int h = matrix.getHeight();
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			// Row-major index: pixel (x, y) sits at y*w + x, so in a 400-wide image (3, 2) is
			// index 803.
			int offset = y * w;
			for (int x = 0; x < w; x++) {
				pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// A stride of w matches the row-major layout of the pixel array.
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}
}
