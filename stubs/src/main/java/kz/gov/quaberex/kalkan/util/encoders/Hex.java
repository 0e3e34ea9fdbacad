// Stand-in for the host's crypto library, which cannot be had: lowercase hex, handed on to the JDK.
package kz.gov.quaberex.kalkan.util.encoders;

import java.util.HexFormat;

public class Hex {

	public static String encodeStr(byte[] data) {
		return HexFormat.of().formatHex(data);
	}
}
