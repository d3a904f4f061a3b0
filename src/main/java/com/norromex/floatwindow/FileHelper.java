package com.norromex.floatwindow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileHelper {
	public static void saveObject(String path, Object object) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path));
		try {
			out.writeObject(object);
		} finally {
			out.close();
		}
	}

	public static Object loadObject(String path) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(path));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	public static boolean copyFile(String src, String dest) {
		return com.norromex.show.FileHelper.copyFile(new File(src), new File(dest));
	}
}
