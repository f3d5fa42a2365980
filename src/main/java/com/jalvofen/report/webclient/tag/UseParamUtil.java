package com.jalvofen.report.webclient.tag;

import com.jalvofen.infra.webclient.client.ExecClient;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Passes the request's parameters (but not those named like the tag's own
 * attributes) and the stored parameter values to a cartridge.
 */
class UseParamUtil {
	private Map values = new HashMap();

	UseParamUtil() {}

	void setParameterValues(String name, String values) {
		this.values.put(name, values);
	}

	void setParameter(ExecClient xClient, HttpServletRequest req, Set attributeNames) {
		for (Enumeration e = req.getParameterNames(); e.hasMoreElements();) {
			String name = (String)e.nextElement();
			if (!attributeNames.contains(name))
				xClient.setParameter(name, req.getParameter(name));
		}
		for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
			Map.Entry v = (Map.Entry)it.next();
			xClient.setParameter((String)v.getKey(), (String)v.getValue());
		}
	}
}//end class
