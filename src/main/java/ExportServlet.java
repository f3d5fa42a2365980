import selrivik.RepLogin.RLLoginInfo;
import selrivik.SM.Cookie;
import selrivik.TblLib.ReportEngine;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jalvofen.olapportlet.OLAPRunner;

/*
 * This is an example servlet that illustrates how OLAPRunner can be used to invoke
 * Thin Client export operation.
 *
 * Accepted Parameters
 *
 *  infohome (init-param)          - Information server home. Required.
 *  SOHost                         - Information server host address.
 *  SOPort                         - Information server host port.
 *  SOCodeBase                     - base for code archive files. Required.
 *  SOUserName                     - user name.
 *  SOEncodedPassword              - encoded password for authorization. Optional.
 *  SOImageBase                    - base for image files. Required.
 *  SOOutputFormat                 - output format; "java" launches the java viewer, anything else is converted. Default is html.
 *  SOPresentationName             - encoded presentation name. Optional.
 *  SOBookmarkName                 - encoded bookmark name. Optional.
 *  SOPresentationID               - presentation ID (string representation of long). Optional.
 *  SOBookmarkID                   - bookmark ID (string representation of long). Optional.
 *  SOOwner                        - owner name. Optional.
 *  SOAppletHTML                   - HTML for java applet. Optional.
 *  SOPageDim_...                  - page dimension selection names and values can be passed in using these parameters. Optional.
 *  SOProp_pdf                     - 'on' or 'true' => autoprint when document is opened. Optional.
 *  SOProp_html                    - written as PFILE for html output. Optional.
 *
 */
public class ExportServlet extends HttpServlet implements SingleThreadModel {
    
    /**
     * Replaced on every request; SingleThreadModel keeps one request per instance at a time, but
     * the container may run several pooled instances.
     */
    OLAPRunner thinClient = null;
    private Cookie m_cookie = null;
    String sDOCHome = null;
    /**
     * Last number handed out as a control file name, shared by all instances.
     */
    static long lastPrtTime = 0;

    public ExportServlet() {
        if (m_cookie == null) m_cookie = new Cookie();
    }
    
