/*
 * Listens for finished jobs and, when a job succeeds with a file result, points that file either
 * straight at a custom-call URI or at a generated HTML page that posts the request parameters to
 * the builder's location. The constructor reads the timestamp pattern once from configuration, and
 * setReportStart and setReportFinish use it to stamp times into the shared builder. createFormPage
 * writes the page under the document home and stores its URL and path in two fields, which jobDone
 * reads right after the call returns a value different from the location.
 */
package com.jalvofen.report.shared.process;

import com.jalvofen.benecia.config.ConfigManager;
import com.jalvofen.benecia.config.SystemConfiguration;
import com.jalvofen.report.shared.FileReference;
import com.jalvofen.report.shared.link.CustomCallURLBuilder;
import com.jalvofen.report.shared.meta.CustomMeta;
import com.jalvofen.report.shared.meta.DrillParameter;
import com.jalvofen.report.shared.meta.DrillTarget;
import com.jalvofen.services.job.JobEvent;
import com.jalvofen.services.job.JobListener;
import com.jalvofen.services.job.JobResult;
import com.jalvofen.services.url.RequestParameters;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.avalon.framework.context.Context;

/**
 * <code>CustomCallHandler</code> is a job listener that points the result
 * file of a finished job at a custom call URL or a generated form page.
 */
public class CustomCallHandler implements JobListener {
	public static final String CUSTOM_CALL_CONFIG_FILE = "/websqlbr/admin/CustomCallConfig.xml";
    
	/**
	 * Name of the option looked up in the custom call configuration file to get the timestamp
	 * pattern.
	 */
	public static final String OPTION_CC_TIMESTAMP = "CustomcallTimestamp";
	
	public static final String PATH_SEP = System.getProperty("file.separator");

    private CustomCallURLBuilder customBuilder = null;

    private CustomMeta m_customMeta = null;
    
    private String m_sTimePattern = null;
    
    /**
     * True when the configured pattern is the literal "JavaTimeStamp". In that case timestamps are
     * epoch milliseconds instead of formatted text.
     */
    private boolean bJavaTimeStamp = false;
    
    private Context context = null;
    
    /**
     * Written by createFormPage only after the page file is written, and then copied into the
     * result file by jobDone. Each successful page overwrites it.
     */
    private String sFormUrl = null;
    
    private String sFormPath = null;

    public CustomCallHandler(Context context, CustomMeta customMeta) {
    	this(new CustomCallURLBuilder(context, customMeta));
    }

    public CustomCallHandler(CustomCallURLBuilder builder) {
        customBuilder = builder;
        m_customMeta = builder.getCustomMeta();
        context = builder.getContext();
        // Configuration is read here, so the pattern is fixed for the handler's lifetime. An empty
        // option list makes get(0) throw, and construction fails.
        getTimeParam();
    }
 
    public void jobDone(JobEvent e) {
    	JobResult result = e.getResult();
    	// Failed jobs and results that are not FileResult are left untouched.
    	if (result.isSuccessful() && result instanceof FileResult) {
    		FileReference resultFile = ((FileResult)result).getFile();
        	String customUri = customBuilder.getURI(resultFile);
            // Set the URL
        	DrillTarget dTarget = m_customMeta.getCustomInfo();
        	HashMap map = dTarget.getParameters();
            DrillParameter sDrillParam = (DrillParameter)map.get("URL_METHOD");
            List listV = sDrillParam.getParamList();
            // The method is the first value of the URL_METHOD parameter of the custom drill
            // target. Any value other than GET, in any case, takes the form-page branch.
            String sMethod = ((DrillParameter.SingleParameter)listV.get(0)).value;            
        	if (sMethod.equalsIgnoreCase("GET")){
        	    resultFile.setURI(customUri);
        	} else {
        	    String sLocation = customBuilder.getLocation();
        	    RequestParameters requestParams = customBuilder.getRequestParams();
        	    // createFormPage answers the location when it can't write the page
        	    if (!sLocation.equals(createFormPage(requestParams, sLocation))) {
        	        // The form page was written, so the result now opens the auto-submitting page
        	        // instead of the location.
        	        resultFile.setURI(sFormUrl);
        	        resultFile.setPath(sFormPath);
        	    }
        	}            
    	}
    }
    
