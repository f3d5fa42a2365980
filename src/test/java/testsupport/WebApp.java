package testsupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper: the web app (src/main/webapp and its web.xml) in an embedded
 * Jetty 9.4 on a free port, with init-params overridden per servlet.
 */
public class WebApp {
    public final Server server;
    public final int port;

    /**
     * @param initParams servlet name -> (init-param name -> value), written
     *                   into an override descriptor; may be null
     */
    public WebApp(Map initParams) throws Exception {
        // No port is set on the connector, so it binds a free one when the server starts.
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        WebAppContext ctx = new WebAppContext();
        ctx.setContextPath("/");
        ctx.setResourceBase("src/main/webapp");
        ctx.setDescriptor("src/main/webapp/WEB-INF/web.xml");
        // Parent-first loading lets the app use classes from the test classpath.
        ctx.setParentLoaderPriority(true);
        // Only compiled classes and the JSP and JSTL jars are scanned for annotations and tag
        // libraries.
        ctx.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
                ".*/target/classes/.*|.*/apache-jsp-[^/]*\\.jar$|.*/jstl-[^/]*\\.jar$");
        // This explicit list replaces Jetty's default configurations; AnnotationConfiguration is
        // what enables annotation scanning.
        ctx.setConfigurationClasses(new String[] {
                "org.eclipse.jetty.webapp.WebInfConfiguration",
                "org.eclipse.jetty.webapp.WebXmlConfiguration",
                "org.eclipse.jetty.webapp.MetaInfConfiguration",
                "org.eclipse.jetty.webapp.FragmentConfiguration",
                "org.eclipse.jetty.annotations.AnnotationConfiguration",
                "org.eclipse.jetty.webapp.JettyWebXmlConfiguration" });
        if (initParams != null) {
            // An override descriptor is applied after web.xml, so its init-params win for the
            // servlets it names.
            ctx.addOverrideDescriptor(overrideDescriptor(initParams));
        }
        server.setHandler(ctx);
        server.start();
        // The port can only be read after start, once the connector is bound.
        port = connector.getLocalPort();
    }

    /** The web app with init-params {name, value, name, value, ...} for one servlet. */
    public WebApp(String servlet, String[] params) throws Exception {
        this(Collections.singletonMap(servlet, initParams(params)));
    }

    /**
     * Reads the array as name/value pairs; an odd length throws ArrayIndexOutOfBoundsException,
     * and a repeated name keeps its last value.
     */
    static Map initParams(String[] params) {
        Map p = new HashMap();
        for (int i = 0; i < params.length; i += 2) {
            p.put(params[i], params[i + 1]);
        }
        return p;
    }

    /**
     * Builds a web.xml fragment with one servlet element per map key and one init-param per entry;
     * names and values are written as given, with no XML escaping.
     */
    static String overrideDescriptor(Map initParams) throws IOException {
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\">\n");
        for (Iterator it = initParams.entrySet().iterator(); it.hasNext();) {
            Map.Entry servlet = (Map.Entry) it.next();
            sb.append("<servlet><servlet-name>").append(servlet.getKey()).append("</servlet-name>\n");
            Map params = (Map) servlet.getValue();
            for (Iterator pit = params.entrySet().iterator(); pit.hasNext();) {
                Map.Entry p = (Map.Entry) pit.next();
                sb.append("<init-param><param-name>").append(p.getKey())
                        .append("</param-name><param-value>").append(p.getValue())
                        .append("</param-value></init-param>\n");
            }
            sb.append("</servlet>\n");
        }
        sb.append("</web-app>\n");
        // The file is removed when the JVM exits; its path is what addOverrideDescriptor takes.
        File f = File.createTempFile("override-web", ".xml");
        f.deleteOnExit();
        OutputStream out = new FileOutputStream(f);
        out.write(sb.toString().getBytes("UTF-8"));
        out.close();
        return f.getPath();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    /** A GET that follows no redirect; the connection is left for the caller to read. */
    public HttpURLConnection open(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url(path)).openConnection();
        // Redirects are not followed, so tests see the 3xx status and its Location header.
        c.setInstanceFollowRedirects(false);
        return c;
    }

    /** The body of a GET (or of its error answer). */
    public String get(String path) throws IOException {
        return body(open(path));
    }

    /** The whole answer (status lines and headers too) to raw request text sent on one connection. */
    public String raw(String requests) throws IOException {
        Socket s = new Socket("127.0.0.1", port);
        s.getOutputStream().write(requests.getBytes("UTF-8"));
        // The \A delimiter reads until the server closes the connection, so the last request has
        // to make the server close it, or the read blocks.
        String answer = new Scanner(s.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        s.close();
        return answer;
    }

    public static String body(HttpURLConnection c) throws IOException {
        // Answers with status 400 or above carry their body on the error stream, which can be
        // null; that case gives an empty string.
        InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
            in.close();
        }
        return bytes.toString("UTF-8");
    }

    public static int freePort() throws IOException {
        // Port 0 makes the system pick a free port; the socket is closed again so the caller can
        // bind that port itself.
        ServerSocket s = new ServerSocket(0);
        int p = s.getLocalPort();
        s.close();
        return p;
    }

    public void stop() throws Exception {
        server.stop();
    }
}
