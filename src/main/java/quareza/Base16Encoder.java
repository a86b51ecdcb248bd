/*
 * Encodes a byte array as uppercase hexadecimal text, two characters per byte, so the output is
 * twice the input length.
 */
package quareza;

public class Base16Encoder
{
	private final static char[] DIGITS = "0123456789ABCDEF".toCharArray();

	public static String encode(byte[] bytes)
	{
		StringBuilder text = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
		{
			// High half of the byte first.
			text.append(DIGITS[(b >> 4) & 0x0F]);
			text.append(DIGITS[b & 0x0F]);
		}
		return text.toString();
	}
}
