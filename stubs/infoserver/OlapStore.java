package infoserver;

import selrivik.RepLogin.RLLoginInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/*
* Stand-in part of the information server (see InfoServer): its OLAP presentations
* (verb OLAP, the client is jalvofen.olapportlet.OLAPRunner) and the cartridge that
* serves the printed outputs of the report engine to a session.
* Presentations, bookmarks and credentials come from <infohome>/olap.properties, read on
* each request. OLAP - <query>:
*   op=descriptor&pres=<id>&bm=<id>  (-1: none; a bookmark brings its presentation)
*       OK - "DOCTYPE=<n>\nNAME=..\n[BOOKMARK=..\n]LAYOUT=..\n" + one "PAGEDIM=<name>=<default>\n" a page dimension
*   op=userpass&user=<name>          OK - "<dbuser>\n<password>" (user.<name>, else user.*)
*   otherwise ERR - <message>.
* REQ <sid> cartridge=jalvofen.olapportlet.OLAPOutput&OLAPOutput=<RLLoginInfo-encoded file name>
*   answers <infohome>/packages/printing/<file>.
*/
public class OlapStore implements InfoServer.Cartridge
{

	public static final String OUTPUT_CARTRIDGE = "jalvofen.olapportlet.OLAPOutput";

	public byte[] answer(InfoServer server, InfoServer.Session s, Map q) throws Exception
	{
		String name = (String) q.get("OLAPOutput");
		File f = new File(new File(server.infohome, "packages/printing"), new File(RLLoginInfo.decode(name)).getName());
		if (!f.isFile()) throw new IOException("no output " + f.getName());
		return Files.readAllBytes(f.toPath());
	}

	static InfoServer.Answer answer(File infohome, Map q) throws IOException
	{
		try
		{
			return new InfoServer.Answer("OK", null, olap(infohome, q));
		}
		catch (IllegalArgumentException e)
		{
			return new InfoServer.Answer("ERR", null, e.getMessage());
		}
	}

	static String olap(File infohome, Map q) throws IOException
	{
		Properties p = new Properties();
		Reader r = new InputStreamReader(new FileInputStream(new File(infohome, "olap.properties")), "UTF-8");
		p.load(r);
		r.close();
		String op = (String) q.get("op");
		if ("userpass".equals(op))
		{
			String user = (String) q.get("user");
			String cred = p.getProperty("user." + user, p.getProperty("user.*"));
			if (cred == null || cred.indexOf(':') < 0) throw new IllegalArgumentException("no credentials for user " + user);
			return cred.substring(0, cred.indexOf(':')) + "\n" + cred.substring(cred.indexOf(':') + 1);
		}
		if (!"descriptor".equals(op)) throw new IllegalArgumentException("unknown OLAP request " + op);
		String pres = (String) q.get("pres");
		String bm = (String) q.get("bm");
		StringBuffer sb = new StringBuffer();
		Properties dims = new Properties();
		if (!"-1".equals(bm))
		{
			if (p.getProperty("bookmark." + bm + ".pres") == null) throw new IllegalArgumentException("no bookmark " + bm);
			pres = p.getProperty("bookmark." + bm + ".pres");
			sb.append("BOOKMARK=" + p.getProperty("bookmark." + bm + ".name") + "\n");
			dims = pageDims(p.getProperty("bookmark." + bm + ".pagedims", ""));
		}
		if ("-1".equals(pres)) throw new IllegalArgumentException("no presentation or bookmark id");
		if (p.getProperty("pres." + pres + ".name") == null) throw new IllegalArgumentException("no presentation " + pres);
		sb.insert(0, "DOCTYPE=" + p.getProperty("pres." + pres + ".doctype", "0") + "\nNAME=" + p.getProperty("pres." + pres + ".name") + "\n");
		sb.append("LAYOUT=" + p.getProperty("pres." + pres + ".layout", "") + "\n");
		StringTokenizer st = new StringTokenizer(p.getProperty("pres." + pres + ".pagedims", ""), ",");
		while (st.hasMoreTokens())
		{
			String d = st.nextToken();
			String name = d.substring(0, d.indexOf('='));
			sb.append("PAGEDIM=" + name + "=" + dims.getProperty(name, d.substring(d.indexOf('=') + 1)) + "\n");
		}
		return sb.toString();
	}

	static Properties pageDims(String list)
	{
		Properties dims = new Properties();
		StringTokenizer st = new StringTokenizer(list, ",");
		while (st.hasMoreTokens())
		{
			String d = st.nextToken();
			dims.setProperty(d.substring(0, d.indexOf('=')), d.substring(d.indexOf('=') + 1));
		}
		return dims;
	}
}
