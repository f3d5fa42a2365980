package selrivik.SM;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/*
 * Cookie: the space manager's cookie value coding. Names sent in cookies and
 * request parameters (presentation, bookmark and page dimension names) are
 * URL-encoded in UTF-8; cookie_decode gives back the plain name.
 */
public class Cookie {

    public Cookie() {
    }

    public static String cookie_decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;   // UTF-8 is always there
        }
    }
}
