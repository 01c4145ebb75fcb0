/*
 * Static helpers that list the entries of an asset directory, copy one asset to a file path, and
 * write a text string to a file under the external storage root. Each method catches its own
 * exceptions and logs them with the tag "Utility", so the returned list or boolean is the only
 * success signal. An IOException can still escape from the close calls in the finally blocks.
 */
package com.teltario.atd.reset;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

public class AssetUtility {
	/**
	 * Returns the names that AssetManager.list reports for dir. The list is empty when dir is
	 * empty, when there is no AssetManager, or when any exception is caught and logged. With sort
	 * set, the order ignores case, so "b.png" and "A.png" come back as "A.png", "b.png".
	 */
	public static ArrayList<String> listAssets(Context context, String dir, boolean sort) {
		ArrayList<String> files = new ArrayList<String>();

		if (!dir.isEmpty()) {
			try {
				AssetManager am = context.getAssets();
				if (am != null) {
					String[] fileNames = am.list(dir);

					for (int i = 0; i < fileNames.length; ++i) {
						files.add(fileNames[i]);
					}

					if (sort) {
						Collections.sort(files, String.CASE_INSENSITIVE_ORDER);
					}
				}
			} catch (Exception e) {
				Log.e("Utility", Log.getStackTraceString(e));
			}
		}

		return files;
	}

	/**
	 * Copies the asset src to the file path dst in 1024-byte chunks. FileOutputStream replaces any
	 * existing content of dst. The result is true only after the whole stream is copied. Failures
	 * while opening or copying are logged and give false; failures while closing are thrown.
	 */
	public static boolean copyAsset(Context context, String src, String dst) throws IOException {
		boolean result = false;

		if (!src.isEmpty() && !dst.isEmpty()) {
			InputStream is = null;
			OutputStream os = null;

			try {
				int len = 0;
				byte[] buffer = new byte[1024];

				AssetManager am = context.getAssets();
				if (am != null) {
					is = am.open(src);
					os = new FileOutputStream(dst);

					// read returns -1 at end of stream, and the loop also stops on a 0-byte read.
					while ((len = is.read(buffer)) > 0) {
						os.write(buffer, 0, len);
					}

					result = true;
				}
			} catch (Exception e) {
				Log.e("Utility", Log.getStackTraceString(e));
			} finally {
				if (is != null) {
					is.close();
				}

				if (os != null) {
					os.close();
				}
			}
		}

		return result;
	}

	/**
	 * Builds the path as root/parentDirectory/filename; parentDirectory "a/b" with "x.txt" gives
	 * root/a/b/x.txt, with both folders made by mkdirs. Returns false when storage is not mounted
	 * or the folder or file cannot be created.
	 */
	public static boolean writeTextFile(String parentDirectory, String filename, String text) throws IOException {
		boolean result = false;

		if (!filename.isEmpty()) {
			OutputStream os = null;

			try {
				boolean mounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

				if (mounted) {
					File externalStorageRoot = Environment.getExternalStorageDirectory();
					String directory = (!parentDirectory.isEmpty())? (externalStorageRoot.getPath() + "/" + parentDirectory) : (externalStorageRoot.getPath());
					String path = directory + "/" + filename;
					boolean dirReady = true;
					boolean fileReady = true;

					// Folders are made only when a parentDirectory was given; the storage root
					// itself is never created here.
					if (!externalStorageRoot.getPath().equals(directory)) {
						File pathDir = new File(directory);
						if (!pathDir.exists()) {
							dirReady = pathDir.mkdirs();
						}
					}

					File file = new File(path);
					if (!file.exists()) {
						fileReady = file.createNewFile();
					}

					if (dirReady && fileReady) {
						os = new FileOutputStream(file);
						// Empty text leaves an existing file truncated to zero length. getBytes
						// uses the platform default charset.
						if (!text.isEmpty()) {
							os.write(text.getBytes());
						}

						result = true;
					}
				}
			} catch (Exception e) {
				Log.e("Utility", Log.getStackTraceString(e));
			} finally {
				if (os != null) {
					os.close();
				}
			}
		}

		return result;
	}
}
