package com.jalvofen.report.webclient.utiltag;

import com.jalvofen.infra.shared.vjobj.VJExceptionMessage;
import com.jalvofen.infra.shared.vjobj.VJHtml;
import com.jalvofen.infra.shared.vjobj.VJObj;
import com.jalvofen.infra.shared.vjobj.VJSession;
import com.jalvofen.infra.util.UrlUtil;
import com.jalvofen.infra.webclient.client.ExecClient;
import com.jalvofen.infra.webclient.tag.JalvofenTagException;
import com.jalvofen.report.shared.FileReference;
import com.jalvofen.report.shared.util.ObjectContext;
import com.jalvofen.report.webclient.tag.CartridgeTag;
import com.jalvofen.report.webclient.tag.ClientException;

import selrivik.AppletUtil.APUTResourceBundle;
import selrivik.CommonUtil.Utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;

import jalvofen.api.Util;

/**
 * JSP tag that links to, redirects or forwards to, or shows a file through the OpenFile cartridge.
 * The file is named by encrypted path, id, or owner plus name, or by a FileReference passed as the
 * object.
 */
public class LinkTag extends CartridgeTag implements ObjectContext
{
	/**
	 * The URL to the snap shot header template. This TEMPLATE_PATH is relative
	 * to the root JSP directory of Jalvofen.
	 */
	static final String TEMPLATE_PATH = "jsp/util/reportSnapTmpl.jsp";

	/** Forwards a JSP to the specified destination. */
	public static final String FORWARD = "forward";

	/** Sends a browser redirect to the specified destination. */
	public static final String REDIRECT = "redirect";

	/** Shows a link HTML anchor to the specified destination. */
	public static final String LINK = "link";

	/** Shows a link IMG tag. */
	public static final String IMAGE = "image";

	/** Shows the file contents. */
	public static final String SHOW = "show";

	/** The main cartridge classname. */
	private static final String LINK_CARTRIDGE = "com.jalvofen.report.server.cartridge.OpenFile";

	/** File Id */
	protected String fileId = null;

	/** File Name, without path info. */
	protected String fileName = null;

	/** File Owner */
	protected String fileOwner = null;

	/** File Path */
	protected String filePath = null;

	/** File Custom URI */
	protected String customURI = null;

	/** Method. */
	protected String method = null;

	/** Target. */
	protected String target = null;

	/** Tag Text. */
	protected String text = null;

	/** Tag passed though. */
	protected String passedThru = null;

	/** Data range attribute. */
	protected String range = null;

	/** Page index. */
	protected int page = 0;

	/** The filePath in encrypted format. */
	private String filePathEn = null;

	/** Were the file fields taken from the passed object? */
	private boolean fileFromObject = false;

	/**
	 * gets the file id.
	 * 
	 * @return an id
	 */
	public String getFileId()
	{
		return fileId;
	}

	/**
	 * sets the file id.
	 * 
	 * @param _fileId
	 *            sets an Id
	 */
	public void setFileId(String _fileId)
	{
		fileId = _fileId;
	}

	/**
	 * gets the file name, .e.g Promo.doc.
	 * 
	 * @return a file name
	 */
	public String getFileName()
	{
		return fileName;
	}

	/**
	 * sets the file name.
	 * 
	 * @param _fileName
	 *            the file name
	 */
	public void setFileName(String _fileName)
	{
		fileName = _fileName;
	}

	/**
	 * gets the file owner.
	 * 
	 * @return a file owner
	 */
	public String getFileOwner()
	{
		return fileOwner;
	}

	/**
	 * sets the file owner.
	 * 
	 * @param _fileOwner
	 *            the file owner
	 */
	public void setFileOwner(String _fileOwner)
	{
		fileOwner = _fileOwner;
	}

	/**
	 * gets the physical file path, .e.g C:\report\Promo.doc.
	 * 
	 * @return an file path
	 */
	public String getFilePath()
	{
		return filePath;
	}

	/**
	 * sets the physical file path.
	 * 
	 * @param _filePath
	 *            file path
	 */
	public void setFilePath(String _filePath)
	{
		filePath = _filePath;
		// The encrypted path is kept in step with the plain one. A null path leaves any earlier
		// encrypted path in place.
		if (filePath != null)
			filePathEn = Util.encrypt(filePath);
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String _method)
	{
		method = _method;
	}

	public String getTarget()
	{
		return target;
	}

	public void setTarget(String _target)
	{
		target = _target;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String _text)
	{
		text = _text;
	}

