/*
 * Routes HTTP requests in one of two modes fixed at init. When an "LB" init parameter names a
 * config file, init fills per-node tables from ClntInfoCfg lines and starts an ISLBMgr thread, and
 * each request is then redirected to the node that manager picks. Otherwise init resolves host
 * addresses, creates an ISSessionProxy to the session server, starts it on its own thread and sets
 * up the RequestProcessorFactory; each request is then matched to an ISSession, either newly
 * created for a login or looked up, and passed to the proxy with its rebuilt query string. Static
 * fields such as smgr, contentType, loginPage and invalidSessionPage are shared by every instance
 * of the class, and init must finish before service runs, since service dereferences smgr or
 * LBmgr.
 */
import selrivik.ClntLib.ClntInfoCfg;
import selrivik.RepLogin.RLLoginInfo;
import selrivik.SessionMgr.ISLBMgr;
import selrivik.SessionMgr.ISLog;
import selrivik.SessionMgr.ISSession;
import selrivik.SessionMgr.ISSessionMsg;
import selrivik.SessionMgr.ISSessionProxy;
import selrivik.SessionMgr.ISVersion;
import selrivik.servlets.custintgrfwk.LoginRequestProcessorIfc;
import selrivik.servlets.custintgrfwk.RequestProcessorFactory;
import selrivik.servlets.custintgrfwk.RequestProcessorIfc;
import selrivik.servlets.custintgrfwk.JalvofenSessionUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jalvofen.portal.Portal;

public class ISgenericServlet extends HttpServlet {

    // tunable params
    static final int DEFAULTROUTERPORT = 7000;
    /**
     * A session recorded from this address passes the client-address check in getSession from any
     * address, as long as the port still matches.
     */
    static final String LOCALHOST = "127.0.0.1";
    /**
     * Filled with the text form of every address that the "host" init parameter resolves to, then
     * passed to smgr.setup; it stays null when no host is configured.
     */
    static String[] hostIps = null;
    /**
     * The first resolved address of the configured host, or the local host when none is
     * configured; null if resolution fails.
     */
    InetAddress hostAddr = null;
    static String hostIP = null;
    /**
     * Router host for the session proxy. When no "host" init parameter is given, init falls back
     * to infohost, but only after address resolution has already used the local host.
     */
    static String host = null;
    /**
     * Router port; an unparseable init value leaves 0 rather than the default router port.
     */
    static int port = 0;
    String infohost = null;
    /**
     * An unparseable init value becomes DEFAULTROUTERPORT, while an absent one stays 0.
     */
    int infoport = 0;
    /**
     * Applied to ISLog, and in LB mode also to ISLBMgr; a "tracelevel" key in a node line read by
     * setSessHost overwrites the init value.
     */
    int tracelevel = 0;
    /**
     * Set from the init parameter, or from getDefAppl when absent.
     */
    String defAppl = null;
    /**
     * Static, so one proxy serves every instance in the class loader; created in init and shut
     * down and cleared in destroy.
     */
    static ISSessionProxy smgr = null;
    /**
     * Guards init against running twice. It is set only at the end of the non-LB path, so in LB
     * mode it stays false.
     */
    boolean initialized = false;
    int seq = 0;
    Object lock = new Object();
    /**
     * Content type handed to execReq and used when writing a timeout message; defaults to
     * getContentType() when no init parameter sets it.
     */
    static String contentType = null;
    String traceLog = null;
    /**
     * Opened with autoflush from the traceLog path and closed in destroy.
     */
    PrintWriter tracelog = null;
    // LB fields
    boolean LB = false;
    /**
     * Parallel arrays with one slot per cluster member; slot k of sessPort, sessHost, sessURL and
     * sessServlet all describe the same node, and index values from LBmgr.getNextNode select from
     * them.
     */
    int sessPort[] = null;
    String sessHost[] = null;
    /**
     * Full URL of the node's start page with a servlet query parameter; used only for the
     * PortalLogin redirect.
     */
    String sessURL[] = null;
    String sessServlet[] = null;
    /**
     * Capacity of the node arrays, which are sized from this value when the first valid node line
     * is accepted; further members are logged and dropped.
     */
    int maxSessHost = 16;
    /**
     * Can be overridden by a "poll" key in any node line; read only when ISLBMgr is built after
     * all lines are parsed.
     */
    int sleeptime = 60;//  60 seconds between polls
    int waittime = 20;//   20 seconds to wait for d servlet to start
    /**
     * Number of filled node slots; zero also tells setSessHost to allocate the arrays.
     */
    int totalSess = 0;
    /**
     * Chooses the target node in LBService and must exist before any request arrives in LB mode.
     */
    ISLBMgr LBmgr = null;
    String eMsg = null;
    /**
     * Read once at class load and logged when init completes.
     */
    final static String version = ISVersion.getV();
    // Init params naming the request processor classes
    public static final String LOGIN_REQUEST_PROCESSOR_CLASS_PARAM = "loginRequestProcessor";
    public static final String REQUEST_PROCESSOR_CLASS_PARAM = "requestProcessor";
    // HTTP Authentication info
    private boolean HTTPAuthSupported = false;
    private boolean getPasswdFromHeader = false;
    /**
     * Password placed in the query string next to a user name taken from HTTP authentication,
     * because getQS never reads a real password from the request header.
     */
    private static final String DUMMY_PASSWD = "NULL";
    private static final String QUERY_STRING_NAME_VALUE_SEPARATOR = "=";
    private static final String USERID_VARIABLE_NAME = "usr";
    /**
     * "usr=" prefix; a GET query string containing it gets no user name from the header added.
     */
    private static final String USERID_VARIABLE_NAME_AND_SEPARATOR = USERID_VARIABLE_NAME
            + QUERY_STRING_NAME_VALUE_SEPARATOR;
    private static final String PASSWD_VARIABLE_NAME = "pwd";
    /**
     * "pwd=" prefix; getQS uses its first occurrence in a GET query string to find the password
     * value it encodes or decodes.
     */
    private static final String PASSWD_VARIABLE_NAME_AND_SEPARATOR = PASSWD_VARIABLE_NAME
            + QUERY_STRING_NAME_VALUE_SEPARATOR;
    // HTTPS support
    private static final String USE_SECURED_HTTP = "usehttps";
    // HTTP Compression
    private boolean compress = false;
    /**
     * Parsed with Integer.parseInt and no catch, so a non-numeric init value throws
     * NumberFormatException out of init.
     */
    private int compressThreshold = 0;
    // Init param which holds the login page
    public static final String LOGIN_PAGE_PARAM = "loginpage";
    /**
     * Static, overwritten by the "loginpage" init parameter, and used as the redirect target of
     * doLogin.
     */
    static public String loginPage = "/selrivik/index.html";

