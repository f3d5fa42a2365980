package selrivik.CommonUtil;

import jalvofen.api.Util;

// Client utilities: debugStr turns a string made by jalvofen.api.Util.encrypt back into clear text.
public class Utility
{
	public static String debugStr( String sEncrypted )
	{
		if ( sEncrypted == null )
			return null;
		int n = sEncrypted.length() / 2;
		byte[] b_a = new byte[ n ];
		for ( int i = 0; i < n; i++ )
		{
			int iVal = Integer.parseInt( sEncrypted.substring( 2 * i, 2 * i + 2 ), 16 );
			b_a[ i ] = ( byte )( iVal ^ Util.CRYPT_KEY.charAt( i % Util.CRYPT_KEY.length() ) );
		}
		return new String( b_a, java.nio.charset.StandardCharsets.UTF_8 );
	}
}