	public String getPassedThru()
	{
		return passedThru;
	}

	public void setPassedThru(String _passedThru)
	{
		passedThru = _passedThru;
	}

	public void setRenderUrl(String _renderUrl)
	{
		if (_renderUrl != null)
		{
			_renderUrl = Utility.debugStr(_renderUrl);
			// Everything after the first '?' becomes the encrypted path, e.g. "x?abc" gives "abc".
			// With no '?' indexOf is -1, so the whole string is taken.
			int index = _renderUrl.indexOf('?');
			filePathEn = _renderUrl.substring(index + 1);
		}
	}

	public String getRenderUrl()
	{
		// Always null; the setter only fills filePathEn.
		return null;
	}

	/**
	 * gets the page index.
	 * 
	 * @return page index
	 */
	public int getPage()
	{
		return page;
	}

	/**
	 * sets the page index.
	 * 
	 * @param _index
	 *            page index
	 */
	public void setPage(int _index)
	{
		page = _index;
	}

	/**
	 * gets the data range.
	 * 
	 * @return value of range
	 */
	public String getRange()
	{
		return range;
	}

	/**
	 * sets the data range.
	 * 
	 * @param _range
	 *            the data range: page,table,body
	 */
	public void setRange(String _range)
	{
		range = _range;
	}

	/**
	 * Invoked at the start tag.
	 * 
	 * @return <code>EVAL_BODY_INCLUDE</code>.
	 */
	public int doStartTag() throws JalvofenTagException
	{
		return EVAL_BODY_INCLUDE;
	}

	/**
	 * Invoked at the end tag.
	 * 
	 * @return <code>SKIP_PAGE</code> after a redirect or forward, otherwise <code>EVAL_PAGE</code>.
	 */
	public int doEndTag() throws JalvofenTagException
	{
		try
		{
			// isValid may copy the file fields from the passed object, so it has to run before the
			// parameters below are chosen.
			if (!isValid())
			{
				handleError("vrtl_tag305");
				return EVAL_PAGE;
			}

			HttpSession hSession = pageContext.getSession();
			ExecClient xClient = new ExecClient();
			xClient.setHttpSession(hSession);
			HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
			xClient.setHttpServletRequest(req);

			// Only one identification is sent: encrypted path first, then id, then owner and name.
			// Owner and name are sent even when null.
			if (filePathEn != null)
				xClient.setParameter("filePath_en", filePathEn);
			else if (this.fileId != null)
				xClient.setParameter("fileId", fileId);
			else
			{
				xClient.setParameter("fileOwner", fileOwner);
				xClient.setParameter("fileName", fileName);
			}

			// page starts at 0, so "pi" is sent unless a negative page was set.
			if (page >= 0)
				xClient.setParameter("pi", String.valueOf(page));

			String fileUrl;
			try
			{
				// A missing method means redirect. Method names match in any case.
				if (method == null || method.equalsIgnoreCase(REDIRECT))
				{
					xClient.setCartridge(LINK_CARTRIDGE);
					fileUrl = xClient.getUrl();
					((HttpServletResponse) pageContext.getResponse()).sendRedirect(fileUrl);
					return SKIP_PAGE;
				}
				else if (method.equalsIgnoreCase(FORWARD))
				{
					xClient.setCartridge(LINK_CARTRIDGE);
					fileUrl = xClient.getUrl();
					// The URL must hold a '?'; otherwise substring(-1) throws. The query part, '?'
					// included, is appended to the root servlet URL.
					int index = fileUrl.indexOf('?');
					fileUrl = UrlUtil.getRootServletUrl() + fileUrl.substring(index);
					pageContext.forward(fileUrl);
					return SKIP_PAGE;
				}
				else if (method.equalsIgnoreCase(LINK))
				{
					xClient.setCartridge(LINK_CARTRIDGE);
					fileUrl = xClient.getUrl();
					showLink(fileUrl, xClient.getSession());
				}
				else if (method.equalsIgnoreCase(IMAGE))
				{
					xClient.setCartridge(LINK_CARTRIDGE);
					fileUrl = xClient.getUrl();
					showImage(fileUrl, xClient.getSession());
				}
				else if (method.equalsIgnoreCase(SHOW))
				{
					// SHOW runs the cartridge here and renders its result, instead of building a
					// URL.
					xClient.setClassName(LINK_CARTRIDGE);
					VJObj obj = xClient.exec(null);
					showContent(obj, xClient.getSession());
				}
				else
				{
					handleError("vrtl_tag306");
				}

			}
			catch (IOException e)
			{
				throw new JalvofenTagException(e.toString());
			}
			catch (ServletException e)
			{
				throw new JalvofenTagException(e.toString());
			}
		}
		catch (ClientException e)
		{
			// Other ClientException types are not rethrown; the fields are reset and the page goes
			// on.
			if (e.getType() == ClientException.SKIP_PAGE)
				return SKIP_PAGE;
		}

		//the handler may be reused: the next use links its own file
		if (fileFromObject)
			fileId = fileName = fileOwner = filePath = filePathEn = customURI = null;
		fileFromObject = false;
		passedObject = null;
		return EVAL_PAGE;
	}

