package selrivik.RepLogin;

import java.nio.charset.Charset;

/**
 * Encoding of a password for the query strings the load balancer passes on:
 * the UTF-8 bytes mixed with a key, as hex digits (URL-safe). decode is the
 * inverse of encode.
 */
public class RLLoginInfo
{
	static final Charset UTF8 = Charset.forName("UTF-8");
	static final byte[] KEY = "Jalvofen".getBytes(UTF8);

	public static String encode(String pwd)
	{
		if (pwd == null)
			return null;
		byte[] b = pwd.getBytes(UTF8);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++)
		{
			int v = (b[i] ^ KEY[i % KEY.length]) & 0xff;
			sb.append(Character.forDigit(v >> 4, 16)).append(Character.forDigit(v & 15, 16));
		}
		return sb.toString();
	}

	public static String decode(String enc)
	{
		if (enc == null)
			return null;
		byte[] b = new byte[enc.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (Integer.parseInt(enc.substring(2 * i, 2 * i + 2), 16) ^ KEY[i % KEY.length]);
		return new String(b, UTF8);
	}
}
