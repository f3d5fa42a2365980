/*
 * Accepts multipart POST uploads into the directory named by the JSPRoot init parameter, creating
 * it if absent. It answers with an HTML page whose hidden form fields echo the request's
 * parameters plus the saved file's type code and length. When name, current channel and session id
 * are all present, the page submits itself on load to the posted ActionURL with Action=upload.
 * Otherwise it shows an error with an OK button and Action=def. Requests that are not multipart
 * POSTs get an empty text/html body.
 */
package selrivik.servlets;

import selrivik.AppletUtil.APUTResourceBundle;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jalvofen.api.Util;
import jalvofen.atlas.util.MultipartRequest;

public class UploadToWebServlet extends HttpServlet
{
	//Names of the expected parameters
	private static final String PARAM_Action = "Action";
	private static final String PARAM_ACTION_URL = "ActionURL";
	private static final String PARAM_JSPNAME = "jspNameH";
	private static final String PARAM_JSPDESC = "jspDescH";
	private static final String PARAM_CURRENT_CHANNEL = "currentChannel";
	private static final String PARAM_CHANNEL_HIERARCHY = "channelHierarchy";
	private static final String PARAM_JSPKEYWORDS = "jspKeyWordsH";
	private static final String PARAM_OVERWRITE = "overWriteH";
	private static final String PARAM_SESSIONID = "ISSESSIONID";

	//Command handle
	private static final String PARAM_UPLOADJSP_CART = "jalvofen.express.ExpUploadJSP";

	//Webserver relative directory into which the jsp copied to
	private static final String PARAM_JSPUPLOAD_ROOT = "jspRoot";
	
	
	private static final String PARAM_FILE_STATUS = "fileStatus";
	private static final String PARAM_FILE_LENGTH = "fileLength";

	/**
	 * Sent as Action: "upload" on success, "def" on error.
	 */
	private static final String VALUE_ACTION_UPLOAD = "upload";
	private static final String VALUE_ACTION_DEF = "def";

