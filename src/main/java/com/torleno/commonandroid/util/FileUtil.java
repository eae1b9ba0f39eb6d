package com.torleno.commonandroid.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

public class FileUtil {

	Context context;

	public FileUtil setContext(Context context) {

		this.context = context;

		return this;
	}

	/**
	 * Requires setContext first. Returns true only when it copied. The asset goes to a ".tmp" file
	 * first, and outFile is replaced only after the whole stream has been written. When skipUnzip
	 * is true, or the path does not end in ".zip", the bytes are copied as-is. Otherwise only the
	 * first zip entry is copied.
	 */
	public boolean copyAssetIfNeeded(String inAssetPath, String outDirname,
			String outFileName, boolean alwaysOverwrite, boolean skipUnzip) throws IOException {

		File outDir = new File(outDirname);

		if (!outDir.exists()) {
			outDir.mkdirs();
		}

		File outFile = new File(outDir, outFileName);

		File tempFile = new File(outDir, outFileName + ".tmp");

		if (alwaysOverwrite || !outFile.exists()) {

			InputStream inputStream;

			if (skipUnzip || !inAssetPath.endsWith(".zip")) {

				Log.i(this.getClass().getSimpleName(), "plain asset");

				inputStream = context.getAssets().open(inAssetPath);

			} else {

				Log.i(this.getClass().getSimpleName(), "zipped asset");

				inputStream = new ZipInputStream(new BufferedInputStream(context.getAssets().open(inAssetPath)));

				((ZipInputStream) inputStream).getNextEntry();

			}

			new StreamToFileWriter().write(inputStream, tempFile);

			outFile.delete();

			tempFile.renameTo(outFile);

			Log.i(this.getClass().getSimpleName(), "copied asset to " + outFile);

			return true;

		}
		return false;
	}

	public void copyFile(String inFileName, String outFileName) throws IOException {

		new StreamToFileWriter().write(new FileInputStream(inFileName), new File(outFileName));

	}

	/**
	 * Any existing output is deleted first, and only the first entry of the archive is written.
	 */
	public void unzipFile(String inFileName, String outFileName) throws IOException {

		File outFile = new File(outFileName);

		outFile.delete();

		ZipInputStream inputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(inFileName)));

		inputStream.getNextEntry();

		new StreamToFileWriter().write(inputStream, outFile);

		Log.i(this.getClass().getSimpleName(), "unzipped " + inFileName + " to " + outFile);

	}



}
