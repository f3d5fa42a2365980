/*
 * SMSession: the SpaceSqlAdmin tool's session; it hands its panels the
 * jalvofen.api Util they work through.
 */
package selrivik.SpaceSqlAdmin;

import jalvofen.api.Util;

public class SMSession {

    public Util getUtil () {
        return Util.getInstance();
    }
}
