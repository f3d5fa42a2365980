package com.jalvofen.report.webclient.tag;

import com.jalvofen.infra.shared.vjobj.VJExceptionMessage;
import com.jalvofen.infra.shared.vjobj.VJObj;
import com.jalvofen.infra.webclient.client.ExecClient;
import com.jalvofen.infra.webclient.tag.JalvofenTagException;
import com.jalvofen.report.shared.FileReference;
import com.jalvofen.report.shared.util.ObjectContext;

import selrivik.AppletUtil.APUTResourceBundle;

import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.tagext.Tag;

import jalvofen.api.Util;

/**
 * Run a report on the enterprise server.
 */
public class RunReportTag extends ReportTag implements UseParamIfc {
	/**
	 * The tag's own attribute names, handed to paramUtil together with the request when the
	 * executable client is prepared.
	 */
	private static HashSet attributeNames = null;
	
    static {
        attributeNames = new HashSet();
        attributeNames.add("ds");
        attributeNames.add("snapName");
        attributeNames.add("runMode");
        attributeNames.add("defId");
        attributeNames.add("defName");
        attributeNames.add("defOwner");
        attributeNames.add("outType");
    }

	/**
	 * The output io descriptor, name for Snapshot
	 */
	protected String snapName=null;
	/**
	 * The output io descriptor, run mode of report.
	 */
	protected String runMode="direct";
	/**
	 * set data source.
	 */
	protected String ds=null;
	/**
	 * The output io style.
	 */
	protected String style=null;	
	/**
	 * The param key of the saved param file
	 */
	protected String paramKey=null;

	/**
	 * To construct a RunReportTag.
	 */
	public RunReportTag()
	{}

	public String getSnapName() {
		return(snapName);
	}
	public void setSnapName(String _name) {
		snapName = _name;
	}
	public String getRunMode() {
		return(runMode);
	}
	public void setRunMode(String _mode) {
		runMode = _mode;
	}
	public String getDs(){
		return(ds);
	}
	public void setDs(String _ds){
		ds = _ds;
	}
	public String getStyle(){
		return(style);
	}
	public void setStyle(String _style){
		style = _style;
	}
	public String getParamKey(){
		return(paramKey);
	}
	public void setParamKey(String _paramKey){
		paramKey = _paramKey;
	}	

	/**
	 * Delegates to the report tag.
	 */
	public int doStartTag() throws JalvofenTagException{
		return super.doStartTag();
	}
	/**
	 * Runs the report and passes the result to the parent tag or the page.
	 */
	public int doEndTag() throws JalvofenTagException{
		
		
		try {
			if (isValid()) {
				VJObj resultObj = getResultFromVIC();
				Util util = Util.getInstance();
				boolean useTomcat = "true".equalsIgnoreCase(util.getUniversalPrefVal("useTomcat"));
				// With useTomcat, a result whose text carries the no-data message, in English or
				// as localized SU488, is given to an ObjectContext parent.
				if(useTomcat)
				{
					APUTResourceBundle.init(util.getUniversalPrefVal("INFOHOME"), "ReportRunner", util.getLocale());
					if(resultObj!= null && (resultObj.toString().indexOf("Report contains no data.") != -1 
							|| resultObj.toString().indexOf(APUTResourceBundle.getString("SU488")) != -1))
					{
						Tag parent = getParent();
						if (parent != null && parent instanceof ObjectContext)
							((ObjectContext)parent).setObject(resultObj);
					}
				}
				// A file result goes to an ObjectContext parent when there is one, and to the page
				// otherwise.
				if (resultObj != null && resultObj instanceof FileReference) {
					Tag parent = getParent();
					if (parent != null && parent instanceof ObjectContext)
						((ObjectContext)parent).setObject(resultObj);
					else
						setResultToPage(resultObj);
				} else {
					// Other results, including exception messages, are checked against the
					// FileReference type only when auto-validation is on.
					if (isAutoValidate())
						setValidResultToPage(resultObj, false, "com.jalvofen.report.shared.FileReference");
					else
						setResultToPage(resultObj);
				}
			}
		}
		catch (ClientException e) {
			if (e.getType() == ClientException.SKIP_PAGE)
				return(SKIP_PAGE);
		}
		return(EVAL_PAGE);
	}


	
	 protected ExecClient prepare4VIC() {
	
		HttpSession hSession =pageContext.getSession();
		ExecClient xClient = new ExecClient();
		xClient.setHttpSession( hSession );
		HttpServletRequest req=(HttpServletRequest)pageContext.getRequest();
		xClient.setHttpServletRequest(req);
		xClient.setClassName("com.jalvofen.report.server.cartridge.RunReport");

		if (ds!= null){
			xClient.setParameter("ds", ds);
		}
		
		// An id takes precedence over a name. With a name, the owner is sent even when it is null.
		if ( fileId != null )
		    xClient.setParameter( "defId", fileId );
		else if ( fileName != null ) {
		    xClient.setParameter( "defOwner", fileOwner );
		    xClient.setParameter( "defName", fileName );
		}
		
		// The snapshot name is sent under the key sshotName.
		if ( snapName != null )
		    xClient.setParameter( "sshotName", snapName );
		if ( runMode != null )
		    xClient.setParameter( "runMode", runMode );
		if ( style != null )
		    xClient.setParameter( "outType", style );
		if ( paramKey != null )
		    xClient.setParameter( "paramKey", paramKey );
	
		paramUtil.setParameter(xClient, (HttpServletRequest)pageContext.getRequest(), attributeNames);
		
		return xClient;
	}

	/**
	 * Calls the VIC executable to get the result of the report run.
	 */
	protected VJObj getResultFromVIC(){
		try {
			ExecClient xClient = prepare4VIC();
			// Any exception becomes a VJExceptionMessage, so doEndTag always gets a result object
			// to pass on.
			return xClient.exec( null );		

		} catch (Exception e) {
			System.out.println("Error: "+e);
			return new VJExceptionMessage(e.toString());
		}
	}
	
	/**
	 * Checks the report tag attributes; runaway mode also requires a snapshot name.
	 * @return	true if the attributes are valid
	 */
	public boolean isValid() {
		if (super.isValid()) {
			// Runaway mode (any case) needs a non-empty snapshot name; without one the tag reports
			// vrtl_tag105.
			if (runMode != null && runMode.equalsIgnoreCase("runaway")) {
				if (snapName == null || snapName.length()==0) {
					String[] errArguments = {"snapName", "runMode", "runaway"};
					handleError("vrtl_tag105", errArguments);
					return false;
				}
			} else {
				// Every other run mode, including null, is rewritten to direct as a side effect of
				// validation.
				runMode = "direct";
			}
			return true;
		}
		else {
			return false;
		}
	}

    /**
     * Collects values from setParameterValues, which are applied to the client in prepare4VIC.
     */
    private UseParamUtil paramUtil = new UseParamUtil();
    
    	/**
	 * Pass the values of a stored parameter to the executable cartridge
	 * @param	name	parameter name
	 * @param	values	the parameter values
	 */
	public void setParameterValues(String name, String values)
	{
        paramUtil.setParameterValues(name,values);
	}  
}//end class
