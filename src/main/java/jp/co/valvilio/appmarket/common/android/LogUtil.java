/*
 * Sends log lines to android.util.Log under one shared tag, each as the owner's short class name
 * followed by the message. Every method that takes an owner resolves it through classNameFor,
 * which also accepts a Class object or null. extract turns nested maps and iterables into readable
 * text for dump. extractVerySlowly also lists String and int arrays and the declared fields of
 * other objects.
 */
package jp.co.valvilio.appmarket.common.android;

import android.util.Log;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

public class LogUtil {

	/**
	 * Public and mutable, so a change here affects every later call from any class.
	 */
	public static String tag = "App";

	public static void d(Object owner, String msg) {
		Log.d(tag, String.format("%s %s", classNameFor(owner), msg));
	}

	public static void i(Object owner, String msg) {
		Log.i(tag, String.format("%s %s", classNameFor(owner), msg));
	}

    public static void i(Class<?> cls, String msg) {
        Log.i(tag, String.format("%s %s", cls.getSimpleName(), msg));
    }

    public static void i(String msg) {
        Log.i(tag, String.format("%s", msg));
    }

	public static void w(Object owner, String msg) {
		Log.w(tag, String.format("%s %s", classNameFor(owner), msg));
	}

	/**
	 * Logs the fixed word "catch" as the message and passes e so that its stack trace is printed.
	 */
	public static void w(Object owner, Exception e) {
		Log.w(tag, String.format("%s %s", classNameFor(owner), "catch"), e);
	}

	public static void e(Object owner, String msg, Exception e) {
		Log.e(tag, String.format("%s %s", classNameFor(owner), msg), e);
	}

	public static void e(Object owner, Exception e) {
		Log.e(tag, String.format("%s catch", classNameFor(owner)), e);
	}

	public static void e(Exception e) {
		Log.e(tag, "error", e);
	}

	/**
	 * 対象のオブジェクトの入れ子の中身をinfoログに出します。
	 */
	public static void dump(Object obj) {
		Log.i(tag, "dump " + extract(obj));
	}

	/**
	 * 対象のオブジェクトの中身を文字列で抽出します。
	 */
	public static String extract(Object obj) {

		// Recurses through keys, values and elements, so a map from "a" to a list of 1 and 2
		// yields {a:[1, 2]} in the map's own iteration order. Anything else, arrays included,
		// falls back to String.valueOf.
		if (obj == null) {
			return "null";
		}

		if (obj instanceof Map) {
			Map<?, ?> m = (Map<?, ?>) obj;
			Set<?> keys = m.keySet();

			final StringBuilder str = new StringBuilder("{");
			boolean first = true;
			for (Object key : keys) {
				// The first flag puts ", " only between entries, never before the first one or
				// after the last.
				if (first) {
					first = false;
				} else {
					str.append(", ");
				}
				str.append(extract(key)).append(":").append(extract(m.get(key)));
			}
			return str.append("}").toString();
		} else if (obj instanceof Iterable) {
			Iterable<?> ite = (Iterable<?>) obj;
			final StringBuilder str = new StringBuilder("[");
			boolean first = true;

			for (Object o : ite) {
				if (first) {
					first = false;
				} else {
					str.append(", ");
				}
				str.append(extract(o));
			}
			return str.append("]").toString();
		} else {
			return String.valueOf(obj);
		}
	}

	/**
	 * 中身をぱんぱんにしたいときはこれを使います。
	 */
	@Deprecated
	public static String extractVerySlowly(Object obj) {

		if (obj == null) {
			return "null";
		}

		final Class<?> cls = obj.getClass();

		if (obj instanceof Map) {
			Map<?, ?> m = (Map<?, ?>) obj;
			Set<?> keys = m.keySet();

			final StringBuilder str = new StringBuilder("{");
			boolean first = true;
			for (Object key : keys) {
				if (first) {
					first = false;
				} else {
					str.append(", ");
				}
				// Nested keys, values, elements and field values go through extract, not this
				// method, so array listing and field reflection apply only at the top level.
				str.append(extract(key)).append(":").append(extract(m.get(key)));
			}
			return str.append("}").toString();
		} else if (obj instanceof Iterable) {
			Iterable<?> ite = (Iterable<?>) obj;
			final StringBuilder str = new StringBuilder("[");
			boolean first = true;

			for (Object o : ite) {
				if (first) {
					first = false;
				} else {
					str.append(", ");
				}
				str.append(extract(o));
			}
			return str.append("]").toString();
		} else if (String[].class.equals(cls)) {
			String[] arr = (String[]) obj;

			final StringBuilder str = new StringBuilder("[");
			boolean first = true;
			for (String elem : arr) {
				if (first) {
					first = false;
				} else {
					str.append(", ");
				}
				str.append(extract(elem));
			}
			return str.append("]").toString();
		} else if (int[].class.equals(cls)) {
			int[] arr = (int[]) obj;

			final StringBuilder str = new StringBuilder("[");
			boolean first = true;
			for (int elem : arr) {
				if (first) {
					first = false;
				} else {
					str.append(", ");
				}
				str.append(extract(elem));
			}
			return str.append("]").toString();
		} else {
			// Only the object's own class is read through getDeclaredFields, so inherited fields
			// are not shown. A class P with int x = 3 and String s = "a" gives P(x:3, s:a), in the
			// order getDeclaredFields returns.
			final StringBuilder str = new StringBuilder(cls.getSimpleName());
			str.append("(");
			Field[] fields = cls.getDeclaredFields();
			boolean first = true;

			for (Field field : fields) {
				if (first) {
					first = false;
				} else {
					str.append(", ");
				}
				str.append(field.getName()).append(":");
				Class<?> fieldType = field.getType();
				try {
					if (int.class.equals(fieldType)) {
						str.append(field.getInt(obj));
					} else if (long.class.equals(fieldType)) {
						str.append(field.getLong(obj));
					} else if (float.class.equals(fieldType)) {
						str.append(field.getFloat(obj));
					} else if (double.class.equals(fieldType)) {
						str.append(field.getDouble(obj));
					} else if (boolean.class.equals(fieldType)) {
						str.append(field.getBoolean(obj));
					} else {
						str.append(extract(field.get(obj)));
					}
				} catch (IllegalAccessException e) {
					str.append(extract("?"));
				}
			}
			return str.append(")").toString();
		}
	}

	private static String classNameFor(Object obj) {
		if (obj == null) {
			return "null";
		} else if (Class.class.equals(obj.getClass())) {
			return ((Class<?>) obj).getSimpleName();
		} else {
			final String cname = obj.getClass().getSimpleName();
			// Anonymous classes have an empty simple name, so the fully qualified name is used
			// instead.
			if (cname == null || cname.length() <= 0) {
				return obj.getClass().getName();
			} else {
				return cname;
			}
		}
	}
}
