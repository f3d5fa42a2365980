/*
 * SUErrMsg: the SpaceSqlAdmin error texts by number, read from the messages
 * file SUErrMsg.properties shipped beside this class.
 */
package selrivik.SpaceSqlAdmin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SUErrMsg {

    static Properties msgs;

    public static synchronized String getErrMsg (int code) {
        if (msgs == null) {
            msgs = new Properties();
            try {
                InputStream in = SUErrMsg.class.getResourceAsStream("SUErrMsg.properties");
                msgs.load(in);
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return msgs.getProperty(String.valueOf(code));
    }
}
