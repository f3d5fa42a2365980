/*
 * Tunnels TCP traffic over HTTP. Each request body starts with a text line that names a session
 * key and a command (connect, data or close). service looks up that session in the shared
 * IShttpProxySrv and passes the command to its IShttpConn. It then replies with a one-line text
 * header plus any bytes that came back. init must run first: it reads the init parameters into
 * static fields and creates and starts the server object that service uses. All settings and the
 * server are static, so every instance of this servlet in the JVM shares them.
 */
import selrivik.HttpTunneling.IShttpConn;
import selrivik.HttpTunneling.IShttpProxySrv;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class contains an implementation of a servlet using the TCP_BASED
 * tunneling protocol.
 * <p>This servlet is invoked when the http client from teh peer web vrowser
 * first makes a call over http.
 */
public class IShttpProxy extends HttpServlet
 {

    /**
     * When set, this replaces the host of every connect request, while infoport only fills in the
     * port when the client sent 0.
     */
    static public String infohost = null;
    static public int infoport = 0;
    /**
     * Controls ISlog output: level 1 messages print when this is at least 1, and level 2 messages
     * when it is at least 2.
     */
    static public int tracelevel = 0;
    /**
     * Stays 0 when no timeout parameter is given, and then init does not call setTimeout at all.
     */
    static public int timeout = 0;

    /**
     * Created once in init and shared by every request, so service depends on init having run.
     */
    static public IShttpProxySrv srv = null;

    /**
     * Initialize connection
     *@param config,  servlet configuration object
     */
    public void init(ServletConfig config) throws ServletException
     {
        
        ISlog(1, " IShttpProxy init()");
         
        super.init(config);

        Enumeration initargs = config.getInitParameterNames();
        if (initargs != null)
         {
            String parm = null;
            String value = null;
            while (initargs.hasMoreElements())
             {
                parm = (String)initargs.nextElement();
                value = config.getInitParameter(parm);
                
                ISlog(1, " IShttpProxy init parameter : "+ parm + " , value = " + value);

                // Only the name is trimmed; the value is used as given, so a number with
                // surrounding spaces fails parseInt and gets the fallback value.
                parm = parm.trim();

                if (parm.equalsIgnoreCase("infohost"))
                 {
                    infohost = value;
                 }
                else
                if (parm.equalsIgnoreCase("infoport"))
                 {
                    try
                     {
                        infoport = Integer.parseInt(value);
                     }
                    catch(NumberFormatException e)
                     {
                        // A non-numeric port falls back to 6789, as tracelevel falls back to 0 and
                        // timeout to 30. A parameter that is absent keeps the field's initial
                        // value.
                        infoport = 6789;
                     }
                 }
                else if (parm.equalsIgnoreCase("tracelevel"))
                 {
                    try
                     {
                        tracelevel = Integer.parseInt(value);
                     }
                    catch(NumberFormatException e)
                     {
                        tracelevel = 0;
                     }
                 }
                else if (parm.equalsIgnoreCase("timeout"))
                 {
                    try
                     {
                        timeout = Integer.parseInt(value);
                     }
                    catch(NumberFormatException e)
                     {
                        timeout = 30;
                     }
                 }
             }
         }

        ISlog(1, " IShttpProxy starting up Proxy server");

        srv = new IShttpProxySrv();
        // Trace level and timeout are static settings on the server class and are applied before
        // startUp is called.
        IShttpProxySrv.setTrace(tracelevel);
        if (timeout != 0)
        	IShttpProxySrv.setTimeout(timeout);
        IShttpProxySrv.startUp();
        ISlog(0, " IShttpProxy IShttpProxySrv started ");

     }

	
    /**
     * Dispatches get and post requests for this servlet
     * @param browser,  the http request
     * @param response, http response
     */ 
    public void service(HttpServletRequest browser, 
    					HttpServletResponse response) 
    					throws ServletException, IOException 
     {

        ISlog(2, " IShttpProxy service()");
        
        
        // Get the output stream from the servlet response object
        response.setContentType("application/octet-stream");

        OutputStream out = response.getOutputStream(); 
        DataOutputStream dout = new DataOutputStream(out);

        // Get the input stream from the servlet request object
        InputStream in = browser.getInputStream();
        ISlog(1, "HttpServletRquest InputStream length: " + in.available());
        
        DataInputStream din = new DataInputStream(
        									browser.getInputStream());

        // read request parameters
        String tmpdata = din.readLine();
        // The second line is read only so it can be logged; nothing below uses it.
        String tmpdata1 = din.readLine();
        ISlog(0, " IShttpProxy readLine: [" + tmpdata + "]");
        ISlog(0, " IShttpProxy readLine: [" + tmpdata1 + "]");

        // The first line's tokens are, in order: session key, command, then the command's
        // arguments. For example "k1 data 5 3" gives skey k1, command data, cnt 5 and sequence 3.
        // An empty line makes nextToken throw NoSuchElementException.
        StringTokenizer strtk = new StringTokenizer(tmpdata);

        String key = strtk.nextToken();
        String skey =  key;
        ISlog(1, " IShttpProxy skey : "+ skey);

        // An unknown key gets a plain error text instead of a protocol header, and the request
        // ends here.
        IShttpConn conn = srv.gethttpConn(skey);
        if (conn == null)
         {
            dout.writeBytes("ERROR: connection failed or socket closed");
            dout.close();
            out.close();
            return ;
         }
      		
        // get the next token
        key = " null";
        // A line holding only the key keeps this placeholder with its leading space. It matches no
        // command, so the request falls through to the invalid-request branch.
        if (strtk.hasMoreTokens())
         {
            key = strtk.nextToken();
         }

        ISlog(1, " Proxy request w/ skey : " + key + " : " + skey);

        // connect request
        if (key.startsWith("connect"))
         {
            String host = strtk.nextToken();
            int port = Integer.parseInt(strtk.nextToken());

            // A configured infohost always overrides the client's host, but infoport replaces the
            // port only when the client sent 0. For example, client port 0 with infoport 6789
            // connects to 6789, while client port 80 stays 80.
            if (infohost != null)
                host = infohost;

            if (infoport != 0 && port == 0)
                port = infoport;

            // The key returned by connect is registered with the server, so a later request whose
            // first token is that key can be found through gethttpConn.
            String connskey = conn.connect(host, port);
            ISlog(1, " IShttpConn returns conn session key : " + connskey);

            // save the http servlet connection
            srv.addhttpConn(connskey, conn);
            // send "connect" reply back to tunnel client
            dout.writeBytes("connect " + connskey + " 0 " + "\n");
         }
        else if (key.startsWith("data"))
         {
            // cnt is passed to conn.data together with the input stream, which now sits just after
            // the two text lines. recvmcnt is only echoed back in the reply header.
            int cnt = Integer.parseInt(strtk.nextToken());
            int recvmcnt = Integer.parseInt(strtk.nextToken());
            ISlog(1, " dataCnt: " + cnt + " , dataSeq: " + recvmcnt);
            int brcvcnt = 0;

            byte[] barr = conn.data(din, cnt, true);
            if (barr != null)
                brcvcnt = barr.length;

            // send "data" reply back to tunnel client
            dout.writeBytes("data " + recvmcnt + " " + brcvcnt + " " + "\n");
            // The reply is a header followed by the payload. If conn.data returned 10 bytes for
            // sequence 3, the client gets the header "data 3 10 " and a newline, then the 10
            // bytes. If it returned null or no bytes, a lone newline follows the header instead.
            if (brcvcnt != 0)
             {
                // Send package returned over the network to client
                dout.write(barr, 0, brcvcnt);
             }
            else
             {
                dout.writeBytes("\n");
             }
         }
        else if (key.startsWith("close"))
         {
            int brcvcnt = 0;
            ISlog(1, " IShttpProxy close connection");
            byte[] barr = conn.close();
            if (barr != null)
                brcvcnt = barr.length;

            // send "close" reply back to tunnel client
            dout.writeBytes("closed " + skey + " " + brcvcnt + "\n");
            if (brcvcnt != 0)
             {
                // Send package returned over the network to client
                dout.write(barr, 0, brcvcnt);
             }
	 
         }
        else
         {
            // No reply is written here, so the client gets an empty octet-stream body.
            ISlog(0, " IShttpProxy received invalid request");
         }

        dout.close();
        out.close();
     }
	
	
    /**
     * Prints a message to the console when the trace level allows it
     */
    public void ISlog(int level, String msg) {
        // Level 0 always prints, levels 1 and 2 need tracelevel to be at least that high, and any
        // other level prints nothing.
        switch (level) {
            case 0:
                System.out.println(msg);
                return;
            case 1:
                if (tracelevel >= 1)
                    System.out.println(msg);
                return;
            case 2:
                if (tracelevel >= 2)
                    System.out.println(msg);
                return;
        }
    }

    /**
     * Return name of Servlet
     */ 
    public String getServletInfo() {
        return "InfoSpace Http Proxy";
    }

}
