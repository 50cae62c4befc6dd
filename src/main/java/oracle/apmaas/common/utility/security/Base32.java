/*
 * Encodes bytes as Base32 text through one shared Apache Commons Codec instance.
 */
package oracle.apmaas.common.utility.security;

public class Base32 {

	private static final org.apache.commons.codec.binary.Base32 CODEC = new org.apache.commons.codec.binary.Base32();

	public static String encode(byte[] data) {
		return CODEC.encodeAsString(data);
	}
}
