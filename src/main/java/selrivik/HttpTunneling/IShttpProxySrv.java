package selrivik.HttpTunneling;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The connection table of the IShttpProxy tunnel servlet: the tunnelled
 * connections by session key, and a thread that drops the ones left idle
 * longer than the timeout (in seconds) and forgets closed ones left idle
 * three times as long.
 */
public class IShttpProxySrv implements Runnable
 {

    /**
     * Levels of 1 and above print each dropped key.
     */
    static int trace = 0;
    /**
     * In seconds, and read anew on each pass of the dropper.
     */
    static int timeout = 30;
    static Hashtable conns = new Hashtable();
    static Thread dropper = null;

    public static void setTrace(int level)
     {
        trace = level;
     }

    public static void setTimeout(int seconds)
     {
        timeout = seconds;
     }

    /**
     * Starts the thread that drops idle connections (once per JVM)
     */
    public static synchronized void startUp()
     {
        // Synchronized and checked, so only one dropper thread ever runs.
        if (dropper != null)
            return;
        dropper = new Thread(new IShttpProxySrv(), "IShttpProxySrv");
        // A daemon, so the dropper never keeps the JVM alive.
        dropper.setDaemon(true);
        dropper.start();
     }

    /**
     * Once a second, closes the connections not used within the timeout
     * and removes the closed ones not used within three timeouts
     */
    public void run()
     {
        while (true)
         {
            try
             {
                Thread.sleep(1000);
             }
            catch (InterruptedException e)
             {
                // An interrupt ends the thread for good, since dropper stays set and startUp will
                // not start another.
                return;
             }
            // With the default 30 this is now minus 30000 ms; the long literal keeps large
            // timeouts from overflowing int.
            long since = System.currentTimeMillis() - timeout * 1000L;
            for (Enumeration e = conns.keys(); e.hasMoreElements(); )
             {
                String key = (String)e.nextElement();
                IShttpConn conn = (IShttpConn)conns.get(key);
                // A closed one goes once idle three timeouts, 90 s at the default.
                if (conn.closed && conn.lastUsed < since - 2 * timeout * 1000L)
                    conns.remove(key);
                else if (conn.dropIfIdle(since) && trace >= 1)
                    System.out.println(" IShttpProxySrv dropped idle connection " + key);
             }
         }
     }

    /**
     * @return the connection of key; a new, unconnected one for an unknown
     *         key; null when the connection of key was closed or dropped
     *         (until it is removed)
     */
    public IShttpConn gethttpConn(String key)
     {
        IShttpConn conn = (IShttpConn)conns.get(key);
        // The new connection is not stored; the caller adds it with addhttpConn.
        if (conn == null)
            return new IShttpConn();
        return conn.closed ? null : conn;
     }

    public void addhttpConn(String key, IShttpConn conn)
     {
        conns.put(key, conn);
     }

}
