package com.jalvofen.infra.shared.vjobj;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;

/**
 * <code>VJObj</code> is the base of the result objects a cartridge returns
 * to the web client; it can write itself into a page.
 */
public class VJObj implements Serializable {

	/**
	 * Writes this object into a page (a JspWriter is a Writer).
	 */
	public void writeHtml(Writer out) throws IOException {
		out.write(toString());
	}
}
