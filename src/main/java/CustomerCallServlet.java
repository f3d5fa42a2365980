/*
 * Serves a report as plain text, using the request parameters currUser, sessionID, customParam and
 * reportUrl, each URL-decoded. If customParam carries no webroot= value, reportUrl is resolved to
 * a file of this web app and its lines are echoed back. Otherwise the report path is joined to
 * that web root, which must match this request's Host. The page is then fetched over the server's
 * own local address and port, and its lines are concatenated. A summary of the decoded parameters
 * is appended, and the whole buffer is written in the finally block.
 */
import com.jalvofen.report.shared.util.URLEncoderDecoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CustomerCallServlet extends HttpServlet
{
    private static final String PARAM_Action = "Action";
    private static final String PARAM_ACTION_URL = "ActionURL";
    private static final String VALUE_ACTION_OPEN = "open";
    private static final String VALUE_ACTION_DEF = "def";

    public void service(HttpServletRequest req, HttpServletResponse rsp)
    throws ServletException, IOException
    {
        if (req == null)
            return;

        req.getMethod();  // Lookup request type

        StringBuffer sbOutput = new StringBuffer();

        String sUserName = req.getParameter("currUser");
        if (sUserName != null)
        {
            sUserName = URLEncoderDecoder.decode(sUserName);
        }

        String sSessionID = req.getParameter("sessionID");
        if (sSessionID != null)
        {
            sSessionID = URLEncoderDecoder.decode(sSessionID);
        }

        String  sCustParam = req.getParameter("customParam");
        if (sCustParam != null)
        {
            sCustParam = URLEncoderDecoder.decode(sCustParam);
        }

        String  sURL = req.getParameter("reportUrl");
        if (sURL != null)
        {
            sURL = URLEncoderDecoder.decode(sURL);
        }

        String  sWebRoot  = null;

        if (sCustParam != null)
        {
            // &webroot=<host>
            int iIndex = sCustParam.indexOf("webroot=");
            if (iIndex >= 0)
            {
                int iIndex2 =  sCustParam.indexOf("&", iIndex);
                // The search starts at iIndex, so a result above zero means a later '&' ends the
                // value.
                if (iIndex2 > 0)
                {
                    // "webroot=" is 8 characters long, so iIndex+8 skips the key; for
                    // "a=1&webroot=h:80&b=2", iIndex is 4 and iIndex2 is 16, giving "h:80".
                    sWebRoot  = sCustParam.substring(iIndex+8, iIndex2);
                }
                else
                {
                    // With no trailing '&', the value runs to the end of customParam.
                    sWebRoot  = sCustParam.substring(iIndex+8, sCustParam.length());
                }

            }
        }

        int   iIndex = 0;   
        boolean bForwardToCFC = false;

        if (sWebRoot == null)
        {
            // This default is never fetched, because bForwardToCFC stays false and the local-file
            // branch returns first.
            sWebRoot = "http://reports.example";
        }
        else
        {
            System.out.println("[CustomerCallServlet]sWebRoot = " + sWebRoot);
            bForwardToCFC = true;
        }


        if (bForwardToCFC == false)
        {

            DataInputStream in = null;
            try
            {
                rsp.setContentType("text/plain");
                PrintWriter out = rsp.getWriter();


                // the report is a file of this web app, its URL path under the web root
                in = new DataInputStream(new BufferedInputStream( new FileInputStream(new File(getServletContext().getRealPath(sURL)))));

                String sTextLine = null;
                // Each line is rewritten with println, so line endings become the writer's own
                // separator.
                while ((sTextLine = in.readLine()) != null)
                {
                    out.println(sTextLine);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // Any exception while resolving, opening or reading the file is reported as 404.
                rsp.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
            finally
            {
                if (in != null)
                    in.close();
                in = null;
            }
            return;
        }

        StringBuffer sbParams = new StringBuffer();
        sbParams.append("currUser ="    + sUserName    + "<BR>\n");
        sbParams.append("sSessionID ="  + sSessionID   + "<BR>\n");
        sbParams.append("sCustParam ="  + sCustParam   + "<BR>\n");
        sbParams.append("Report URL ="  + sURL         + "<BR>\n");

        // Remove the web server address prefix.
        iIndex = sURL.indexOf("/selrivik");
        if (iIndex >= 0)
            sURL = sURL.substring(iIndex, sURL.length()); // Strip all but report URL

        sURL = sWebRoot +  sURL;

        BufferedReader   in        = null;
        String          sSnippet = null;
        DataOutputStream out       = null;
        String           outS      = null;

        rsp.getOutputStream();

        try
        {
            URL url = new URL(sURL);
            // the web root must be this server; its page is fetched on the address the request came in on
            if (!String.valueOf(req.getHeader("Host")).equalsIgnoreCase(url.getAuthority()))
            {
                // A missing Host header compares as the text "null" and fails. The return still
                // runs the finally block, where out is null, so nothing else is written.
                rsp.sendError(HttpServletResponse.SC_FORBIDDEN, "webroot is not this server");
                return;
            }
            // getFile keeps the path and query, but the connection goes to the local address and
            // port that received this request.
            url = new URL(req.getScheme(), req.getLocalAddr(), req.getLocalPort(), url.getFile());
            URLConnection urlC = url.openConnection();
            in = new BufferedReader(new InputStreamReader(urlC.getInputStream()));
            // readLine strips line terminators, so the fetched lines are joined with no separator.
            while ((sSnippet = in.readLine()) != null)
            {
                sbOutput.append(sSnippet);
            }

            // The parameter summary follows the page body and uses <BR> breaks, although the
            // content type is text/plain.
            sbOutput.append(sbParams.toString() + "\n");
            in.close();
            ServletOutputStream os = rsp.getOutputStream();
            rsp.setContentType("text/plain");
            out = new DataOutputStream(new BufferedOutputStream( os ));
            // The text is only prepared here. If anything above throws, out stays null and the
            // finally block writes nothing after the 502.
            outS = sbOutput.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            rsp.sendError(HttpServletResponse.SC_BAD_GATEWAY);
        }
        finally
        {
            if (in != null)
                in.close();
            if (out != null)
            {
                out.write(outS.getBytes());    // Write it out to return stream
                out.flush();
                out.close();
            }
            out = null;
        }
    }
}
