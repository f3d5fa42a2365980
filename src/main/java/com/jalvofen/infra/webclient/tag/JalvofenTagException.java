package com.jalvofen.infra.webclient.tag;

import javax.servlet.jsp.JspException;

/**
 * The JspException thrown by the Jalvofen tag handlers.
 */
public class JalvofenTagException extends JspException
{

	public JalvofenTagException(String msg)
	{
		super(msg);
	}

}
