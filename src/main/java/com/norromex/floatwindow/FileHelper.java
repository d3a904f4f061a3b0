/*
 * Saves and loads single values with Java serialization, and copies files through the show
 * package's FileHelper.
 */
package com.norromex.floatwindow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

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
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(path)) {
			// the files lie on shared storage: only the plain values that are saved here (Boolean, Integer[], String) are read
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// Each class named in the stream must match: java.lang.Boolean, Integer, Number or
				// String, or an array of them such as [Ljava.lang.Integer;. Number is listed
				// because Integer's serialized form names its superclass. Anything else, such as
				// java.util.HashMap, ends the read with InvalidClassException before that class is
				// resolved.
				if (!desc.getName().matches("(\\[L)?java\\.lang\\.(Boolean|Integer|Number|String);?"))
					throw new InvalidClassException(desc.getName(), "not a saved value");
				return super.resolveClass(desc);
			}
		};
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
