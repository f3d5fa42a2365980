package com.jalvofen.benecia.config;

/**
 * <code>SystemConfiguration</code> gives the system settings. The document
 * home (the web root the report server writes its pages under) is the system
 * property <code>jalvofen.documentHome</code>.
 */
public class SystemConfiguration {
	public static final String DOCUMENT_HOME = "jalvofen.documentHome";

	public static String getDocumentHome() {
		String home = System.getProperty(DOCUMENT_HOME);
		if (home == null)
			throw new IllegalStateException("system property " + DOCUMENT_HOME + " is not set");
		return home;
	}
}
