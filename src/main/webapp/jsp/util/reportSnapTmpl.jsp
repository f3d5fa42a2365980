<%-- Snapshot header: included by the link tag (method "show") above a report's content. --%>
<div class="reportSnapHeader">Report snapshot, shown <%= new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date()) %></div>