    // Init param which holds the page displayed when the session is
    // invalid
    public static final String INVALID_SESSION_PAGE = "invalidsessionpage";
    /**
     * Static, overwritten by the "invalidsessionpage" init parameter; handleRequest redirects here
     * when no session can be found.
     */
    static public String invalidSessionPage = "/selrivik/invalidsessionpage.html";

    /**
     * The mode is fixed in init, so every request of one servlet instance takes the same branch.
     */
    public void service(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        if (LB) {
            LBService(req, res);
        } else {
            handleRequest(req, res);
        }
    }

    /**
     * Forwards to a PDF in the printing folder. new File("/" + strName).getName() keeps only the
     * text after the last separator, so "a/b/report" gives
     * "/selrivik/packages/printing/report.pdf"; a null name becomes "null.pdf".
     */
    public void doPDF(HttpServletRequest req, HttpServletResponse res,
            String strName) throws java.io.IOException, ServletException {
        res.setContentType("application/pdf");
        // a file of the printing folder: the name's last part, its '%' kept as is
        getServletContext()
                .getRequestDispatcher(
                        "/selrivik/packages/printing/" + new File("/" + strName).getName().replace("%", "%25") + ".pdf")
                .forward(req, res);

    }

    /**
     * Handles one request in non-LB mode: two Action values are answered at once, then the request
     * is classified as a fresh login or as part of an existing session, its query string is built
     * by the matching processor, and the message goes to smgr.execReq. A null session ends in a
     * redirect to the invalid-session page.
     */
    public void handleRequest(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        HttpSession servletSession = null;
        boolean polling = false;

        String strAction = req.getParameter("Action");
        System.out.println(strAction + "---strAction in Servlet");
        if (strAction != null && strAction.equalsIgnoreCase("getTime")) {
            Date date = new Date();
            // Milliseconds since the epoch in decimal, written without a content type and before
            // any HttpSession is created.
            String serverTime = date.getTime() + "";
            ServletOutputStream out = res.getOutputStream();
            out.print(serverTime);
            return;
        }

        if (strAction != null && strAction.equalsIgnoreCase("exporttopdf")) {
            String strname = req.getParameter("ax");
            doPDF(req, res, strname);
            return;
        }
        // Creates the HttpSession if needed, because both createSession and getSession store into
        // it.
        servletSession = req.getSession(true);

        // The constant is the receiver, so a missing APPL parameter simply gives false.
        if ("Polling".equalsIgnoreCase(req.getParameter("APPL"))) {
            polling = true;
        }

        // determine if this is a login attempt or not
        /*
         * A request can contain session info or user id/passwd
         * info, decide what info is present and get the appropriate
         * RequestProcessor to process the request.
         */
        ISSession se = null;

        RequestProcessorIfc reqProcessor = null;

        // assume it is a login request because NO Jalvofen Session ID was found
        // either in the request or in the HttpSession
        boolean freshLogin = true;
        String ISSessionID = null;
        String request = null;

        // determine if request contains a Jalvofen Session ID
        // See if the Jalvofen Session can be obtained from the HttpSession
        if ((se = JalvofenSessionUtils.getJalvofenSession(servletSession)) == null) {
            // check if jalvofen session id is contained in the request
            if ((ISSessionID = JalvofenSessionUtils.getJalvofenSessionId(req)) != null) {
                freshLogin = false;
            }
        } else {
            freshLogin = false;
        }

        // A request counts as a fresh login only when neither the HttpSession nor the request
        // carries a session or session id.
        if (freshLogin) {
            // request does not have either a Jalvofen Session or Jalvofen Session
            // id
            reqProcessor = RequestProcessorFactory.getInstance()
                    .getLoginRequestProcessor();
            // The processor is borrowed from the factory, its query string is read, and only then
            // is it returned, so the string is captured before the processor goes back.
            reqProcessor.process(req);
            request = reqProcessor.getQueryString();
            RequestProcessorFactory.getInstance().returnLoginRequestProcessor(
                    (LoginRequestProcessorIfc) reqProcessor);
            // A null query string from the login processor means no login data was present, so the
            // client is sent to the login page and no session is created.
            if (request == null) {
                // no usable login request, send the login page
                // again
                doLogin(req, res);
                return;
            }
            // The new ISSession is created from the request, the response and the HttpSession,
            // with null as the last argument.
            se = smgr.createSession(req, res, servletSession, null);
        } else {
            reqProcessor = RequestProcessorFactory.getInstance()
                    .getRequestProcessor();
            reqProcessor.process(req);
            request = reqProcessor.getQueryString();
            RequestProcessorFactory.getInstance().returnRequestProcessor(
                    reqProcessor);
            // Looked up only when the HttpSession held no session but the request carried an id.
            if (se == null && ISSessionID != null) {
                // has a session ID but no session in the HttpSession,
                // retrieve it from the session manager
                se = getSession(req, res, servletSession, ISSessionID);
            }
        }

        // getSession may already have written a timeout message or sent a 403, which commits the
        // response; a redirect is attempted only when nothing was sent.
        if (se == null) {
            if (!res.isCommitted())
                res.sendRedirect(invalidSessionPage);
            return;
        }

        // One sequence number per request tags both the log line and the execReq call.
        int reqId = smgr.getNextSeq();
        if (ISLog.isLogEnabled(2)) {
            ISLog.log(2, "ISgenericServlet Service req " + reqId + " >"
                    + request + "<");
        }
        // The rebuilt query string becomes the message body for this session, with null as the
        // second argument.
        ISSessionMsg m = ISSession.genMsg(se, null, request);
        smgr.execReq(reqId, m, res, contentType, se, polling);
    }

