package com.jalvofen.benecia.config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <code>ConfigManager</code> reads options from XML config files under the
 * document home, laid out as
 * <pre>
 * &lt;config&gt;
 *   &lt;option name="NAME"&gt;&lt;value&gt;VALUE&lt;/value&gt;...&lt;/option&gt;
 * &lt;/config&gt;
 * </pre>
 */
public class ConfigManager {

	/**
	 * Returns the values (a String[]) of each option of that name in the
	 * file, a path under the document home. The last two arguments are
	 * not used here (callers pass null).
	 */
	public static List getOptions(String file, String option, Object unused1, Object unused2) {
		File xml = new File(SystemConfiguration.getDocumentHome(), file);
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
		} catch (Exception e) {
			throw new IllegalStateException("cannot read config file " + xml + ": " + e);
		}
		List result = new ArrayList();
		NodeList options = doc.getElementsByTagName("option");
		for (int i = 0; i < options.getLength(); i++) {
			Element opt = (Element)options.item(i);
			if (!option.equals(opt.getAttribute("name")))
				continue;
			NodeList values = opt.getElementsByTagName("value");
			String[] texts = new String[values.getLength()];
			for (int j = 0; j < texts.length; j++)
				texts[j] = values.item(j).getTextContent().trim();
			result.add(texts);
		}
		return result;
	}
}
