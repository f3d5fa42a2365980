package com.jalvofen.report.shared.meta;

import java.util.ArrayList;
import java.util.List;

/**
 * <code>DrillParameter</code> is one parameter of a drill (or custom call)
 * target, with its list of values.
 */
public class DrillParameter {

	/** One value of a drill parameter. */
	public static class SingleParameter {
		public String value;

		public SingleParameter(String value) {
			this.value = value;
		}
	}

	private List paramList = new ArrayList();

	public void addValue(String value) {
		paramList.add(new SingleParameter(value));
	}

	/** The values, as DrillParameter.SingleParameter. */
	public List getParamList() {
		return paramList;
	}
}
