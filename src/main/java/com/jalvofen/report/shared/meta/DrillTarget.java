package com.jalvofen.report.shared.meta;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * <code>DrillTarget</code> is where a drill (or custom call) goes: a location
 * and its parameters, name to DrillParameter. The parameter "URL_METHOD"
 * ("GET" or "POST") says how a custom call is made.
 */
public class DrillTarget {

	private String location;

	private LinkedHashMap parameters = new LinkedHashMap();

	public DrillTarget(String location) {
		this.location = location;
	}

	public String getLocation() {
		return location;
	}

	/** Adds a value to the named parameter. */
	public void addParameter(String name, String value) {
		DrillParameter param = (DrillParameter)parameters.get(name);
		if (param == null) {
			param = new DrillParameter();
			parameters.put(name, param);
		}
		param.addValue(value);
	}

	/** The parameters (in the order added), name to DrillParameter. */
	public HashMap getParameters() {
		return parameters;
	}
}
