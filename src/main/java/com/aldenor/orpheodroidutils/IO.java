package com.aldenor.orpheodroidutils;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File and Android asset helpers.
 */
public class IO {

	/**
	 * @return true when the app's Android assets hold the named file
	 */
	public static boolean isAssetExists(Context context, String assetName) {
		try {
			InputStream in = context.getAssets().open(assetName);
			in.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * @return the whole file as UTF-8 text
	 */
	public static String readFromFile(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}
}
