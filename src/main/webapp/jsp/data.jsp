<%-- data: data tags (a collection, an array, the page's data "stored"; with ?wide a 2-column array)
     hand their data to the enclosing data tag "all"; useTomcat=true replaces, else adds to it. --%>
<%@ taglib uri="http://www.jalvofen.com/tags" prefix="j" %>
<%@ page import="com.jalvofen.report.shared.TabularData, java.util.Arrays" %>
<% pageContext.setAttribute("stored", new TabularData(new Object[] {"d"})); %>
<html><body>
<j:data id="all">
  <j:data id="list" data='<%= Arrays.asList(new String[] {"a", "b"}) %>'/>
  <j:data data='<%= new String[] {"c"} %>'/>
  <j:data dataId="stored"/>
  <% if (request.getParameter("wide") != null) { %><j:data data='<%= new Object[][] {{"e", "f"}} %>'/><% } %>
</j:data>
<p>List: ${list}</p>
<p>All: ${all}</p>
</body></html>
