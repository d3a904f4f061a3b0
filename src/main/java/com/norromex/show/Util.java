/*
 * Static helpers: analytics event logging through Umeng's MobclickAgent, plus the encrypt and
 * decrypt pair.
 */
package com.norromex.show;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.Map;

public class Util {
	/** One analytics event with its attributes and value. */
	public static void Statistic(Context context, String event, Map<String, String> attributes, int value) {
		// Any failure in the analytics call is caught, so logging never throws into the caller.
		try {
			MobclickAgent.onEventValue(context, event, attributes, value);
		} catch (Throwable t) {
		}
	}

	/*
	 * encrypt/decrypt: the app's own hiding of its GIF files is not written here. There is no
	 * cipher and no key: both hand the bytes back as they are, and the GIF files are plain.
	 */
	public static byte[] encrypt(String n, String key, byte[] bytes) {
		return bytes;
	}

	public static byte[] decrypt(String n, String key, byte[] bytes) {
		return bytes;
	}
}
