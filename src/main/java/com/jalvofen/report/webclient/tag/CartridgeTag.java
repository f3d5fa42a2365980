package com.jalvofen.report.webclient.tag;

import com.jalvofen.infra.shared.vjobj.VJObj;
import com.jalvofen.infra.webclient.tag.JalvofenTag;
import com.jalvofen.infra.webclient.tag.JalvofenTagException;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Base of the tags that run a cartridge: puts results in the page under the
 * tag's id, and shows errors (vrtl_tag...) in the page, skipping the rest of it.
 */
public class CartridgeTag extends JalvofenTag {
	private static final ResourceBundle MESSAGES =
		ResourceBundle.getBundle("com.jalvofen.report.webclient.tag.TagMessages");

	/** Does the tag check the result itself (true), or only hand it to the page? */
	protected boolean autoValidate = true;

	public void setAutoValidate(boolean _autoValidate) {
		autoValidate = _autoValidate;
	}

	protected boolean isAutoValidate() {
		return autoValidate;
	}

	protected void handleError(String key) {
		handleError(key, null);
	}

	/**
	 * Writes the message of <code>key</code> into the page and throws a
	 * ClientException that skips the rest of the page.
	 */
	protected void handleError(String key, String[] args) {
		String msg = key + ": " + MessageFormat.format(MESSAGES.getString(key), (Object[])args);
		try {
			pageContext.getOut().println(msg);
		}
		catch (IOException e) {
			// the message still goes with the exception
		}
		throw new ClientException(msg, ClientException.SKIP_PAGE);
	}

	/**
	 * Puts the result in the page under the tag's id.
	 */
	protected void setResultToPage(Object result) {
		if (id == null)
			return;
		if (result == null)
			pageContext.removeAttribute(id);
		else
			pageContext.setAttribute(id, result);
	}

	/**
	 * Puts the result in the page if it is of the expected class (or null and
	 * <code>nullable</code>), else shows it (a message from the server) instead.
	 */
	protected void setValidResultToPage(Object result, boolean nullable, String className)
			throws JalvofenTagException {
		try {
			if (result == null ? nullable : Class.forName(className).isInstance(result))
				setResultToPage(result);
			else if (result instanceof VJObj)
				((VJObj)result).writeHtml(pageContext.getOut());
		}
		catch (ClassNotFoundException e) {
			throw new JalvofenTagException(e.toString());
		}
		catch (IOException e) {
			throw new JalvofenTagException(e.toString());
		}
	}
}//end class