    /**
     * Redirects the client to the login page.
     * 
     * @param req
     *            - standard HttpServletRequest
     * @param res
     *            - standard HttpServletResponse
     */
    private static void doLogin(HttpServletRequest req, HttpServletResponse res) {

        try {
            // An IOException is printed and swallowed, so handleRequest returns normally even when
            // the redirect failed.
            res.sendRedirect(loginPage);
        } catch (IOException ie) {
            ie.printStackTrace();
        }

    }

    /**
     * Runs under the instance lock and returns at once after a successful run. Init parameter
     * names are trimmed and matched without case, unknown names are ignored, and "deny" and
     * "disallow" write the same variable, so the later one in enumeration order wins. LB mode
     * returns right after initLB; the other path resolves addresses, opens the trace log, builds
     * and starts the session proxy, and finally creates the RequestProcessorFactory.
     */
    public void init(ServletConfig config) throws ServletException {
        String configFile = null;
        String loginRequestProcessorClass = null;
        String requestProcessorClass = null;

        synchronized (this) {
            if (initialized)
                return;
            super.init(config);

            String allowStr = null;
            String disallowStr = null;
            String intraNetStr = null;
            boolean chkIntraNet = false;
            boolean isSecured = false;

            boolean authIP = false;

            Enumeration pn = config.getInitParameterNames();

            if (pn != null) {
                String pName = null;
                String pValue = null;

                while (pn.hasMoreElements()) {
                    pName = (String) pn.nextElement();
                    pValue = config.getInitParameter(pName);

                    // Logs every raw name and value as given, before the name is trimmed.
                    ISLog.log(0, " ISgenericServlet init parameter : " + ">"
                            + pName + "<" + "  " + ">" + pValue + "<");
                    // Only the name is trimmed; values are used exactly as supplied.
                    pName = pName.trim();

                    if (pName.equalsIgnoreCase("infohost")) {
                        infohost = pValue;
                    } else if (pName.equalsIgnoreCase("infoport")) {
                        try {
                            infoport = Integer.parseInt(pValue);
                        } catch (NumberFormatException ne) {
                            infoport = DEFAULTROUTERPORT;
                        }
                    } else if (pName.equalsIgnoreCase("host")) {
                        host = pValue;
                    } else if (pName.equalsIgnoreCase("LB")) {
                        configFile = pValue;
                        LB = true;
                    } else if (pName.equalsIgnoreCase("port")) {
                        try {
                            port = Integer.parseInt(pValue);
                        } catch (NumberFormatException ne) {
                            port = 0;
                        }
                    } else if (pName.equalsIgnoreCase("tracelevel")) {
                        try {
                            tracelevel = Integer.parseInt(pValue);
                        } catch (NumberFormatException ne) {
                            // An unparseable trace level leaves the previous value, 0 by default.
                            ;
                        }
                    } else if (pName.equalsIgnoreCase("authIP")) {
                        // Boolean.valueOf yields true only for "true" in any case; every other
                        // value, or null, gives false.
                        authIP = Boolean.valueOf(pValue).booleanValue();
                    } else if (pName.equalsIgnoreCase("allow")) {
                        allowStr = pValue;
                    } else if (pName.equalsIgnoreCase("deny")) {
                        disallowStr = pValue;
                    } else if (pName.equalsIgnoreCase("disallow")) {
                        disallowStr = pValue;
                    } else if (pName.equalsIgnoreCase("checkIntraNet")) {
                        chkIntraNet = Boolean.valueOf(pValue).booleanValue();
                    } else if (pName.equalsIgnoreCase("IntraNet")) {
                        intraNetStr = pValue;
                    } else if (pName.equalsIgnoreCase("defAppl")) {
                        defAppl = pValue;
                    } else if (pName.equalsIgnoreCase("contentType")) {
                        contentType = pValue;
                    } else if (pName.equalsIgnoreCase("traceLog")) {
                        traceLog = pValue;
                    } else if (pName.equalsIgnoreCase("HTTPAuthSupported")) {
                        HTTPAuthSupported = Boolean.valueOf(pValue)
                                .booleanValue();
                    } else if (pName.equalsIgnoreCase("getPasswdFromHeader")) {
                        getPasswdFromHeader = Boolean.valueOf(pValue)
                                .booleanValue();
                    } else if (pName.equalsIgnoreCase(USE_SECURED_HTTP)) {
                        isSecured = Boolean.valueOf(pValue).booleanValue();
                    } else if (pName.equalsIgnoreCase("useCookie")) {
                        // Applied at once to the static utility, so it affects every servlet that
                        // uses JalvofenSessionUtils.
                        JalvofenSessionUtils.setCookieSupportOn(Boolean.valueOf(
                                pValue).booleanValue());
                    } else if (pName
                            .equalsIgnoreCase(LOGIN_REQUEST_PROCESSOR_CLASS_PARAM)) {
                        loginRequestProcessorClass = pValue;
                    } else if (pName
                            .equalsIgnoreCase(REQUEST_PROCESSOR_CLASS_PARAM)) {
                        requestProcessorClass = pValue;
                    } else if (pName.equalsIgnoreCase(INVALID_SESSION_PAGE)) {
                        invalidSessionPage = pValue;
                    } else if (pName.equalsIgnoreCase(LOGIN_PAGE_PARAM)) {
                        loginPage = pValue;
                    } else if (pName.equalsIgnoreCase("compressData")) {
                        compress = Boolean.valueOf(pValue).booleanValue();
                        if (ISLog.isLogEnabled(2)) {
                            ISLog.log(2, "compressData: " + compress);
                        }
                    } else if (pName.equalsIgnoreCase("compressThreshold")) {
                        compressThreshold = Integer.parseInt(pValue);
                        if (ISLog.isLogEnabled(2)) {
                            ISLog.log(2, "compressThreshold: "
                                    + compressThreshold);
                        }
                    }
                }
            }

            // LB mode skips the content type, host resolution, the proxy and the initialized flag
            // entirely, leaving smgr unset; service therefore sends every request to LBService.
            if (LB) {
                initLB(configFile);
                return;
            }

            // don't overwrite a content type that was already set
            if (contentType == null) {
                // getContentType is an instance method, so a subclass can override the default
                // "text/html".
                contentType = getContentType();
            }

            // don't overwrite a defAppl that was already set
            if (defAppl == null) {
                // getDefAppl can be overridden in the same way; the base class returns "Login".
                defAppl = getDefAppl();
            }

            try {
                if (host == null) {
                    hostAddr = InetAddress.getLocalHost();
                } else {
                    // All addresses of the host are kept for smgr.setup, and the first one also
                    // becomes hostAddr.
                    InetAddress[] addr = InetAddress.getAllByName(host);

                    if (addr != null) {
                        hostIps = new String[addr.length];
                        hostAddr = addr[0];

                        // The loop stops at the first null entry, leaving the later array slots
                        // null.
                        for (int i = 0; i < addr.length && addr[i] != null; i++)
                            hostIps[i] = addr[i].getHostAddress();
                    }
                }
                if (hostAddr != null) {
                    hostIP = hostAddr.getHostAddress();
                }
            } catch (UnknownHostException e) {
                // On failure hostAddr and hostIP stay null, and init still goes on to create the
                // proxy.
                ISLog.log(0, " ISgenericServlet caught UnknownHostException");
            }

            if (host == null) {
                host = infohost;
            }

            if (traceLog != null) {
                try {
                    // The second argument turns on autoflush, so each trace line reaches the file
                    // at once.
                    tracelog = new PrintWriter(new FileOutputStream(new File(
                            traceLog)), true);
                    ISLog.setTracelog(tracelog);
                } catch (FileNotFoundException e) {
                    ISLog.log(0, "ISgenericServlet unable to open tracefile: " + traceLog);
                } catch (IOException e) {
                }
            }

            // Set after the trace file is opened, so both the log target and the level are in
            // place before the router line below is logged.
            ISLog.setTraceLevel(tracelevel);

            ISLog.log(0, " ISgenericServlet init router " + host + " : "
                    + port);

            // Connects to the router at host and port and to the info server at infohost and
            // infoport, with null as the last argument.
            smgr = ISSessionProxy.createSessionMgrProxy(port, host, infohost,
                    infoport, null);

            // Built from the runtime class, so a subclass registers its own name, for example
            // "/servlet/ISgenericServlet" for this class itself.
            String myName = "/servlet/" + this.getClass().getName();

            // Passes the access settings collected above: IP authentication, this host's
            // addresses, the intranet check, HTTPS, and the allow, deny and intranet lists.
            smgr.setup(tracelevel, authIP, hostIP, hostIps, chkIntraNet,
                    isSecured, allowStr, disallowStr, intraNetStr, myName);

            // Throwing leaves initialized false, so a later init call runs the whole setup again.
            if (!smgr.initialized) {
                ISLog
                        .log(0,
                                "ISSessionProxy initialization failed, Session server may be down");
                throw new ServletException(
                        "ISSessionProxy initialization failed, Session server may be down");
            }

            (new Thread(smgr)).start();
            try {
                Thread.sleep(100);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            
            // The processor class names may be null when their init parameters are absent.
            RequestProcessorFactory.create(this, loginRequestProcessorClass,
                    requestProcessorClass);

            initialized = true;
            ISLog.log(0, "ISgenericServlet " + version + " initialized \n");

        }
    }

    // init LB manager
    public synchronized void initLB(String conf) {
        new ClntInfoCfg(conf);

        for (int i = 0; i < ClntInfoCfg.NUMBER_NODE_IN_GROUP; i++) {
            setSessHost(ClntInfoCfg.sLBInfo[i],
                    ClntInfoCfg.slave_number_list[i]);
        }

        // traceLog may come from the init parameter or from a "traceFile" key in any node line,
        // with the last one parsed winning.
        if (traceLog != null) {
            try {
                tracelog = new PrintWriter(new FileOutputStream(new File(
                        traceLog)), true);
                ISLBMgr.setTracelog(tracelog);
            } catch (Exception e) {
                ISLog.log(0, "LB: unable to open tracefile: " + traceLog);
            }
        }

        ISLBMgr.setTraceLevel(tracelevel);
        ISLog.setTraceLevel(tracelevel);

        // The check uses the ISLog level, while the lines themselves go to ISLBMgr at level 0.
        if (ISLog.isLogEnabled(2)) {
            ISLBMgr.log(0, "sleeptime = " + sleeptime + "  maxlSess = "
                    + maxSessHost + "  waittime = " + waittime
                    + "  totalSess = " + totalSess + "  tracelevel = "
                    + tracelevel);

            for (int i = 0; i < totalSess; i++)
                ISLBMgr.log(0, "i=" + i + " Port=" + sessPort[i] + "  Host >"
                        + sessHost[i] + "<  URL >" + sessURL[i] + "<  Servlet >"
                        + sessServlet[i] + "<");
        }

        // The manager receives the filled arrays and totalSess and runs on its own thread;
        // LBService waits for its first round of pings.
        LBmgr = new ISLBMgr(maxSessHost, sleeptime, waittime, totalSess,
                sessHost, sessPort, sessServlet, host);
        (new Thread(LBmgr)).start();

    }

    // init host info for LB
    public void setSessHost(String infoline, int inst) {
        // A null line is logged, while an empty line is skipped without a message.
        if (infoline == null) {
            ISLBMgr.log(0, "LB: Invalid servlet info");
            return;
        }

        if (infoline.length() < 1) {
            return;
        }

        StringTokenizer st = new StringTokenizer(infoline, ";");
        String host = "localhost";
        String protocol = "http";
        String servlet = "servlet/InfoServlet";
        String page = "selrivik/index.html";
        int webport = 80;
        int srvport = DEFAULTROUTERPORT;
        int i;
        boolean error = false;
        // One flag per instance on the node; with inst 0 the line adds no slots.
        boolean[] cluster = new boolean[inst];

        for (i = 0; i < inst; i++)
            cluster[i] = false;

        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            int ind;

            // A token with no '=' or one starting with '=' drops the whole line. Field settings
            // from earlier tokens, such as poll, wait, tracelevel or traceFile, stay applied.
            if ((ind = token.indexOf('=')) <= 0) {
                ISLBMgr.log(0, "LB: Invalid servlet parameter line");
                error = true;
                break; // Invalid parameter line
            }

            String name = token.substring(0, ind).trim();
            String value = token.substring(ind + 1).trim();

            // Keys are matched with exact case, unlike the init parameters.
            if (name.equals("httpsrv")) {
                host = value;
            } else if (name.equals("httpport")) {
                try {
                    // The loop variable i doubles as scratch here; an unparseable number keeps the
                    // default.
                    i = Integer.parseInt(value);
                    webport = i;
                } catch (Exception e) {
                    ;
                }
            } else if (name.equals("srvport")) {    
                try {
                    i = Integer.parseInt(value);
                    srvport = i;
                } catch (Exception e) {
                    ;
                }
            } else if (name.equals("url")) {
                // Lowercased because the default-port test below compares against "http" and
                // "https".
                protocol = value.toLowerCase();
            } else if (name.equals("cluster")) {
                setCluster(cluster, value);
            } else if (name.equals("servlet")) {
                servlet = value;
            } else if (name.equals("page")) {
                page = value;
            } else if (name.equals("doc")) {
                // A doc value starting with y or Y makes the line add no slots.
                if (value.startsWith("y") || value.startsWith("Y")) {
                    error = true;
                    break;
                }
            } else if (name.equals("poll")) {
                try {
                    i = Integer.parseInt(value);
                    sleeptime = i;
                } catch (Exception e) {
                    ;
                }
            } else if (name.equals("wait")) {
                try {
                    i = Integer.parseInt(value);
                    waittime = i;
                } catch (Exception e) {
                    ;
                }
            } else if (name.equals("tracelevel")) {
                try {
                    i = Integer.parseInt(value);
                    tracelevel = i;
                } catch (Exception e) {
                    ;
                }
            } else if (name.equals("tracelevel")) {
                try {
                    i = Integer.parseInt(value);
                    maxSessHost = i;
                } catch (Exception e) {
                    ;
                }
            } else if (name.equals("traceFile")) {
                traceLog = value;
            }
        }

        // invalid parameter line or doc flag set
        if (error)
            return;

        // Arrays are allocated only once, from maxSessHost as it stands when the first valid line
        // is reached.
        if (totalSess == 0) {
            sessPort = new int[maxSessHost];
            sessHost = new String[maxSessHost];
            sessURL = new String[maxSessHost];
            sessServlet = new String[maxSessHost];
        }

        int ind = totalSess;

        for (i = 0; i < inst; i++) {
            if (cluster[i]) {
                // Once full, every further selected instance is logged and dropped, not just the
                // first one.
                if (ind >= maxSessHost)
                    ISLBMgr.log(1, "LB: Too many server, max is " + maxSessHost);
                else {
                    String dport;

                    // The default port is left out of the URL: 80 for http and 443 for https.
                    if ((protocol.equals("http") && webport == 80)
                            || (protocol.equals("https") && webport == 443))
                        dport = "";
                    else
                        dport = ":" + webport;

                    sessHost[ind] = host;
                    // Instances are spaced two ports apart: instance i gets srvport + 2i, so with
                    // srvport 7000 the third instance gets 7004.
                    sessPort[ind] = srvport + (i << 1);
                    sessURL[ind] = protocol + "://" + host + dport + "/" + page
                            + "?servlet=/" + servlet;
                    sessServlet[ind] = protocol + "://" + host + dport + "/"
                            + servlet;
                    ind++;
                }
            }
        }

        // Slots are appended after those from earlier lines, so node indexes follow line order,
        // then instance order.
        totalSess = ind;
        return;
    }

