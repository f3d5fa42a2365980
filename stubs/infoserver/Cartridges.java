package infoserver;

import com.jalvofen.infra.shared.vjobj.VJExceptionMessage;
import com.jalvofen.infra.shared.vjobj.VJHtml;
import com.jalvofen.infra.shared.vjobj.VJObj;
import com.jalvofen.infra.shared.vjobj.VJRepObj;
import com.jalvofen.report.shared.FileReference;

import selrivik.CommonUtil.Utility;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the information server's cartridges the JSP tags run (the real
 * ones are server code that can't be had). They work on the repository folder
 * <infohome>/repository: one folder per owner; a file's id is its path below
 * repository ("admin/sales.csv").
 *   com.jalvofen.vtl.server.cartridge.GetFile (id | ownerName [parentName] folderName):
 *     a VJRepObj describing the file or folder.
 *   com.jalvofen.report.server.cartridge.RunReport (defId | defOwner defName; sshotName, runMode):
 *     runs a report definition, a CSV file whose first line names the columns; a
 *     parameter named like a column keeps only the rows with that value. Writes the
 *     rows as an HTML table to <user>/<sshotName in runaway mode, else the definition's
 *     name>.html and answers its FileReference, or "Report contains no data.".
 *   com.jalvofen.report.server.cartridge.OpenFile (filePath_en | fileId | fileOwner fileName):
 *     a VJHtml of an HTML file, or the file's bytes for a browser.
 *   jalvofen.express.ExpUploadJSP (jspNameH, jspRoot, currentChannel, channelHierarchy,
 *     fileStatus 1 JSP / 2 other, fileLength -1 not saved; from UploadToWebServlet's form):
 *     the server's step after an upload: an HTML page telling what was uploaded where.
 * With VJOBJ=true (ExecClient.exec) the answer is the Java-serialized VJObj, else
 * (a browser following ExecClient.getUrl) the VJObj as HTML, or OpenFile's bytes.
 * InfoServer registers them (register(), called from its static block).
 */
public class Cartridges implements InfoServer.Cartridge {
	static final String GET_FILE = "com.jalvofen.vtl.server.cartridge.GetFile";
	static final String RUN_REPORT = "com.jalvofen.report.server.cartridge.RunReport";
	static final String OPEN_FILE = "com.jalvofen.report.server.cartridge.OpenFile";
	static final String UPLOAD_JSP = "jalvofen.express.ExpUploadJSP";

	/** Registers the four cartridges with the server. */
	static void register() {
		InfoServer.register(GET_FILE, new Cartridges(GET_FILE));
		InfoServer.register(RUN_REPORT, new Cartridges(RUN_REPORT));
		InfoServer.register(OPEN_FILE, new Cartridges(OPEN_FILE));
		InfoServer.register(UPLOAD_JSP, new Cartridges(UPLOAD_JSP));
	}

	String name;

	Cartridges(String name) {
		this.name = name;
	}

	/** The answer to a request (decoded parameters p) in session s. */
	public byte[] answer(InfoServer server, InfoServer.Session s, Map p) throws Exception {
		if (name.equals(UPLOAD_JSP))
			return uploadJsp(p).getBytes("UTF-8");
		File repository = new File(server.infohome, "repository").getCanonicalFile();
		boolean vjobj = "true".equals(p.get("VJOBJ"));
		VJObj result;
		try {
			if (name.equals(GET_FILE))
				result = getFile(repository, p);
			else if (name.equals(RUN_REPORT))
				result = runReport(repository, s.user, p);
			else {
				File f = find(repository, (String) p.get("filePath_en"), (String) p.get("fileId"),
						(String) p.get("fileOwner"), null, (String) p.get("fileName"));
				if (!vjobj)
					return Files.readAllBytes(f.toPath());
				String fname = f.getName().toLowerCase();
				result = fname.endsWith(".html") || fname.endsWith(".htm")
						? new VJHtml(new String(Files.readAllBytes(f.toPath()), "UTF-8").toCharArray())
						: new VJExceptionMessage(f.getName() + " is not an HTML file.");
			}
		}
		catch (IOException e) {
			result = new VJExceptionMessage(e.getMessage());
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (vjobj) {
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(result);
			out.close();
			return bytes.toByteArray();
		}
		StringWriter html = new StringWriter();
		result.writeHtml(html);
		return html.toString().getBytes("UTF-8");
	}

	/** The file named by its encrypted path, its id, or owner/[parent/]name; it must exist in the repository. */
	static File find(File repository, String pathEn, String id, String owner, String parent, String name)
			throws IOException {
		File f;
		if (pathEn != null)
			f = new File(Utility.debugStr(pathEn));
		else if (id != null)
			f = new File(repository, id);
		else if (owner != null && name != null)
			f = new File(new File(repository, parent == null ? owner : owner + "/" + parent), name);
		else
			throw new IOException("No file named.");
		f = f.getCanonicalFile();
		if (!f.exists() || !f.getPath().startsWith(repository.getPath() + File.separator))
			throw new IOException("File not found: " + (name != null ? name : id != null ? id : f.getName()));
		return f;
	}

	static String id(File repository, File f) {
		return f.getPath().substring(repository.getPath().length() + 1).replace(File.separatorChar, '/');
	}

	static VJObj getFile(File repository, Map p) throws IOException {
		File f = find(repository, null, (String) p.get("id"), (String) p.get("ownerName"),
				(String) p.get("parentName"), (String) p.get("folderName"));
		String id = id(repository, f);
		if (id.indexOf('/') < 0)
			throw new IOException("File not found: " + id);
		return new VJRepObj(id, f.getName(), id.substring(0, id.indexOf('/')), f.isDirectory(),
				f.isDirectory() ? 0 : f.length());
	}

	static VJObj runReport(File repository, String user, Map p) throws IOException {
		File def = find(repository, null, (String) p.get("defId"), (String) p.get("defOwner"), null,
				(String) p.get("defName"));
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(def), "UTF-8"));
		String line = in.readLine();
		String[] columns = line == null ? new String[0] : line.split(",", -1);
		List rows = new ArrayList();
		while ((line = in.readLine()) != null) {
			String[] row = line.split(",", -1);
			boolean keep = line.length() > 0;
			for (int i = 0; i < columns.length && keep; i++) {
				String want = (String) p.get(columns[i].trim());
				keep = want == null || (i < row.length && want.equals(row[i].trim()));
			}
			if (keep)
				rows.add(row);
		}
		in.close();
		if (rows.isEmpty())
			return new VJExceptionMessage("Report contains no data.");

		String defName = def.getName().replaceFirst("\\.[^.]*$", "");
		String name = ("runaway".equalsIgnoreCase((String) p.get("runMode")) ? (String) p.get("sshotName") : defName)
				+ ".html";
		File dir = new File(repository, user);
		dir.mkdirs();
		File out = new File(dir, name).getCanonicalFile();
		if (!out.getParentFile().equals(dir.getCanonicalFile()))
			throw new IOException("Bad snapshot name: " + name);
		Writer w = new OutputStreamWriter(new FileOutputStream(out), "UTF-8");
		w.write("<HTML><HEAD><TITLE>" + esc(defName) + "</TITLE></HEAD>\n<BODY>\n<H3>" + esc(defName) + "</H3>\n");
		w.write("<TABLE CELLSPACING=0 BORDER=1>\n<TR>");
		for (int i = 0; i < columns.length; i++)
			w.write("<TH>" + esc(columns[i]) + "</TH>");
		w.write("</TR>\n");
		for (int r = 0; r < rows.size(); r++) {
			String[] row = (String[]) rows.get(r);
			w.write("<TR>");
			for (int i = 0; i < row.length; i++)
				w.write("<TD>" + esc(row[i]) + "</TD>");
			w.write("</TR>\n");
		}
		w.write("</TABLE><BR>\n<P>" + rows.size() + " rows</P>\n</BODY></HTML>\n");
		w.close();
		return new FileReference(id(repository, out), name, user, out.getPath());
	}

	static String uploadJsp(Map p) {
		String length = (String) p.get("fileLength");
		return InfoServer.message("JSP upload", esc(p.get("jspNameH") + " ("
				+ ("1".equals(p.get("fileStatus")) ? "a JSP" : "not a JSP") + ", "
				+ ("-1".equals(length) ? "not saved" : length + " bytes") + ") in " + p.get("jspRoot")
				+ ", channel " + p.get("currentChannel") + " (hierarchy " + p.get("channelHierarchy") + ")"));
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
