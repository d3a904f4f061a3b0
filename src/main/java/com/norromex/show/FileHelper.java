/*
 * Gathers the app's file and stream helpers: whole-file reads and writes as UTF-8 text or bytes,
 * HTTP downloads, copies and recursive deletes. Everything funnels through copy, which closes both
 * streams it is given, so callers hand over fresh streams and never reuse them.
 */
package com.norromex.show;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileHelper {
	public static String readFileAsString(String path) throws IOException {
		return readStreamAsString(new FileInputStream(path));
	}

	public static String readStreamAsString(InputStream is) throws IOException {
		return new String(readStream(is), "UTF-8");
	}

	/**
	 * The stream is closed when this returns or throws.
	 */
	public static byte[] readStream(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(is, out);
		return out.toByteArray();
	}

	public static void writeFileAsString(String path, String content) throws IOException {
		writeBytes(path, content.getBytes("UTF-8"));
	}

	public static void writeBytes(String path, byte[] bytes) throws IOException {
		File file = new File(path);
		// Missing parent folders are created first; a bare file name has no parent and skips this.
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
	}

	// 下载到临时文件，成功后再改名，失败时不留下文件
	public static boolean download(String url, String path) {
		File dest = new File(path);
		// For path data.json the bytes land in data.json.part, which is renamed only after a 200
		// response and a full copy.
		File tmp = new File(path + ".part");
		if (dest.getParentFile() != null)
			dest.getParentFile().mkdirs();
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			// Four seconds to connect and fifteen between reads; a timeout throws and ends in
			// false.
			c.setConnectTimeout(4000);
			c.setReadTimeout(15000);
			try {
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
					return false;
				copy(c.getInputStream(), new FileOutputStream(tmp));
			} finally {
				c.disconnect();
			}
			dest.delete();
			return tmp.renameTo(dest);
		} catch (Exception e) {
			return false;
		} finally {
			// Runs on every exit; after a successful rename the part file is already gone.
			tmp.delete();
		}
	}

	public static boolean copyFile(File src, File dest) {
		try {
			if (dest.getParentFile() != null)
				dest.getParentFile().mkdirs();
			// Any IOException, including a missing source, gives false.
			copy(new FileInputStream(src), new FileOutputStream(dest));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static byte[] getBytesFromFile(File file) {
		try {
			return readStream(new FileInputStream(file));
		} catch (IOException e) {
			return null;
		}
	}

	public static boolean fileExistAt(String path) {
		return path != null && new File(path).exists();
	}

	public static boolean deleteDirectory(File dir) {
		// listFiles is null for a plain file or an unreadable folder, so then only the final
		// delete runs. The result is whether dir itself was removed.
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory())
					deleteDirectory(child);
				else
					child.delete();
			}
		}
		return dir.delete();
	}

	// 关闭流（可为null），忽略关闭时的错误
	public static void close(Closeable stream) {
		try {
			if (stream != null)
				stream.close();
		} catch (IOException e) {
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1)
				out.write(buffer, 0, len);
		} finally {
			in.close();
			out.close();
		}
	}
}
