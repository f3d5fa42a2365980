/*
 * Stand-in for the factory of directory-service (sign-in) clients: it makes a
 * ClntAuthenticator over the information server's AUTHENTICATION setting.
 */
package jalvofen.authentication;

import jalvofen.api.Util;
import selrivik.service.config.ConfAccessorInt;

public class ClntAuthenticatorFactory {

    public static ClntAuthenticator createAuthenticator () throws Exception {
        ConfAccessorInt conf = Util.getInstance().getConfAccessor();
        if (conf == null)
            throw new Exception("no information server configuration");
        try {
            return new ClntAuthenticator((String[])conf.getParameter("AUTHENTICATION"));
        } finally {
            conf.destroy();
        }
    }
}