	//Resource bundles
	public APUTResourceBundle message = null;

	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
	}

	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{

		String sMethod = request.getMethod();
		String sResponse = "";

		DataOutputStream dos = null;
		ServletOutputStream out = null;

		try
		{
			out = response.getOutputStream();
			response.setContentType("text/html");
			dos = new DataOutputStream(new BufferedOutputStream(out));


			if (sMethod.equals("POST"))
			{
				String sType = request.getContentType();
				// A POST without a content type throws here and falls to the catch, which sends
				// the generic error page.
				if (sType.toLowerCase().startsWith("multipart/form-data"))
				{
					sResponse = processFileUploadRequest(request, response);
				}
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
			sResponse = getReturnHtml(null, false);
		}
		finally
		{
			// The body is written in UTF-8 in Windows UTF-8 mode, otherwise in the platform
			// default charset.
			if (Util.getInstance().isWindowUTF8())
				dos.write(sResponse.getBytes("UTF-8"));
			else
				dos.write(sResponse.getBytes());
			dos.flush();
			dos.close();

			//Null out
			out = null;
			dos = null;
		}

	}

	protected String processFileUploadRequest(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		String sReturnMsg = "";

		//Step 1: Get the JSPRoot
		String sSaveDir = getInitParameter("JSPRoot");
		// The result is ignored, and mkdir creates only the last directory level.
		makeDir(sSaveDir);

		try {
			try {
				//Step 3:  Send the request for processing
				MultipartRequest mpReq = new MultipartRequest(req, sSaveDir, message);

				//Step 4: Get back the HTML
				sReturnMsg = getReturnHtml(mpReq, true);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				sReturnMsg = getReturnHtml(null, false);
			}
		}
		catch (Throwable t)
		{
			// Any other Throwable returns what was built so far, which is "" if the failure came
			// before the HTML.
			return sReturnMsg;
		}

		return sReturnMsg;
	}

	private File makeDir(String sdir)
	{
		// Returns the directory if it exists or mkdir succeeds, else null.
		boolean bRes = true;

		//Get a handle to the directory
		File retFile = new File(sdir);

		//Step 3: Create the dir
		if (!retFile.isDirectory())
			bRes = retFile.mkdir();

		//Step 5: Return
		if (bRes)
			return retFile;
		else
			return null;
	}
	
	/**
	 * This function will 
	 * 1. determine the type of file uploaded, could be a jsp or anything else
	 *
	 * @para MultipartRequest 
	 * @return int file status // 1 means jsp, 2 means !jsp
	 */
	private int getFileStatus(MultipartRequest req)
	{
		String sJSPRoot = getInitParameter("JSPRoot");
		String sName = req.getParameter(PARAM_JSPNAME);		
		// Backslashes are normalised so the last token is the bare file name. For example,
		// "C:\dir\page.JSP" gives "page.JSP", whose extension matches "jsp" ignoring case, so the
		// status is 1.
		sName = sName.replace('\\', '/');
		StringTokenizer st = new StringTokenizer(sName, "/");
		while(st.hasMoreTokens()){
			sName = st.nextToken();
		}	
				
		File file = new File(sJSPRoot + "/" + sName); 
		int i = file.getName().lastIndexOf(".");
		if(file.getName().substring(i+1).equalsIgnoreCase("jsp"))
			return 1; 
		
		return 2; 
	}
	
	/**
	 * This function will 
	 * 1. get the length of the file uploaded, 
	 *
	 * @para MultipartRequest 
	 * @return long fileLength
	 */
	private long getFileLength(MultipartRequest req)
	{
		String sJSPRoot = getInitParameter("JSPRoot");
		String sName = req.getParameter(PARAM_JSPNAME);		
		sName = sName.replace('\\', '/');
		StringTokenizer st = new StringTokenizer(sName, "/");
		while(st.hasMoreTokens()){
			sName = st.nextToken();
		}	
		
		// The name is derived as in getFileStatus; the length is -1 when no such file exists under
		// JSPRoot.
		File file = new File(sJSPRoot + "/" + sName);
		long i = -1; 
		if(file != null && file.exists()){
			i = file.length(); 		
		}				
		
		return i; 
		
	}

	// Escapes a value for use inside a double-quoted HTML attribute
	private static String escapeAttr(String value)
	{
		// Null is returned unchanged; getReturnHtml replaces null parameters with "" before
		// calling.
		if (value == null)
			return null;
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private String getReturnHtml(MultipartRequest req, boolean bStatus)
	{
		StringBuffer buffer = new StringBuffer(256);
		boolean bNoErrors = true;
		// With no request the codes are 0 and -1, but they are only emitted on the request path.
		int iFileStatus = req != null ? getFileStatus(req) : 0; 
		long lFileLength = req != null ? getFileLength(req) : -1;

		if (req != null)
		{
			//Step 6: Get the request attributes
			String sName = req.getParameter(PARAM_JSPNAME);
			sName = sName == null ? "" : sName;

			String sDesc = req.getParameter(PARAM_JSPDESC);
			sDesc = sDesc == null ? "" : sDesc;

			String sKeyWords = req.getParameter(PARAM_JSPKEYWORDS);
			sKeyWords = sKeyWords == null ? "" : sKeyWords;

			String sOverWrite = req.getParameter(PARAM_OVERWRITE);
			sOverWrite = sOverWrite == null ? "" : sOverWrite;

			String sCurrentChannel = req.getParameter(PARAM_CURRENT_CHANNEL);
			sCurrentChannel = sCurrentChannel == null ? "" : sCurrentChannel;

			String sSessionID = req.getParameter(PARAM_SESSIONID);
			sSessionID = sSessionID == null ? "" : sSessionID;

			String sActionURL = req.getParameter(PARAM_ACTION_URL);
			sActionURL = sActionURL == null ? "" : sActionURL;

			String sChannelHierarchy_a[] = getHierarchy(req);

			//Step 7: Special behavior for UTF-8 clients
			if (Util.getInstance().isWindowUTF8())
			{
				// Name, keywords and description are converted before validation and output.
				sName = Util.encryptUseLocalCharset(sName);
				sKeyWords = Util.encryptUseLocalCharset(sKeyWords);
				sDesc = Util.encryptUseLocalCharset(sDesc);
			}

			//Step 8: Are there any errors?
			//Is this the right status
			if (bStatus == true)
			{
				//Verify status
				if (sName.equals("") || sCurrentChannel.equals("") || sSessionID.equals(""))
					bNoErrors = false;
			}
			else
			{
				bNoErrors = false;
			}

			//Step 9: Build HTML
			//9.a) Preamble
			buffer.append("<HTML>\n");

			if (bNoErrors)
				buffer.append("\t<BODY onload='document.sendToCart.submit()'>\n");
			else
				buffer.append("\t<BODY>\n");

			buffer.append("\t\t<FORM name=\"sendToCart\" action=\"" + escapeAttr(sActionURL) + "\" method=\"POST\">\n");

			//9.b) Add in the session id attribute i.e. who the parties are
			buffer.append("\t\t\t<INPUT type=\"hidden\" name=\"" + PARAM_SESSIONID + "\" value=\"" + escapeAttr(sSessionID) + "\">\n");

			//9.b Indicate the cartridge to process this message and the current user
			buffer.append("\t\t\t<INPUT type=\"hidden\" name=\"cartridge\" value=\"" + PARAM_UPLOADJSP_CART + "\">\n");

			//Indicate the action based on success or failure
			if (bNoErrors)
			{
				//Indicate an upload
				buffer.append("\t\t\t<INPUT type=\"hidden\" name=\"Action\" value=\""  + VALUE_ACTION_UPLOAD + "\">\n");
			}
			else
			{
				//Indicate no defaults
				buffer.append("\t\t\t<INPUT type=\"hidden\" name=\"Action\" value=\"" + VALUE_ACTION_DEF + "\">\n");
			}

			buffer.append("\t\t\t<INPUT type=\"hidden\" name=\"jspNameH\" value=\"" + escapeAttr(sName) + "\">\n");
			buffer.append("\t\t\t<INPUT type=\"hidden\" name=\"jspDescH\" value=\"" + escapeAttr(sDesc) + "\">\n");
			buffer.append("\t\t\t<INPUT type=\"hidden\" name=\"jspKeyWordsH\" value=\"" + escapeAttr(sKeyWords) + "\">\n");

			buffer.append("\t\t\t<INPUT type=\"hidden\" name=\"overWriteH\" value=\"" + escapeAttr(sOverWrite) + "\">\n");
			buffer.append("\t\t\t<INPUT type=\"hidden\" name=\"currentChannel\" value=\"" + escapeAttr(sCurrentChannel) + "\">\n");
			
			buffer.append("\t\t\t<INPUT type=\"hidden\" name=\"fileStatus\" value=\"" + String.valueOf(iFileStatus) + "\">\n");
			buffer.append("\t\t\t<INPUT type=\"hidden\" name=\"fileLength\" value=\"" + String.valueOf(lFileLength) + "\">\n");

			buffer.append("\t\t\t<INPUT type=\"hidden\" name=\"" + PARAM_JSPUPLOAD_ROOT + "\" value=\"" + getInitParameter("JSPRoot") + "\">\n");

			if ((sChannelHierarchy_a != null) && (sChannelHierarchy_a.length > 0))
			{
				for (int i = 0; i < sChannelHierarchy_a.length; i++)
				{
					// One hidden channelHierarchy field is written per token, in original order.
					buffer.append("\t\t\t<INPUT type=\"hidden\" name=\"channelHierarchy\" value=\"" + escapeAttr(sChannelHierarchy_a[i]) + "\">\n");
				}
			}

			if (!bNoErrors)
			{
				// On error the form stays on screen and is only sent when the user presses OK.
				buffer.append("\t\t\t<p>An Error has occurred!!!\n");
				buffer.append("\t\t\t<INPUT type=\"submit\" value=\"OK\">\n");
			}

			buffer.append("\t\t</FORM>\n");

			buffer.append("\t</BODY>\n");
			buffer.append("</HTML>\n");
		}
		else
		{
			// Without a request the page is a bare error form with no action or fields.
			buffer.append("<HTML>\n");
			buffer.append("<BODY>\n");

			buffer.append("<FORM>\n");
			buffer.append("<P> An ERROR has occurred!!!\n");
			buffer.append("<INPUT type=\"submit\" value=\"OK\">\n");

			buffer.append("</FORM>\n");

			buffer.append("</BODY>\n");
			buffer.append("</HTML>\n");
		}

		return buffer.toString();
	}

	private String[] getHierarchy(MultipartRequest req)
	{
		String sChannelHierarchy = req.getParameter(PARAM_CHANNEL_HIERARCHY);

		//Parse up the hierarchy
		if (sChannelHierarchy != null)
		{
			// StringTokenizer skips empty tokens, so "a|b||c" gives ["a","b","c"], and "" gives an
			// empty array; an absent parameter gives null.
			StringTokenizer st = new StringTokenizer(sChannelHierarchy, "|");
			int iTokenCount = st.countTokens();
			String[] sChannelHierarchy_a = new String[iTokenCount];
			for (int i = 0; i < iTokenCount; i++)
			{
				sChannelHierarchy_a[i] = st.nextToken();
			}
			return sChannelHierarchy_a;
		}
		else
		{
			return null;
		}
	}
}
