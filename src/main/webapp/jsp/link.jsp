<%-- link: ?method=redirect|forward|link|image|show (&range=body|table|page) to the file ?fileId=owner/name,
     ?fileName=&fileOwner=, ?filePath=<path on the server> or ?renderUrl=; with ?report=<owner/name.csv>
     the file is the output of that report, run inside the link tag. --%>
<%@ taglib uri="http://www.jalvofen.com/tags" prefix="j" %>
<html><body>
<p>Before the link.</p>
<j:link method='<%= request.getParameter("method") %>' range='<%= request.getParameter("range") %>'
  fileId='<%= request.getParameter("fileId") %>' fileName='<%= request.getParameter("fileName") %>'
  fileOwner='<%= request.getParameter("fileOwner") %>' filePath='<%= request.getParameter("filePath") %>'
  renderUrl='<%= request.getParameter("renderUrl") %>'><%
  if (request.getParameter("report") != null) {
%><j:runReport fileId='<%= request.getParameter("report") %>'/><% } %></j:link>
<p>After the link.</p>
</body></html>
