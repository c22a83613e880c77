/*
 * Copies an asset file or directory tree out of the APK into a filesystem directory, keeping
 * relative paths. releaseAssets lists the asset path; entries that have children are treated as
 * folders and recursed into, and the others are streamed to disk by writeFile. Exceptions are
 * printed and end the copy without being rethrown.
 */
package com.dalmelia.apdemo.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 将APK 资产文件中的所有文件拷贝到指定的目录
 * <p/>
 * 调用函数 AssetsCopyer.releaseAssets(getApplicationContext()，"music/","/mnt/sdcard/temp");
 * "music/" 是 APP 中 assets文件下的一个目录
 */
public class AssetsCopyer {
	public static void releaseAssets(Context context, String assetDir, String dir) {
		// An empty target returns without copying; a trailing slash is stripped so joins with
		// File.separator don't double it.
		if (TextUtils.isEmpty(dir)) {
			return;
		}
		if (dir.endsWith("/")) {
			dir = dir.substring(0, dir.length() - 1);
		}
		// An empty assetDir or "/" means the assets root, which AssetManager.list takes as "".
		if (TextUtils.isEmpty(assetDir) || assetDir.equals("/")) {
			assetDir = "";
		} else {
			if (assetDir.endsWith("/")) {
				assetDir = assetDir.substring(0, assetDir.length() - 1);
			}
		}
		AssetManager assetManager = context.getAssets();
		try {
			String[] files = assetManager.list(assetDir);

			if (files.length > 0) {
				for (String fileName : files) {
					String assertPath = fileName;
					if (!TextUtils.isEmpty(assetDir)) {
						assertPath = assetDir + File.separator + assertPath;
					}
					String[] childs = assetManager.list(assertPath);
					// An entry counts as a folder only if list returns children for it, so an
					// empty asset folder takes the file branch.
					if (!TextUtils.isEmpty(assertPath) && childs.length > 0) {
						// 递归方式拷贝文件夹内的文件
						checkFolderExists(dir + File.separator + formatPath(assertPath));
						// The recursion passes the full asset-relative path with the same root,
						// e.g. "music/a" is copied under dir + "/music/a/".
						releaseAssets(context, assertPath, dir);
					} else {
						InputStream in = assetManager.open(assertPath);
						assertPath = formatPath(assertPath);

						writeFile(dir + File.separator + assertPath, in);
					}
				}
			} else {
				// With no children, assetDir is a single file written under its own path, e.g.
				// releaseAssets(ctx, "a.mp3", "/x") writes "/x/a.mp3".
				InputStream in = assetManager.open(assetDir);
				writeFile(dir + File.separator + assetDir, in);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String formatPath(String assetPath) {
		// Drops a leading "assets/" prefix, which is 7 characters, e.g. "assets/m/a" becomes
		// "m/a".
		return assetPath.startsWith("assets/") ? assetPath.substring(assetPath.indexOf("assets/") + 7) : assetPath;
	}

	private static boolean writeFile(String outFilePath, InputStream in) throws IOException {
		boolean result = false;
		OutputStream out = null;
		try {
			// Creates any missing parent folders before the output stream opens.
			new File(outFilePath).getParentFile().mkdirs();
			out = new FileOutputStream(outFilePath);
			int bufferSize = 4096 + 16;
			byte[] buffer = new byte[bufferSize];
			int length;
			while ((length = in.read(buffer)) != -1) {
				out.write(buffer, 0, length);
			}
			out.flush();
			// Returns true only after a full copy; a FileNotFoundException yields false, while
			// other IOExceptions propagate. The finally closes both streams, and the input is
			// closed even if out.close throws.
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} finally {
				in.close();
			}
		}
		return result;
	}

	private static void checkFolderExists(String path) {
		File file = new File(path);
		if (file.exists() && !file.isDirectory()) {
			file.mkdirs();
		} else if (!file.exists()) {
			file.mkdirs();
		}
	}
}
