package com.jalvofen.services.url;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * <code>RequestParameters</code> holds request parameters, each name with
 * one or more values, in the order they were added.
 */
public class RequestParameters {

	private LinkedHashMap params = new LinkedHashMap();

	public void addParameter(String name, String value) {
		List values = (List)params.get(name);
		if (values == null) {
			values = new ArrayList();
			params.put(name, values);
		}
		values.add(value);
	}

	public Collection getParameterNames() {
		return params.keySet();
	}

	public String[] getParameterValues(String name) {
		List values = (List)params.get(name);
		if (values == null)
			return null;
		return (String[])values.toArray(new String[values.size()]);
	}
}
