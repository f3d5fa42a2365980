package com.jalvofen.report.shared.meta;

/**
 * <code>CustomMeta</code> is the custom call part of a report's meta data.
 */
public class CustomMeta {

	private DrillTarget customInfo;

	public CustomMeta(DrillTarget customInfo) {
		this.customInfo = customInfo;
	}

	public DrillTarget getCustomInfo() {
		return customInfo;
	}
}