    // parse cluster string
    public void setCluster(boolean cluster[], String value) {
        int max = cluster.length;

        while (value != null && value.length() > 0) {
            int ind;
            String token;

            // The comma must come after at least one character; a leading comma makes the whole
            // remainder one token that fails to parse, so nothing more is marked.
            if ((ind = value.indexOf(',')) > 0) {
                token = value.substring(0, ind).trim();

                value = value.substring(ind + 1).trim();
            } else {
                token = value;
                value = null;
            }

            // A leading '-' is not taken as a range, so "-3" parses as -3 and fails the positive
            // check.
            if ((ind = token.indexOf('-')) > 0) {
                int first, last;

                try {
                    first = Integer.parseInt(token.substring(0, ind));
                    last = Integer.parseInt(token.substring(ind + 1));

                    // A range that reaches past the instance count, such as "2-9" with 4
                    // instances, is rejected as a whole rather than clipped.
                    if (first > 0 && last <= max && first <= last) {
                        for (ind = first; ind <= last; ind++)
                            cluster[ind - 1] = true;

                    }
                } catch (Exception e) {
                    ;
                }
            } else {
                int first;

                try {
                    first = Integer.parseInt(token);

                    if (first > 0 && first <= max)
                        cluster[first - 1] = true;
                } catch (Exception e) {
                    ;
                }
            }
        }
    }

