package com.jalvofen.report.shared.util;

/**
 * <code>ObjectContext</code> is a tag that takes an object from the tags
 * inside it (a link tag takes the file a report run made).
 */
public interface ObjectContext {

	/**
	 * Called by an inner tag with the object it made.
	 */
	public void setObject(Object obj);

	public Object getObject();
}
