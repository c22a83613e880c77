/*
 * Decodes an image file into a smaller Bitmap. A bounds-only pass reads the image size, then a
 * whole-number sample size brings the long side near 480 wide or 800 tall before the real decode.
 */
package com.dalmelia.learn.loginmodule.utils.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class MyTool {

	public static Bitmap smallImageFromFile(String uri) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// 只读取图片大小，不加载至内存
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(uri, opts);
		// 重置被编码的图片状态为false
		opts.inJustDecodeBounds = false;

		int originW = opts.outWidth;
		int originH = opts.outHeight;
		int fixW = 480;
		int fixH = 800;
		int sfactor = 1;
		// 当原图尺寸相对处理尺寸大则进行压缩
		if (originW > originH) {
			if (originW > fixW) {
				// Example: a 1920x1080 landscape image gives 1920/480 = 4, so it decodes at
				// 480x270.
				sfactor = (int) (opts.outWidth / (float) fixW);
			}
		} else if (originW < originH) {
			if (originH > fixH) {
				sfactor = (int) (opts.outHeight / (float) fixH);
			}
		}

		// Square images match neither branch and keep a factor of 1.
		if (sfactor <= 0)
			sfactor = 1;
		if (originH > 3000) {
			// Any image more than 3000 pixels tall is sampled by at least 3, whatever its width.
			opts.inSampleSize = Math.max(3, sfactor);
		} else {
			opts.inSampleSize = sfactor;
		}
		opts.inPreferredConfig = android.graphics.Bitmap.Config.ARGB_8888;
		opts.inPurgeable = true;
		opts.inInputShareable = true;
		Bitmap bitmap = null;
		try {
			// If memory runs out, or the file cannot be decoded, bitmap stays null and the caller
			// gets null.
			bitmap = BitmapFactory.decodeFile(uri, opts);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return bitmap;
	}
}