    // LB service
    public void LBService(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        String qryStr = getQS(req);
        if (qryStr == null) // a POST without parameters, or another method
            qryStr = "";
        boolean intranet = true;

        if (!LBmgr.isFirstRoundPingDone()) {
            ISLBMgr.log(2,
                    "ISLB waiting for LBMgr to finish first round of pings");
            // Requests that arrive before the first round completes block here instead of getting
            // a node index that is not yet valid.
            LBmgr.waitForFirstRoundPing();
        }

        // choose next node to get request, return index
        int index = LBmgr.getNextNode();

        if (index < 0) {
            ISLBMgr.log(0, "ISLB no member node available");

            res.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Service not available");
            return;
        }

        String redirStr;

        // Exact match, so a login request carrying any extra parameter takes the servlet branch.
        if (qryStr.equals("APPL=PortalLogin")) {
            redirStr = sessURL[index];
        } else {
            // REDIRECT=true marks the forwarded request. A node running this servlet in non-LB
            // mode decodes pwd when "REDIRECT=" is present, matching the encoding that getQS
            // applies in LB mode.
            redirStr = sessServlet[index] + "?" + qryStr
                    + "&cartridge=jalvofen.portal.Portal&REDIRECT=true";
        }

        if (ISLog.isLogEnabled(2)) {
            ISLBMgr.log(2, "ISLB w/ query >" + qryStr + "<");
            ISLBMgr.log(2, "ISLB redirStr >" + redirStr + "<");
        }

        // redirect
        res.sendRedirect(redirStr);
        return;

    }

