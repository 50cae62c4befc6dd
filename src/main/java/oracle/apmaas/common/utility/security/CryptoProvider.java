package oracle.apmaas.common.utility.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptoProvider {

	public static byte[] digestWithSHA1(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-1").digest(data);
		} catch (NoSuchAlgorithmException e) {
			// every Java platform is required to support SHA-1
			throw new IllegalStateException(e);
		}
	}
}
