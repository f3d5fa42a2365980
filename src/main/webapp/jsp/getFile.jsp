<%-- getFile: describes a repository file, named by ?id=owner/name or ?ownerName=&parentName=&folderName= --%>
<%@ taglib uri="http://www.jalvofen.com/tags" prefix="j" %>
<html><body>
<j:getFile sresultObj="file" id='<%= request.getParameter("id") %>'
  ownerName='<%= request.getParameter("ownerName") %>' parentName='<%= request.getParameter("parentName") %>'
  folderName='<%= request.getParameter("folderName") %>'/>
<p>File: ${file.name}, owner ${file.owner}, ${file.size} bytes (${file})</p>
</body></html>