    /**
     * Looks up an existing session by id for a request that has no session in its HttpSession.
     * Returns null when none is found; for a timed-out session with a pending message, it writes
     * that message as the response. A found session must match the request's origin, or 403 is
     * sent and null returned. On success the session is stored in the HttpSession.
     */
    static ISSession getSession(HttpServletRequest req,
            HttpServletResponse res, HttpSession servletSession,
            String ISSessionID)

    throws ServletException, IOException {
        ISSession se = null;
        ISSessionMsg m = null;
        String clientHostAddr = req.getRemoteAddr();
        // The port the request reached on this server, compared against the port stored in the
        // session.
        int clientPort = req.getServerPort();

        if (ISLog.isLogEnabled(3))
            ISLog.log(3, "ISSessionProxy retrieving Session for "
                    + ISSessionID);

        // try get a session with the session id passed in.

        se = smgr.getSession(ISSessionID);

        if (se == null) {// no session, check if that was due to

            // timeout
            se = smgr.getTimeoutSession(ISSessionID);

            if (se != null) {
                if (ISLog.isLogEnabled(2))
                    ISLog.log(2, "ISSessionProxy Session:" + ISSessionID
                            + " timed out");

                m = (ISSessionMsg) (se.getEvent());

                // check to see if the session server sent a timeout message or
                // an empty message
                if (m != null && m.getMessageLength() != 0) {
                    smgr.removeTimeoutSession(ISSessionID);

                    res.setContentType(contentType);
                    ServletOutputStream out = res.getOutputStream();
                    // send the message to the browser & close out request
                    out.write(m.getMessageBody(), 0, m.getMessageLength());
                    // Closing the stream commits the response, which is why handleRequest then
                    // skips its redirect.
                    out.close();

                    m = null;

                }

            } else if (ISLog.isLogEnabled(2)) {
                ISLog.log(2, "ISSessionProxy Session:" + ISSessionID
                        + " not found");
            }
            return null;
        }// end of no session

        // Otherwise check the originating IP address of the session
        else
        // session != null
        {
            // Check IP address in remote server
            if (!smgr.compareIP(req.getRemoteAddr())
                    && // remote host is not in jalvofen server IP list
                    (!clientHostAddr.equals(se.getClientHostAddr()) && // client
                                                                        // and
                                                                        // session
                                                                        // IP
                                                                        // addr
                                                                        // not
                                                                        // match
                            !se.getClientHostAddr().equals(LOCALHOST) || // not
                                                                            // localhost
                    clientPort != se.getClientPort())) {// also check port#
                String clientHost = req.getRemoteHost();

                // Rejected when the host name differs and the session host is not LOCALHOST, or
                // when the port differs; a port mismatch alone is always rejected.
                if (!clientHost.equalsIgnoreCase(se.getClientHost())
                        && !se.getClientHost().equalsIgnoreCase(LOCALHOST)
                        || clientPort != se.getClientPort()) {

                    ISLog.log(
                            0,
                            "ISgenericServlet invalid session from : "
                                    + clientHost + " : " + clientPort);
                    ISLog.log(0, "   expected  : " + se.getClientHost() + " : "
                            + se.getClientPort());

                    res.sendError(HttpServletResponse.SC_FORBIDDEN, ISSessionID
                            + " invalid session ");
                    return null;
                }// end of diff host

            }// end of diff host address

        }// end of sess != null

        if (se != null) // put jalvofen session in HttpSession for later request
            // to get se without trying to retrieve it.
            servletSession.putValue("VIADSESSION", se);

        return se;
    }

