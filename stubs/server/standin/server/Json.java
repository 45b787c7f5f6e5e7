// Stand-in for the app's back-end, which can't be had: a tiny JSON writer for its answers.
package standin.server;

/**
 * JSON text built by hand. Non-ASCII characters are written as \\uXXXX escapes, so the answers
 * are plain ASCII and read the same whatever charset the app decodes them with.
 */
final class Json {
	final String text;

	private Json(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}

	/** An object from key, value, key, value, ... */
	static Json obj(Object... kv) {
		StringBuilder b = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			if (i > 0) b.append(',');
			quote(b, (String)kv[i]);
			b.append(':');
			value(b, kv[i + 1]);
		}
		return new Json(b.append('}').toString());
	}

	static Json arr(Iterable<?> items) {
		StringBuilder b = new StringBuilder("[");
		for (Object o : items) {
			if (b.length() > 1) b.append(',');
			value(b, o);
		}
		return new Json(b.append(']').toString());
	}

	private static void value(StringBuilder b, Object v) {
		if (v instanceof Json || v instanceof Number || v instanceof Boolean) b.append(v);
		else if (v instanceof Iterable) b.append(arr((Iterable<?>)v));
		else quote(b, String.valueOf(v));
	}

	private static void quote(StringBuilder b, String s) {
		b.append('"');
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int)c));
			else b.append(c);
		}
		b.append('"');
	}
}
