package com.jalvofen.vtl.webclient.taghandler;

import com.jalvofen.infra.shared.vjobj.VJRepObj;
import com.jalvofen.infra.webclient.client.ExecClient;
import com.jalvofen.infra.webclient.tag.JalvofenTag;
import com.jalvofen.infra.webclient.tag.JalvofenTagException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/**
 * Tag that runs the server GetFile cartridge with id, folder, parent and owner, and stores the
 * result under the page attribute named by sresultObj. The body is never evaluated.
 */
public class GetFile extends JalvofenTag
{

	ExecClient exec = new ExecClient();

	String sresultObj; // variable name in PageContext, for client store result.    
	String id;
	String folderName;
	String parentName;
	String ownerName;
	public void setSresultObj(String sresultObj)
	{
		this.sresultObj = sresultObj;
	}

	public void setFolderName(String name)
	{
		this.folderName = name;
	}

	public void setParentName(String parentName)
	{
		this.parentName = parentName;
	}

	public void setOwnerName(String ownerName)
	{
		this.ownerName = ownerName;
	}

	public void setId(String sid)
	{
		this.id = sid;
	}

	public int doStartTag() throws JalvofenTagException
	{

		try
		{
			// get the PageContext instance from super class.  
			PageContext pageContext = getPageContext();
			// retrive the current session
			HttpSession hSession = pageContext.getSession();
			// a new exec client: a reused handler sends none of the last use's parameters
			exec = new ExecClient();
			// set session in exec client 
			exec.setHttpSession(hSession);

			HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
			// set http request in exec client 
			exec.setHttpServletRequest(req);

			exec.setClassName("com.jalvofen.vtl.server.cartridge.GetFile");

			exec.setParameter("id", this.id);
			exec.setParameter("folderName", this.folderName);
			exec.setParameter("parentName", this.parentName);
			exec.setParameter("ownerName", this.ownerName);
			// A result that is not a VJRepObj throws on the cast, and is rethrown as a
			// JalvofenTagException. A null result removes the page attribute.
			VJRepObj vjObj = (VJRepObj) exec.exec(null);
			pageContext.setAttribute(sresultObj, vjObj);

		}
		catch (Exception e)
		{
			System.out.println(e.toString());
			e.printStackTrace();
			throw new JalvofenTagException(e.toString());
		}

		return SKIP_BODY;
	}

	/**
	 * Nothing is cleared, so attribute values stay on a reused handler until they are set again.
	 */
	public void release()
	{
	}

	public int doEndTag() throws JalvofenTagException
	{
		return EVAL_PAGE;
	}

}
