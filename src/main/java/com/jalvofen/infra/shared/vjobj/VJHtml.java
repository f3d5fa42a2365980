package com.jalvofen.infra.shared.vjobj;

import java.io.IOException;
import java.io.Writer;

/**
 * <code>VJHtml</code> is an HTML document a cartridge returns.
 */
public class VJHtml extends VJObj {

	private char[] content;

	public VJHtml(char[] content) {
		this.content = content;
	}

	/**
	 * @return	the HTML text (a char[])
	 */
	public Object getContent() {
		return content;
	}

	public void writeHtml(Writer out) throws IOException {
		out.write(content);
	}

	public String toString() {
		return new String(content);
	}
}
