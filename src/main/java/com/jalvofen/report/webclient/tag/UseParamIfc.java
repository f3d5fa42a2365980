package com.jalvofen.report.webclient.tag;

/**
 * A tag that takes the values of stored parameters for its cartridge.
 */
public interface UseParamIfc {
	public void setParameterValues(String name, String values);
}//end class
