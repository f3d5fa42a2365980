<%-- runReport: runs the report definition ?defId=owner/name.csv or ?defName=&defOwner=
     (?runMode=runaway&snapName=... saves it under that name; other parameters filter its rows). --%>
<%@ taglib uri="http://www.jalvofen.com/tags" prefix="j" %>
<html><body>
<j:runReport id="report" fileId='<%= request.getParameter("defId") %>' fileName='<%= request.getParameter("defName") %>'
  fileOwner='<%= request.getParameter("defOwner") %>' runMode='<%= request.getParameter("runMode") %>'
  snapName='<%= request.getParameter("snapName") %>'/>
<p>Report output: ${report.name} (${report.id})</p>
</body></html>