    /**
     * Only the "Dochome" init parameter is read here, matched ignoring case; "infohome" is read on
     * every request.
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);        
        
        String key=null,value=null;
        Enumeration e = config.getInitParameterNames();
        while (e!=null && e.hasMoreElements()) {                    
            key = (String)e.nextElement();            
            value = config.getInitParameter(key);                                
            if (key.equalsIgnoreCase("Dochome")){
                sDOCHome = value;
            }
        }

    }

    public void doGet(HttpServletRequest req, HttpServletResponse rsp) throws ServletException, IOException {
        doRequest(req,rsp);
    }

    public void doPost(HttpServletRequest req, HttpServletResponse rsp) throws ServletException, IOException {
        doRequest(req,rsp);
    }

    /**
     * Builds either the java viewer page or a control file for the report engine plus a page that
     * refreshes to its output. A failing step stores its name in error and the error page is
     * written at the end.
     */
    public void doRequest(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {                

        try {
            String error = null;

            thinClient = new OLAPRunner();

            String sInfoHome = getInitParameter("infohome");
            String sHost = req.getParameter("SOHost");
            String sPort = req.getParameter("SOPort");
            // A failed initEnvironment only records the step name; the steps after it still run.
            if (!thinClient.initEnvironment(sInfoHome,sHost,sPort)) error = "initEnvironment";

            // make sure infohome ends in a '/':
            if (!sInfoHome.endsWith("/")) sInfoHome = sInfoHome+'/';

            // get codebase:
            String sCodeBase = req.getParameter("SOCodeBase");
            if (!sCodeBase.endsWith("/")) sCodeBase = sCodeBase+'/';
            
            // get imagebase:
            String sImageBase = req.getParameter("SOImageBase");
            if (!sImageBase.endsWith("/")) sImageBase = sImageBase+'/';

            // get owner, user name, encoded password:
            String sOwner = req.getParameter("SOOwner");
            String sUserName = req.getParameter("SOUserName");
            String sEncodedPassword = req.getParameter("SOEncodedPassword");
            
            // get presentation & bookmark names:
            String sTemp = req.getParameter("SOPresentationName");
            // An empty name is treated like an absent one and becomes null.
            String sPresentationName = (sTemp!=null && sTemp.length()>0)?Cookie.cookie_decode(sTemp):null;
            String sBookmarkName;
            sTemp = req.getParameter("SOBookmarkName");
            sBookmarkName = (sTemp!=null && sTemp.length()>0)?Cookie.cookie_decode(sTemp):null;
            
            // get presentation & bookmark IDs:
            String sPresentationID = req.getParameter("SOPresentationID");
            String sBookmarkID = req.getParameter("SOBookmarkID");
            
            // get applet html page name:
            String sAppletHTML = req.getParameter("SOAppletHTML");
            
            // get output format:
            String sOutputFmt = req.getParameter("SOOutputFormat");
            
            String sServlet = req.getParameter( "servletURL" );
            String sSessionID = req.getParameter("sessionID");
            
            String sUseJar = req.getParameter( "sUseJar" );
            
            if (sOutputFmt==null) sOutputFmt="html";
            // The format goes into the control file as EXT=, so CR and LF are removed to keep it
            // on one line; lowercasing makes "PDF" and "pdf" equal.
            sOutputFmt = sOutputFmt.toLowerCase().replaceAll("[\r\n]", "");

            StringBuffer sb = new StringBuffer();
            if (sOutputFmt.equals("java")) {// spit out a java reference class to launch java viewer
                if (!thinClient.makeJavaPage(sb,sAppletHTML,sSessionID,sCodeBase,sImageBase,sOwner,sUserName,sEncodedPassword,
                                               sPresentationName,sPresentationID,sBookmarkName,sBookmarkID,sServlet, new Boolean(sUseJar))) error = "makeJavaPage";
                else {
                    response.setContentType("text/html");
                    OutputStream out = response.getOutputStream();
                    out.write(sb.toString().getBytes());
                }

            }
            else {    // spit out a converted non-java viewer
                Vector vInfo = new Vector();
                
                // The next section gets the report descriptor and document type.
                // Determine what ids, if any, we got:
                long lPresentationID=-1,lBookmarkID=-1;
                // Absent IDs stay -1; a non-numeric ID records getDescriptor without calling it.
                try {
                    if (sPresentationID!=null) lPresentationID = Long.parseLong(sPresentationID);
                    if (sBookmarkID!=null) lBookmarkID = Long.parseLong(sBookmarkID);
                } catch (NumberFormatException e) { error = "getDescriptor"; }
                
                // get the descriptor:
                if (error!=null || !thinClient.getDescriptor(sb,vInfo,lPresentationID,lBookmarkID)) error = "getDescriptor";
                else {
                    String docLayout = sb.toString();
                    
                    // apply all of the current page dimension selections from the parameter list:
                    // get all of the parameter names:
                    Enumeration e = req.getParameterNames();
                    // make a hashtable out of params that represent page dim defaults:
                    Hashtable htDefSel = new Hashtable(10);
                    
                    // parse out page dimension defaults:
                    while (e.hasMoreElements()) {
                        String name = (String)e.nextElement();
                        // Example: parameter "SOPageDim_X=y" stores the decoded "X" with value
                        // "y". An empty suffix gives the key "", and a later name that decodes to
                        // the same key replaces the earlier one.
                        if (name.startsWith("SOPageDim_")) {
                            // get the page dim name from the form param name
                            name = name.substring("SOPageDim_".length());
                            String sTempName = name;
                            name = (sTempName!=null && sTempName.length()>0)?Cookie.cookie_decode(sTempName):"";
                            
                            // add the page dim name and the selection value to the hashtable:
                            htDefSel.put(name,req.getParameter("SOPageDim_" + sTempName).replaceAll("[\r\n]", ""));
                        }
                    }
                    
                    // get the page dimension selections:
                    StringBuffer sbDefSels = new StringBuffer();
                    if (!thinClient.applyPageDimSels(sbDefSels,docLayout,htDefSel)) error = "applyPageDimSels";
                    else {
                        String sPageDimSels = sbDefSels.toString();
                        
                        // --------------------------------------------------------------------
                        // create a query control block for the report engine:
                        // --------------------------------------------------------------------                                          
                        String sPrintDir = sInfoHome + "packages/printing";
                        String sPrtFile;

                        synchronized (ExportServlet.class) {// one name a request, also for pooled instances in the same millisecond
                            // max(last+1, now) keeps names strictly increasing even within one
                            // millisecond or when the clock goes back.
                            lastPrtTime = Math.max(lastPrtTime + 1, System.currentTimeMillis());
                            sPrtFile = String.valueOf(lastPrtTime);
                        }
                        // Example: 1700000000123 keeps "0000123" and becomes "X0000123". With
                        // seven digits kept, a name can recur after 10,000,000 ms, about 2.8
                        // hours; FileWriter then overwrites the older file.
                        if (sPrtFile.length() > 7) sPrtFile = sPrtFile.substring(sPrtFile.length() - 7);
                        sPrtFile = "X" + sPrtFile;

                        File qcb = new File(sPrintDir+"/"+sPrtFile);
                        PrintWriter qcbPW = new PrintWriter(new FileWriter(qcb));
                        
                        // get user/credential set to process request:
                        String[] sUserPass = new String[2];
                        // On failure the error is recorded, but the credential lines are still
                        // written from whatever the array holds.
                        if (!thinClient.getUserPass(sUserPass,sUserName,sPageDimSels)) error = "getUserPass";
                        
                        qcbPW.println("DBUSER="+sUserPass[0]);
                        qcbPW.println("DBENCODEDPASSWORD="+RLLoginInfo.encode(sUserPass[1]));
                        
                        // see what the document type is, set print style if it is a chart:
                        int iTemp = ((Integer)vInfo.elementAt(0)).intValue();
                        String sStyle = null;
                        if (iTemp==2 || iTemp==5 || iTemp==7) sStyle="CHART2D";
                        else if (iTemp==1) sStyle="CHART";
                        if (sStyle!=null) qcbPW.println("PRINT_STYLE="+sStyle);

                        // pdf options:
                        if (sOutputFmt.equals("pdf")) {
                            qcbPW.println("USE_PDF=true");
                            qcbPW.println("EXT=pdf");
                            qcbPW.println("WIDTH=612");
                            qcbPW.println("HEIGHT=792");
                            qcbPW.println("ORIENTATION=PORTRAIT");
                            qcbPW.println("FIRSTPAGENUM=1");
                            String prop = req.getParameter("SOProp_pdf");
                            // Only exactly "on" or "true" turns on autoprint; every other value,
                            // including absence, writes 0.
                            if ( prop!=null && (prop.equals("on") || prop.equals("true")) ) qcbPW.println("AUTOPRINT=1");
                            else qcbPW.println("AUTOPRINT=0");
                        }
                        // non-pdf options:
                        else {
                            qcbPW.println("EXT="+sOutputFmt);
                            if (sOutputFmt.equals("html")) {
                                String prop = req.getParameter("SOProp_html");
                                if (prop!=null && prop.length()>0) qcbPW.println("PFILE="+prop.replaceAll("[\r\n]", ""));
                            }
                        }
                        
                        // This line divides the key=value lines above from the page dimension
                        // selections written after it, so all keys must come first.
                        qcbPW.println("##~~");
                        qcbPW.println(sPageDimSels);
                        // The file is complete and closed before the report engine is started on
                        // it.
                        qcbPW.flush();
                        qcbPW.close();
                      

                        new ReportEngine( new String[] { sPrintDir , sPrtFile }, null, false, sDOCHome );

                        // Fixed pause before the page is sent; the refresh target may still be in
                        // progress, and the page offers a link as a fallback.
                        Thread.sleep( 1000 );

                        response.setContentType("text/html");
                        OutputStream out = response.getOutputStream();


                        // --------------------------------------------------------------------
                        // Write the HTML page
                        // --------------------------------------------------------------------
                        out.write( new String("<html>").getBytes() );
                        out.write( new String("<head>").getBytes() );
                        // Parameter values placed in the page go through esc.
                        out.write( new String("<meta http-equiv=\"Refresh\" content=\"0; URL="+thinClient.getEncryptURLString(sPrtFile,sOutputFmt,esc(sServlet),sSessionID)+"\">").getBytes() );
                        out.write( new String("</head>").getBytes() );
                        out.write( new String("<body>").getBytes() );
                        out.write( new String("If browser does not respond in 30 seconds, click <a href=\""+esc(sCodeBase)+"printing/"+sPrtFile+"."+esc(sOutputFmt)+"\">here</a> to see the output").getBytes() );
                        out.write( new String("</body>").getBytes() );
                        out.write( new String("</html>").getBytes() );

                    }//else
                }//else
            }//else
            
            // spit out an error message if we have one:
            if (error!=null) {
                response.setContentType("text/html");
                OutputStream out = response.getOutputStream();
                // The step name and runner error end up in the page; the error text is escaped.
                out.write(new String("<html><body>Error from OLAPRunner."+error+"() -- ["+esc(thinClient.getError())+"]!!!</body></html>").getBytes());
            }
        } catch(Throwable t) {
            // spit out an exception on error:
            response.setContentType("text/html");
            OutputStream out = response.getOutputStream();
            out.write(new String("<html><body>").getBytes());
            // The stack trace is written into the page inside <pre>, after whatever output was
            // already sent.
            out.write(new String("Exception from OLAPRunner -- ["+esc(thinClient.getError())+"]:<br>").getBytes());
            out.write(new String("<pre>").getBytes());
            t.printStackTrace(new PrintStream(out));
            out.write(new String("</pre>").getBytes());
            out.write(new String("</body></html>").getBytes());
        }//catch

        // shall be cleaned
        thinClient.finalize();
    }//doRequest

    // markup of a value written into the page, as text
    static String esc(String s) {
        // '&' is replaced first so the entities added afterwards are not escaped again. Example:
        // a<"b" becomes a&lt;&quot;b&quot;. null returns null, which prints as "null" when
        // concatenated.
        return s==null ? null : s.replaceAll("&","&amp;").replaceAll("<","&lt;").replaceAll(">","&gt;").replaceAll("\"","&quot;");
    }
}
