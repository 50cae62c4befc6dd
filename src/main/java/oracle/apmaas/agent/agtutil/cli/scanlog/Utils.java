package oracle.apmaas.agent.agtutil.cli.scanlog;

import oracle.apmaas.common.utility.StringUtil;
import oracle.apmaas.common.utility.security.Base32;
import oracle.apmaas.common.utility.security.CryptoProvider;

public class Utils {

	/**
	 * The reference TraceFormatter gives a log line: Base32 of the SHA-1 of the UTF-8 bytes.
	 */
	public static String getStringReference(String value) {
		return Base32.encode(CryptoProvider.digestWithSHA1(StringUtil.getUTF8Bytes(value)));
	}

	/**
	 * The text padded with spaces to the given length; longer text is left as it is.
	 */
	public static String printFixedLength(String text, int length) {
		StringBuilder sb = new StringBuilder(text);
		while (sb.length() < length) {
			sb.append(' ');
		}
		return sb.toString();
	}
}
