package com.jalvofen.report.webclient.tag;

import com.jalvofen.report.shared.TabularData;

/**
 * A tag that takes the data of the data tags inside it.
 */
public interface UseDataIfc {
	/**
	 * Called by each data tag inside this one with its data.
	 */
	public void addData(TabularData data);
}//end class
