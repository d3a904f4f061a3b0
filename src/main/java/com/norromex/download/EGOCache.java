/*
 * Keeps downloaded files in one external-storage folder, each under a key such as the MD5 of its
 * URL. putFile moves a finished file in and pathFor finds it.
 */
package com.norromex.download;

import android.os.Environment;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

/** Files fetched from the web, kept under the MD5 of their URL. */
public class EGOCache {
	private static EGOCache instance = null;

	public static synchronized EGOCache sharedCache() {
		if (instance == null)
			instance = new EGOCache();
		return instance;
	}

	public static String MD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			// %032x pads with leading zeros, so every key is 32 hex digits even when the digest
			// begins with zero bytes.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			return null;
		}
	}

	private static File folder() {
		File folder = new File(Environment.getExternalStorageDirectory() + "/117show/search/cache");
		folder.mkdirs();
		return folder;
	}

	/** Moves the file at path into the cache under key. */
	public boolean putFile(String key, String path) {
		File cached = new File(folder(), key);
		// An older file under the same key is deleted first, and the result is whether the move
		// succeeded.
		cached.delete();
		return new File(path).renameTo(cached);
	}

	/** The cached file of key, or null. */
	public String pathFor(String key) {
		File cached = new File(folder(), key);
		return cached.isFile() ? cached.getPath() : null;
	}
}
