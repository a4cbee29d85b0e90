package com.zenmevel.bandinabox.core.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns a serializable object into a string that fits in the preferences, and back.
 * Null, or a string that cannot be read back, gives null.
 */
public class ObjectSerializer {

	public static String serialize(Serializable obj) {
		if (obj == null)
			return null;
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			ObjectOutputStream os = new ObjectOutputStream(buf);
			os.writeObject(obj);
			os.close();
			return Base64.encodeToString(buf.toByteArray(), Base64.NO_WRAP);
		} catch (Exception e) {
			return null;
		}
	}

	public static Object deserialize(String str) {
		if (str == null)
			return null;
		try {
			ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(str, Base64.NO_WRAP)));
			Object o = is.readObject();
			is.close();
			return o;
		} catch (Exception e) {
			return null;
		}
	}
}
