package selrivik.TblLib;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

/*
 * Stand-in for the Selrivik report/print engine (selrivik.TblLib.ReportEngine).
 * It reads the query control block <printDir>/<file> (KEY=value lines, then "##~~",
 * then the presentation's layout with its page dimension selections, a line each) and renders
 * <printDir>/<file>.<EXT>: for pdf a one-page PDF (page WIDTH x HEIGHT, AUTOPRINT=1 adds
 * a print-on-open action), otherwise an HTML page; both list the user, print style and
 * selections. The real engine's extra arguments (a listener, a wait flag and the
 * document home with its fonts and templates) are not needed by this renderer.
 */
public class ReportEngine {

    public ReportEngine(String[] job, Object listener, boolean wait, String docHome) throws IOException {
        File qcb = new File(job[0], job[1]);
        Properties opts = new Properties();
        Vector sels = new Vector();
        BufferedReader in = new BufferedReader(new FileReader(qcb));
        boolean inSels = false;
        for (String line; (line = in.readLine()) != null;) {
            if (inSels) {
                if (line.length() > 0) sels.addElement(line);
            } else if (line.equals("##~~")) {
                inSels = true;
            } else if (line.indexOf('=') > 0) {
                opts.setProperty(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
            }
        }
        in.close();

        Vector lines = new Vector();
        lines.addElement("Report " + job[1]);
        lines.addElement("User: " + opts.getProperty("DBUSER"));
        if (opts.getProperty("PRINT_STYLE") != null) lines.addElement("Print style: " + opts.getProperty("PRINT_STYLE"));
        lines.addElement("Selections:");
        for (int i = 0; i < sels.size(); i++) lines.addElement("  " + sels.elementAt(i));

        String ext = opts.getProperty("EXT", "html");
        byte[] out = ext.equals("pdf") ? pdf(lines, opts) : html(lines);
        OutputStream os = new FileOutputStream(new File(job[0], job[1] + "." + ext));
        os.write(out);
        os.close();
    }

    static byte[] html(Vector lines) throws IOException {
        StringBuffer sb = new StringBuffer("<html><head><title>" + esc((String) lines.elementAt(0)) + "</title></head><body>\n");
        sb.append("<h1>" + esc((String) lines.elementAt(0)) + "</h1>\n<ul>\n");
        for (int i = 1; i < lines.size(); i++) sb.append("<li>" + esc(((String) lines.elementAt(i)).trim()) + "</li>\n");
        sb.append("</ul>\n</body></html>\n");
        return sb.toString().getBytes("UTF-8");
    }

    static String esc(String s) {
        return s.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
    }

    /** A minimal PDF 1.4: catalog, pages, one page with one text stream in Helvetica. */
    static byte[] pdf(Vector lines, Properties opts) throws IOException {
        StringBuffer text = new StringBuffer("BT /F1 12 Tf 14 TL 50 " + (Integer.parseInt(opts.getProperty("HEIGHT", "792")) - 60) + " Td\n");
        for (int i = 0; i < lines.size(); i++) {
            String s = ((String) lines.elementAt(i)).replaceAll("\\\\", "\\\\\\\\").replaceAll("\\(", "\\\\(").replaceAll("\\)", "\\\\)");
            text.append("(" + s + ") Tj T*\n");
        }
        text.append("ET\n");
        byte[] stream = text.toString().getBytes("ISO-8859-1");
        String open = "1".equals(opts.getProperty("AUTOPRINT")) ? " /OpenAction << /S /JavaScript /JS (this.print\\(\\);) >>" : "";
        String[] objs = {
            "<< /Type /Catalog /Pages 2 0 R" + open + " >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + opts.getProperty("WIDTH", "612") + " " + opts.getProperty("HEIGHT", "792")
                + "] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
            "<< /Length " + stream.length + " >>\nstream\n" + new String(stream, "ISO-8859-1") + "endstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("%PDF-1.4\n".getBytes("ISO-8859-1"));
        int[] offsets = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            offsets[i] = out.size();
            out.write(((i + 1) + " 0 obj\n" + objs[i] + "\nendobj\n").getBytes("ISO-8859-1"));
        }
        int xref = out.size();
        StringBuffer tail = new StringBuffer("xref\n0 " + (objs.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objs.length; i++) {
            String off = "000000000" + offsets[i];
            tail.append(off.substring(off.length() - 10) + " 00000 n \n");
        }
        tail.append("trailer\n<< /Size " + (objs.length + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        out.write(tail.toString().getBytes("ISO-8859-1"));
        return out.toByteArray();
    }
}
