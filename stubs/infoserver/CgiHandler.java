package infoserver;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN part of the information server (see InfoServer): its cgi programs,
 * reached by ISSQLAgent (the ISRetrieve portlet) with the verb
 *   CGI sid cginame?query   OK sid + the cgi's page for the query in a live
 *                           session; ERR sid + message for an unknown session
 *                           or cgi.
 * The page is InfoServer's session page titled with the cgi name.
 */
class CgiHandler
{
	static final List CGIS = Arrays.asList(new String[] {
		"TT", "url", "fileinfo", "upfile", "extract" });

	static InfoServer.Answer answer(InfoServer server, String sid, String payload)
			throws Exception
	{
		InfoServer.Session s = sid == null ? null
				: (InfoServer.Session) server.sessions.get(sid);
		if (s == null)
			return new InfoServer.Answer("ERR", sid, InfoServer.message(
					"Unknown session", "No session " + InfoServer.html(sid) + "."));
		int i = payload.indexOf('?');
		String cgi = i < 0 ? payload : payload.substring(0, i);
		if (!CGIS.contains(cgi))
			return new InfoServer.Answer("ERR", sid, InfoServer.message(
					"Unknown cgi", "No cgi " + InfoServer.html(cgi) + "."));
		s.lastUsed = System.currentTimeMillis();
		s.requests++;
		Map q = new LinkedHashMap(InfoServer.parse(i < 0 ? "" : payload.substring(i + 1)));
		q.put("APPL", cgi);
		return new InfoServer.Answer("OK", sid, InfoServer.page(s, q));
	}
}
