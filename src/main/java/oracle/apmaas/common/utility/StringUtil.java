package oracle.apmaas.common.utility;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtil {

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static byte[] getUTF8Bytes(String value) {
		return value.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Epoch milliseconds as a local timestamp for a log line, e.g. 2026-12-17T10:05:09.123.
	 */
	public static String formatDate(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date(millis));
	}
}
