package selrivik.HttpTunneling;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;

/**
 * One connection of the IShttpProxy tunnel: the TCP socket to the peer,
 * its session key and when it was last used.
 */
public class IShttpConn
 {

    static SecureRandom random = new SecureRandom();

    Socket sock = null;
    volatile boolean closed = false;
    volatile long lastUsed = System.currentTimeMillis();

    /**
     * Opens the socket to the peer
     * @return the session key of the connection
     */
    public synchronized String connect(String host, int port) throws IOException
     {
        sock = new Socket(host, port);
        lastUsed = System.currentTimeMillis();
        return Long.toHexString(random.nextLong());
     }

    /**
     * Sends count bytes read from in to the peer
     * @param wait, whether to wait up to the timeout for the answer
     * @return what the peer answers (empty when nothing came)
     */
    public synchronized byte[] data(DataInputStream in, int count, boolean wait)
    					throws IOException
     {
        if (sock == null || closed)
            throw new IOException("not connected");
        lastUsed = System.currentTimeMillis();
        byte[] buf = new byte[count];
        in.readFully(buf);
        sock.getOutputStream().write(buf);
        byte[] answer = read(wait ? IShttpProxySrv.timeout * 1000 : 0);
        lastUsed = System.currentTimeMillis();
        return answer;
     }

    /**
     * Closes the connection
     * @return what the peer had sent that was still unread
     */
    public synchronized byte[] close() throws IOException
     {
        byte[] rest = (sock == null || closed) ? null : read(0);
        drop();
        return rest;
     }

    /**
     * What the peer has sent: waits up to ms (when > 0) for the first
     * bytes, then takes what is there. Closes when the peer has closed.
     */
    byte[] read(int ms) throws IOException
     {
        InputStream in = sock.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n = 0;
        if (ms > 0)
            sock.setSoTimeout(ms);
        try
         {
            if (ms > 0 || in.available() > 0)
                n = in.read(buf);
         }
        catch (SocketTimeoutException e)
         {
         }
        while (n > 0)
         {
            bytes.write(buf, 0, n);
            n = in.available() > 0 ? in.read(buf) : 0;
         }
        if (n < 0)
            drop();
        return bytes.toByteArray();
     }

    /**
     * Closes the connection when it was not used since the given time
     * @return whether it was closed now
     */
    synchronized boolean dropIfIdle(long since)
     {
        if (closed || lastUsed >= since)
            return false;
        drop();
        return true;
     }

    void drop()
     {
        closed = true;
        try
         {
            if (sock != null)
                sock.close();
         }
        catch (IOException e)
         {
         }
     }

}
