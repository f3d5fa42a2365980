package com.jalvofen.infra.webclient.tag;

import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Base of the Jalvofen JSP tag handlers: a TagSupport that hands its page
 * context to subclasses.
 */
public class JalvofenTag extends TagSupport
{

	public JalvofenTag()
	{
	}

	protected PageContext getPageContext()
	{
		return pageContext;
	}

}
