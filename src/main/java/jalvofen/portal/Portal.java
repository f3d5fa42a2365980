package jalvofen.portal;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The portal: here only the escaping of a query-string value (as a browser
 * sends it) that ISgenericServlet.getQS uses for POST parameters.
 */
public class Portal {

	public static String escape(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