    /**
     * Builds "name=value&" for each parameter except LOGIN and ISSessionID, keeping a trailing
     * '&'. Parameters a=1, LOGIN=x and b=2 give "a=1&b=2&", in the order the enumeration yields.
     * Only the first value of each name is used, and values are not escaped.
     */
    String getParameters(HttpServletRequest req, boolean redirect) {
        StringBuffer sb = new StringBuffer(); // Contains query string
        String parmName = null;
        String parmValue = null;
        int i = 0;

        Enumeration pe = req.getParameterNames();

        while (pe.hasMoreElements()) {
            // Encode password before sending over call to server
            parmName = (String) pe.nextElement();
            parmValue = req.getParameter(parmName);

            if (parmName.equalsIgnoreCase("LOGIN")
                    || parmName.equalsIgnoreCase("ISSessionID")) {
                // skip login flag and session id
            } else {
                // Encode the password (or pwd) but only if the query string
                // gets sent over the network through the Router
                if (LB) {
                    // In LB mode, password and pwd are encoded in any case of the name; in non-LB
                    // mode with redirect set, only the exact lowercase names are decoded.
                    if (parmName.equalsIgnoreCase("password")) {
                        parmValue = RLLoginInfo.encode(parmValue);
                    } else if (parmName.equalsIgnoreCase("pwd")) {
                        parmValue = RLLoginInfo.encode(parmValue);
                    }
                } else {
                    if (redirect) {
                        if (parmName.equals("password")
                                || parmName.equals("pwd")) {
                            parmValue = RLLoginInfo.decode(parmValue);
                        }
                    }
                }
                sb = sb.append(parmName).append("=").append(parmValue)
                        .append("&");

                // Password values are masked as "****" in the trace, whether encoded or not.
                if (ISLog.isLogEnabled(3))
                    ISLog.log(3, "ISgenericServlet parameter " + i + " : "
                            + parmName + " = "
                            + (parmName.equalsIgnoreCase("password")
                                    || parmName.equalsIgnoreCase("pwd") ? "****" : parmValue));
            }
            // Counts skipped parameters too, so logged indexes can have gaps.
            i++;
        } // end while

        return sb.toString();
    }

    /**
     * Default application name used by init when no defAppl parameter is given; subclasses may
     * override it.
     */
    public String getDefAppl() {
        return "Login";
    }

    public String getServletInfo() {
        return "ISgenericServlet servlet -- Jalvofen generic Servlet";
    }

    String getContentType() {
        return "text/html";
    }

    // escape space, '?', '/', '&', '+' and '%' in a query string
    public String toQS(String msg) {
        String res = "";

        if (msg == null || msg.length() < 1)
            return msg;

        char[] cstr = msg.toCharArray();

        for (int i = 0; i < cstr.length; i++) {
            switch (cstr[i]) {
            case ' ':
                res += "%20";
                break;

            case '?':
                res += "%3f";
                break;

            case '/':
                res += "%2f";
                break;

            case '&':
                res += "%26";
                break;

            case '+':
                res += "%2b";
                break;

            case '%':
                res += "%25";
                break;
            default: {
                res += cstr[i];
                break;
            }
            }
        }

        return res;
    }

