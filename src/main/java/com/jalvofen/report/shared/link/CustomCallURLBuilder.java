/*
 * Builds the GET URL of a report's custom call from the DrillTarget held by its custom meta.
 * getURI first stores the file's address in reportUrl, then takes the ordered parameters from
 * getRequestParams and appends every value, URL-encoded as UTF-8, to the target location.
 * reportStart and reportFinish appear only if set before getURI runs. reportUrl keeps its value
 * between calls, so getRequestParams called before any getURI leaves it out.
 */
package com.jalvofen.report.shared.link;

import com.jalvofen.report.shared.FileReference;
import com.jalvofen.report.shared.meta.CustomMeta;
import com.jalvofen.report.shared.meta.DrillParameter;
import com.jalvofen.report.shared.meta.DrillTarget;
import com.jalvofen.services.url.RequestParameters;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.avalon.framework.context.Context;

/**
 * <code>CustomCallURLBuilder</code> builds a report's custom call: the
 * location of its custom meta, and as parameters the meta's own ones (except
 * URL_METHOD), then reportUrl (the file's URI, or its path if it has none),
 * reportStart and reportFinish.
 */
public class CustomCallURLBuilder {
	public static final String PARAM_REPORT_URL = "reportUrl";

	public static final String PARAM_REPORT_START = "reportStart";

	public static final String PARAM_REPORT_FINISH = "reportFinish";

	private Context context;

	private CustomMeta customMeta;

	private DrillTarget target;

	private String reportUrl = null;

	private String reportStart = null;

	private String reportFinish = null;

	/** The location is absolute; the context and meta are kept for the handler. */
	public CustomCallURLBuilder(Context context, CustomMeta customMeta) {
		this.context = context;
		this.customMeta = customMeta;
		// The target is read once here, so a CustomMeta whose custom info is null makes
		// getLocation and getRequestParams throw NullPointerException.
		target = customMeta.getCustomInfo();
	}

	public Context getContext() {
		return context;
	}

	public CustomMeta getCustomMeta() {
		return customMeta;
	}

	public void setReportStart(String reportStart) {
		this.reportStart = reportStart;
	}

	public void setReportFinish(String reportFinish) {
		this.reportFinish = reportFinish;
	}

	public String getLocation() {
		return target.getLocation();
	}

	/**
	 * Takes the file into the parameters and returns the custom call URL
	 * (a GET request).
	 */
	public String getURI(FileReference file) {
		// The URI wins over the path and replaces any earlier file's value; if both are null,
		// addIfSet leaves reportUrl out.
		reportUrl = file.getURI() != null ? file.getURI() : file.getPath();
		RequestParameters params = getRequestParams();
		StringBuffer buf = new StringBuffer(getLocation());
		// For location "/cc?x=1" the first added pair starts with '&'; for "/cc" it starts with
		// '?'.
		char sep = getLocation().indexOf('?') < 0 ? '?' : '&';
		Iterator names = params.getParameterNames().iterator();
		while (names.hasNext()) {
			String name = (String)names.next();
			String[] values = params.getParameterValues(name);
			// Never null here, because each name comes from the same params object.
			for (int i = 0; i < values.length; i++) {
				buf.append(sep).append(encode(name)).append('=').append(encode(values[i]));
				sep = '&';
			}
		}
		return buf.toString();
	}

	public RequestParameters getRequestParams() {
		RequestParameters params = new RequestParameters();
		Iterator entries = target.getParameters().entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry entry = (Map.Entry)entries.next();
			// URL_METHOD says how the call is made, so it is not sent as a parameter.
			if ("URL_METHOD".equals(entry.getKey()))
				continue;
			// Each value is added on its own, so a name with values 1 and 2 gives a=1&a=2.
			List values = ((DrillParameter)entry.getValue()).getParamList();
			for (int i = 0; i < values.size(); i++)
				params.addParameter((String)entry.getKey(), ((DrillParameter.SingleParameter)values.get(i)).value);
		}
		// If the meta already has a parameter named reportUrl, this value joins that name's list
		// and keeps its earlier position in the order.
		addIfSet(params, PARAM_REPORT_URL, reportUrl);
		addIfSet(params, PARAM_REPORT_START, reportStart);
		addIfSet(params, PARAM_REPORT_FINISH, reportFinish);
		return params;
	}

	private static void addIfSet(RequestParameters params, String name, String value) {
		if (value != null)
			params.addParameter(name, value);
	}

	private static String encode(String s) {
		try {
			// Every Java platform supports UTF-8, so the catch is not reached; spaces become '+'.
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e.toString());
		}
	}
}
