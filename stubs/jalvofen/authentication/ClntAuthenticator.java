/*
 * Stand-in for the client of the directory (sign-in) service, e.g. LDAP, that is not
 * available here. Instead of asking the directory it reads the authentication setting
 * of the information server (AUTHENTICATION in <INFOHOME>/server/infosrv.properties):
 * [0] the authentication method ("internal" = Jalvofen's own), [4..] the user fields
 * the outside directory owns, e.g. RPUSER.DESCRIPTION.
 */
package jalvofen.authentication;

public class ClntAuthenticator {

    String[] setting;

    ClntAuthenticator (String[] setting) {
        this.setting = setting;
    }

/*
 *  The authentication method, then the fields the outside directory owns.
 */

    public String[] getInfo () {
        int n = Math.max(setting.length - 4, 0);
        String[] info = new String[n + 1];
        info[0] = setting[0].trim();
        for (int i = 0; i < n; i++)
            info[i + 1] = setting[i + 4].trim();
        return info;
    }

    public boolean isUsingJalvofenAuth () {
        return setting[0].trim().equalsIgnoreCase("internal");
    }

    public void destroy () {
        setting = null;
    }
}