	/**
	 * Is passed object or parameters valid?
	 * 
	 * @return boolean
	 */
	private boolean isValid()
	{
		//With Tomcat the passed object is checked first,
		//otherwise it is only used when no parameters are set
		Util util = Util.getInstance();
		// Only the value "true", in any case, selects the Tomcat order.
		boolean useTomcat = "true".equalsIgnoreCase(util.getUniversalPrefVal("useTomcat"));
		if (useTomcat)
		{
			if (passedObject != null)
			{
				// A result text holding the no-data message or the SU488 text counts as invalid,
				// so doEndTag reports vrtl_tag305.
				if (passedObject.toString().indexOf("Report contains no data.") != -1 || passedObject.toString().indexOf(APUTResourceBundle.getString("SU488")) != -1)
				{
					return false;
				}
			}
			// Here a FileReference replaces any fields set as attributes. fileFromObject lets
			// doEndTag clear them again.
			if (passedObject != null && passedObject instanceof FileReference)
			{
				FileReference fileRef = (FileReference) passedObject;
				this.fileId = fileRef.getId();
				this.fileName = fileRef.getName();
				this.fileOwner = fileRef.getOwner();
				this.filePath = fileRef.getPath();
				this.filePathEn = fileRef.getEncodedPath();
				this.customURI = fileRef.getURI();
				fileFromObject = true;
				return fileRef.isValid();
			}
			else
			{
				// An owner alone is not enough; an id, a name or an encrypted path is needed.
				if (fileId == null && fileName == null && filePathEn == null)
				{
					return false;
				}
				else
				{
					return true;
				}
			}
		}

		// Attributes set on the tag win; the passed object is used only when none of them is set.
		if (fileId == null && fileName == null && filePathEn == null)
		{
			if (passedObject != null && passedObject instanceof FileReference)
			{
				FileReference fileRef = (FileReference) passedObject;
				this.fileId = fileRef.getId();
				this.fileName = fileRef.getName();
				this.fileOwner = fileRef.getOwner();
				this.filePath = fileRef.getPath();
				this.filePathEn = fileRef.getEncodedPath();
				this.customURI = fileRef.getURI();
				fileFromObject = true;
				return fileRef.isValid();
			}
			else
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Initialises parameters in the tag;
	 */
	private void prepareLink()
	{
		// Overwrites target with a whole attribute string, so callers save and restore target and
		// text around each call.
		target = target == null ? "" : " target=\"" + escapeHtml(target) + "\"";
		passedThru = passedThru == null ? "" : passedThru;

		if (text == null)
		{
			if (fileName != null)
				text = fileName;
			else if (filePath != null)
			{
				// Display text is the last path segment, e.g. "C:\report\Promo.doc" gives
				// "Promo.doc". A single leading slash, index 0, keeps the whole string.
				text = filePath.replace('\\', '/');
				int index = text.lastIndexOf('/');
				if (index > 0 && index < text.length())
					text = text.substring(index + 1);
			}
			else if (filePathEn != null)
			{
				text = Utility.debugStr(filePathEn).replace('\\', '/');
				int index = text.lastIndexOf('/');
				if (index > 0 && index < text.length())
					text = text.substring(index + 1);
			}
			else if (fileId != null)
				text = fileId;
			// Only derived text is escaped; a text attribute is used as given.
			text = escapeHtml(text);
		}
	}

	/**
	 * Encodes characters that have a special meaning in HTML text and attribute values.
	 */
	private static String escapeHtml(String s)
	{
		// Null stays null. Each of & < > " ' becomes an entity, e.g. "a<b" gives "a&lt;b".
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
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

	/**
	 * Shows a link.
	 */
	private void showLink(String fileUrl, VJSession vjSession) throws IOException
	{
		String attrTarget = target, attrText = text; //kept as set, for a reused handler
		prepareLink();
		// A custom URI replaces the cartridge URL as href.
		if (customURI != null)
			fileUrl = "<A href=\"" + escapeHtml(customURI) + "\"" + target + " " + passedThru + ">" + text + "</A>";
		else
			fileUrl = "<A href=\"" + escapeHtml(fileUrl) + "\"" + target + " " + passedThru + ">" + text + "</A>";
		pageContext.getOut().write(fileUrl);
		target = attrTarget;
		text = attrText;
	}

	/**
	 * Shows an image link.
	 */
	private void showImage(String fileUrl, VJSession vjSession) throws IOException
	{
		String attrTarget = target, attrText = text; //kept as set, for a reused handler
		prepareLink();

		// Text stays null when no file field yields a name; the alt value is then empty.
		if (text == null)
			text = "";
		if (customURI != null)
			fileUrl = "<img src=\"" + escapeHtml(customURI) + "\"" + target + " alt=\"" + text + "\" " + passedThru + ">";
		else
			fileUrl = "<img src=\"" + escapeHtml(fileUrl) + "\"" + target + " alt=\"" + text + "\" " + passedThru + ">";
		pageContext.getOut().write(fileUrl);
		target = attrTarget;
		text = attrText;
	}

	/**
	 * Shows file contents.
	 */
	private void showContent(VJObj obj, VJSession vjSession) throws IOException
	{
		JspWriter out = pageContext.getOut();

		if (obj == null)
		{
			// A null result goes to the page when auto-validate is off, and is reported as
			// vrtl_tag308 otherwise.
			if (!isAutoValidate())
				setResultToPage(obj);
			else
				handleError("vrtl_tag308");
		}

		//display html object as HTML
		else if (obj instanceof VJHtml)
		{
			String content = new String((char[]) ((VJHtml) obj).getContent());
			String tempContent = content.toUpperCase();

			// The default range is "body"; the range is compared in lower case.
			if (range == null)
				range = "body";
			else
				range = range.toLowerCase();

			// "table" copies lines from the first one starting with "<TABLE CELLSPACING=" or
			// "<TABLE WIDTH=" up to and including one starting with "</TABLE><BR>". Matching is
			// case-sensitive. No header template is included.
			if (range.equals("table"))
			{
				BufferedReader br = new BufferedReader(new StringReader(content));
				String line = null;
				boolean tableRange = false;
				while ((line = br.readLine()) != null)
				{
					if (!tableRange && (line.startsWith("<TABLE CELLSPACING=") || line.startsWith("<TABLE WIDTH=")))
					{
						tableRange = true;
						out.println(line);
					}
					else if (tableRange)
					{
						out.println(line);
						tableRange = !line.startsWith("</TABLE><BR>");
						if (!tableRange)
							break;
					}
				}
				return;
			}

			int index = tempContent.indexOf("<BODY");
			boolean completeHtml = range.equals("page");

			if (index >= 0)
			{
				// index now points at the '>' closing the body tag, or is -1 when there is none.
				index = tempContent.indexOf('>', index);
				// "page" writes the document up to and including the body tag before the header.
				if (completeHtml && index > 0)
					out.write(content.substring(0, index + 1));
			}

			//Display snap shot header
			try
			{
				pageContext.include(UrlUtil.getRootJspUrl() + TEMPLATE_PATH);
			}
			catch (Exception e)
			{
				// A failed include is only logged; the content is still written.
				System.err.println("Failed to include " + UrlUtil.getRootJspUrl() + TEMPLATE_PATH + " : " + e.toString());
			}

			int endIndex = tempContent.lastIndexOf("</BODY");
			// With no body tag index is -1, so the content is written from position 0 up to
			// "</BODY". "page", or no "</BODY", writes everything after the body tag.
			if (!completeHtml && endIndex > 0)
				out.write(content.substring(index + 1, endIndex));
			else if (index > 0)
				out.write(content.substring(index + 1));
			else
				out.write(content);
		}
		else if (!isAutoValidate())
		{
			// With auto-validate off, non-HTML results go to the page instead of being rendered.
			setResultToPage(obj);
		}
		// display message bean.
		else if (obj instanceof VJExceptionMessage)
		{
			pageContext.getOut().println(((VJExceptionMessage) obj).getMessage());
		}
		else
		// autoInclude
		{
			obj.writeHtml(out);
		}
	}

	/** The object passed in */
	Object passedObject = null;

	public Object getObject()
	{
		return passedObject;
	}

	/** Set method */
	public void setObject(Object obj)
	{
		passedObject = obj;
	}

}