    private void getTimeParam() {
    	
    	List timeOption = ConfigManager.getOptions(CUSTOM_CALL_CONFIG_FILE, OPTION_CC_TIMESTAMP, null, null);
        String[] option = (String[])timeOption.get(0);
        m_sTimePattern = option[0];
        if (m_sTimePattern.equals("JavaTimeStamp"))
            bJavaTimeStamp = true;
    	
    }
    
    public void setReportStart(){
        // For example, the pattern "yyyyMMdd" yields eight digits, while "JavaTimeStamp" yields
        // the millisecond count as decimal text.
        if (bJavaTimeStamp)
            customBuilder.setReportStart(String.valueOf((new Date()).getTime()));
        else {
            SimpleDateFormat formatter = new SimpleDateFormat(m_sTimePattern);
            Date currentTime = new Date();
            customBuilder.setReportStart(formatter.format(currentTime));
        }
    }
    
    public void setReportFinish(){
        if (bJavaTimeStamp)
            customBuilder.setReportFinish(String.valueOf((new Date()).getTime()));
        else {
            SimpleDateFormat formatter = new SimpleDateFormat(m_sTimePattern);
            Date currentTime = new Date();
            customBuilder.setReportFinish(formatter.format(currentTime));
        }
    }
    
    private String createFormPage(RequestParameters requestParams, String sLoc){
        
        String docHome = null;
        String sRootUrl = null;
        try {
            // If either lookup throws, returning sLoc tells jobDone to leave the result file
            // unchanged.
            docHome = SystemConfiguration.getDocumentHome();
            sRootUrl = (String)context.get("JALVOFEN_ROOT_URL");
        } catch (Exception e) {
            e.printStackTrace();
            return sLoc;
        }
        
        Calendar rightNow = Calendar.getInstance();
        String sFilePath = docHome + PATH_SEP + "websqlbr/tmp" + PATH_SEP;
        // createTempFile appends generated characters and the suffix to this millisecond prefix,
        // giving a name like <millis><digits>_customcall.html.
        String sFileName = String.valueOf(rightNow.getTimeInMillis());

        StringBuffer buf = new StringBuffer();
        buf.append("<html>");
        // The onload handler submits the form as soon as the page loads, so the browser posts
        // straight on to the location.
        buf.append("<body onload=\"document.customcallForm.submit()\">\n");
        buf.append("<body>");
        buf.append("<form name=\"customcallForm\" method=\"post\" action=\"" + escapeHtml(sLoc) + "\">");
        Iterator namesIter = requestParams.getParameterNames().iterator();
        while(namesIter.hasNext()){
            String paramName = (String)namesIter.next();
            String[] paramValues = requestParams.getParameterValues(paramName);
            // A null value array is skipped, and so is each null entry. Every other value becomes
            // its own hidden input, so a name with three values repeats three times.
            if (paramValues != null){
                for(int i=0; i<paramValues.length; i++){
                    if (paramValues[i] != null)
                        buf.append("<input type=hidden name=\"" + escapeHtml(paramName) + "\" value=\"" + escapeHtml(paramValues[i]) + "\">");
                }
            }
        }
        buf.append("</form>");
        buf.append("</body>");
        buf.append("</html>");
        
        File tmpFile = null;
        try {
            // Fails with an IOException if the tmp directory does not exist, and that takes the
            // fallback return below.
            tmpFile = File.createTempFile(sFileName, "_customcall.html", new File(sFilePath));
            // try-with-resources closes the stream even when the write throws.
            try (BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(tmpFile))) {
                bout.write(buf.toString().getBytes());
            }
        } catch (IOException ioe){
            ioe.printStackTrace();
            return sLoc;            
        } catch (Exception e){
            e.printStackTrace();
            return sLoc;      	    
        }
        
        sFormUrl = sRootUrl + "websqlbr/tmp/" + tmpFile.getName();
        sFormPath = tmpFile.getPath();
        
        // The temp file path never equals the location string jobDone compares against, which is
        // how jobDone tells success from failure.
        return tmpFile.getPath();
    }

    // Escapes text for use inside a double-quoted HTML attribute.
    private static String escapeHtml(String s) {
        // A null value passes through unchanged instead of throwing.
        if (s == null)
            return null;
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                // For example, the value a"b<c becomes a&quot;b&lt;c, so it cannot end the
                // attribute early.
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