    // decode % in query string
    public String parseQS(String str) {
        if (str == null || str.length() < 1)
            return str;

        char[] chars = str.toCharArray();
        char[] decoded = new char[chars.length];

        int outIndex = 0;

        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '%') {
                byte octet = (byte) (Character.digit(chars[i + 1], 16) * 16 + Character
                        .digit(chars[i + 2], 16));

                i = i + 2;

                decoded[outIndex++] = (char) octet;
                continue;
            }
            decoded[outIndex++] = chars[i];
        }

        return new String(decoded, 0, outIndex);
    }

    /**
     * Rebuilds the request's query string for routing. GET keeps the raw query string but encodes
     * or decodes the pwd value; POST rebuilds it from parameters, escaping values. With HTTP
     * authentication, usr and the dummy pwd may be added. Other methods give null.
     */
    public String getQS(HttpServletRequest req) {
        String method = req.getMethod();
        String tail = null;
        boolean processUsrPwd = false;
        String userNameInHeader = null;
        String passwdInHeader = DUMMY_PASSWD;

        // HTTP authentication: take the user from the request header
        if (HTTPAuthSupported) {
            // The header user is used only when HTTPAuthSupported is on, APPL is exactly
            // "Reporter" and the container reports an auth type.
            final String paramAPPLValue = req.getParameter("APPL");
            if (paramAPPLValue != null) {
                if (paramAPPLValue.equals("Reporter")) {
                    final String authType = req.getAuthType();

                    if (authType != null && authType.length() != 0) {
                        processUsrPwd = true;
                        userNameInHeader = req.getRemoteUser();
                    }

                    if (ISLog.isLogEnabled(2)) {
                        final StringBuffer msgBuf = new StringBuffer(30);
                        msgBuf.append("AuthType=[").append(authType).append(
                                "] userNameInHeader=[").append(
                                userNameInHeader).append(']');
                        ISLog.log(2, msgBuf.toString());
                    }
                }
            }
        }
        // check if method is post or get and post data or query string
        if (method.equals("GET")) {
            String qs = req.getQueryString() == null ? "" : req.getQueryString();
            int pwdIndex;
            // Only the first "pwd=" occurrence is handled; its value runs up to the next '&', or
            // to the end of the string.
            if ((pwdIndex = qs.indexOf(PASSWD_VARIABLE_NAME_AND_SEPARATOR)) >= 0) {
                int ampIndex;
                String rpw;
                if ((ampIndex = qs.indexOf('&', pwdIndex
                        + PASSWD_VARIABLE_NAME_AND_SEPARATOR.length())) >= 0) {
                    rpw = qs.substring(pwdIndex
                            + PASSWD_VARIABLE_NAME_AND_SEPARATOR.length(),
                            ampIndex);
                    tail = qs.substring(ampIndex);
                } else {
                    rpw = qs.substring(pwdIndex
                            + PASSWD_VARIABLE_NAME_AND_SEPARATOR.length());
                }

                // In LB mode the value is encoded before the redirect, while a receiving node
                // decodes it when the query string contains "REDIRECT=".
                if (LB) {
                    rpw = RLLoginInfo.encode(rpw);
                } else {
                    int redirIndex;
                    if ((redirIndex = qs.indexOf("REDIRECT=")) >= 0) { // decrypt
                                                                        // if
                                                                        // redirect
                        rpw = RLLoginInfo.decode(rpw);
                    }
                }
                // The string is rebuilt as the prefix through "pwd=", then the new value, then the
                // saved tail, which starts with '&'.
                qs = qs.substring(0, pwdIndex
                        + PASSWD_VARIABLE_NAME_AND_SEPARATOR.length())
                        + rpw;
                if (ampIndex >= 0) {
                    qs = qs + tail;
                }
            }

            /*
             * With HTTP authentication, add usr and pwd to
             * query string
             */
            if (processUsrPwd) {
                // Add user id and passwd only if request parms does not
                // already include these already.
                if (qs.indexOf(USERID_VARIABLE_NAME_AND_SEPARATOR) < 0
                        && qs.indexOf(PASSWD_VARIABLE_NAME_AND_SEPARATOR) < 0) {
                    final StringBuffer newQSBuf = new StringBuffer(qs);
                    newQSBuf.append('&').append(
                            USERID_VARIABLE_NAME_AND_SEPARATOR).append(
                            userNameInHeader).append('&').append(
                            PASSWD_VARIABLE_NAME_AND_SEPARATOR).append(
                            passwdInHeader);
                    return newQSBuf.toString();
                }
            }
            return qs;
        }
        // Must be a POST Request
        else if (method.equals("POST")) {
            Enumeration parameterNames = req.getParameterNames();
            String qs = null;
            String name;
            String[] values;
            String value;
            while (parameterNames.hasMoreElements()) {
                // Encode password before sending over call to server
                name = (String) parameterNames.nextElement();
                // All values are taken, unlike getParameters, and joined with ',' after each is
                // escaped with Portal.escape; names are not escaped.
                values = req.getParameterValues(name);

                // Filter out http sess stuff.
                if (name.equalsIgnoreCase("LOGIN")
                        || name
                                .equalsIgnoreCase("ISSessionID")) {
                    continue;
                }

                /*
                 * If usr/pwd are in the request then use those instead of the
                 * HTTP header
                 */
                if (processUsrPwd) {
                    // A usr or pwd parameter in the request cancels adding the header user.
                    if (name.equalsIgnoreCase(USERID_VARIABLE_NAME)
                            || name.equalsIgnoreCase(PASSWD_VARIABLE_NAME)) {
                        processUsrPwd = false;
                    }
                }
                // Only the first pwd value is encoded, and that happens before escaping.
                if (LB && name.equalsIgnoreCase(PASSWD_VARIABLE_NAME)) {
                    values[0] = RLLoginInfo.encode(values[0]);
                }

                if (values != null) {
                    value = QUERY_STRING_NAME_VALUE_SEPARATOR;
                    for (int valueIndex = 0; valueIndex < values.length; valueIndex++) {
                        if (valueIndex == 0) {
                            value += Portal.escape(values[valueIndex]);
                        } else {
                            value += "," + Portal.escape(values[valueIndex]);
                        }
                    }
                    name += value;
                }

                // Parameters are joined with '&' with no trailing separator; a POST without
                // parameters leaves qs null.
                if (qs == null) {
                    qs = name;
                } else
                    qs += "&" + name;

            }

            if (processUsrPwd) {
                /*
                 * usr/pwd not found in the request, add the header user and
                 * the dummy password
                 */
                final StringBuffer newQSBuf = new StringBuffer(qs);
                newQSBuf.append('&').append(USERID_VARIABLE_NAME_AND_SEPARATOR)
                        .append(userNameInHeader).append('&').append(
                                PASSWD_VARIABLE_NAME_AND_SEPARATOR).append(
                                passwdInHeader);
                return newQSBuf.toString();
            }
            return qs;
        } else {
            ISLog.log(0, "ISgenericServlet: method is POST");
            return null;
        }

    }

    /**
     * Closes the trace log and, outside LB mode, shuts down the shared proxy. Because smgr is
     * static, clearing it affects every instance of the class.
     */
    public void destroy() {
        super.destroy();
        if (tracelog != null)
            tracelog.close();
        if (!LB) {
            if (smgr != null) {
                smgr.shutDown();
                smgr = null;
            }
        }
    }
}
