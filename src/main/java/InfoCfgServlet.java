/*
 * Serves a small text command interface over GET for administering an installation whose home
 * directory is set by the infohome init parameter. The query string picks a command that either
 * reports configuration values read from that directory, runs the start or stop script, or runs
 * net start or net stop for a named service. init, or the path constructor, loads roles, SQL
 * drivers, OLAP drivers and the port through SMLMFileReader into static fields. doGet and the
 * static getters then read those fields. Because the fields are static, the most recent load
 * applies to every instance.
 */
import selrivik.ClntLib.ClntInfoCfg;
import selrivik.SpaceManager.SMLMFileReader;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for InfoCenter server configuration via a web browser.
 */

public class InfoCfgServlet extends HttpServlet
{
  /**
   * Set by init with a trailing slash added, or by the path constructor as given. While it is
   * null, doGet answers every request with "Invalid request."
   */
  private static String infohome = null;
  
  private static String infoport = null;

  private static int t = 0;
  
  /**
   * Read once when the class loads; only a name starting with Windows selects the .bat scripts.
   */
  private static String os = System.getProperty("os.name");
  
  private static ClntInfoCfg infocfg = null;
  
  /**
   * The default sizes of 6, 6 and 4 match the fixed indexes doGet prints. init replaces these
   * arrays with the ones SMLMFileReader returns.
   */
  private static int [] iRoles_a = new int[6];
  private static int [] iSQLDrivers_a = new int[6];
  private static int [] iOLAPDrivers_a = new int[4];
  
  public InfoCfgServlet()
  {}
  
  /**
   * Loads the same values as init but from the given path, and adds no trailing slash. A null path
   * leaves the static fields unchanged.
   */
  public InfoCfgServlet(String path)
  {
    if (path != null)
    {
      infohome = new String(path);
      SMLMFileReader smlmobj = new SMLMFileReader(path);
      iRoles_a = smlmobj.getRoles();
      iSQLDrivers_a = smlmobj.getSQLDrivers();
      iOLAPDrivers_a = smlmobj.getOLAPDrivers();
      infoport = smlmobj.getInfoPort();
    }
  }
  
  public void init(ServletConfig cfg) throws ServletException
  {
    super.init(cfg);
    
    Enumeration initargs = cfg.getInitParameterNames();
    if (initargs != null)
    {
      String parm = null;
      String value = null;
      while (initargs.hasMoreElements())
      {
        parm = (String)initargs.nextElement();
        value = cfg.getInitParameter(parm);
        parm = parm.trim();
        if (parm.equalsIgnoreCase("infohome"))
        {
          infohome = new String(value);
          // continue only skips the append when a slash or backslash is already there; either way
          // the loop goes on to the next parameter.
          if (infohome.endsWith("/") || infohome.endsWith("\\"))
          {
            continue;
          }
          else
          {
            infohome = infohome + "/";
          }
          
        }
      }
      
    }
    
    // This runs even when no infohome parameter was given, and then uses whatever infohome the
    // static field already holds.
    SMLMFileReader smlmobj = new SMLMFileReader(infohome);
    iRoles_a = smlmobj.getRoles();
    iSQLDrivers_a = smlmobj.getSQLDrivers();
    iOLAPDrivers_a = smlmobj.getOLAPDrivers();
    infoport = smlmobj.getInfoPort();
  }
  
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
  {
    res.setContentType("text/html");
    
    // Get the writer.  Later, use it to write out returned data.
    
    PrintWriter p = res.getWriter();
    if (infohome== null)
    {
      p.println("Invalid request.");
      p.close();
      return ;
    }
    if (req.getQueryString() == null)
    {
      p.println("Invalid request.");
      p.close();
      return ;
      
    }
    // Most commands must match the whole query string, ignoring case. The two service commands
    // match a case-sensitive prefix instead.
    if (req.getQueryString().equalsIgnoreCase("infoport"))
    {
      p.println(infoport);
    }
    else if (req.getQueryString().equalsIgnoreCase("infohome"))
    {
      p.println(infohome);
    }
    else if (req.getQueryString().equalsIgnoreCase("startserver"))
    {
      p.println(startServer());
    }
    else if (req.getQueryString().equalsIgnoreCase("stopserver"))
    {
      p.println(stopServer());
    }
    else if (req.getQueryString().startsWith("stopservice"))
    {
      String query = req.getQueryString();
      // The service name is everything after the first plus sign, so stopservice+InfoSrv gives
      // InfoSrv. With no plus sign, indexOf returns -1 and the whole query is used.
      p.println(stopService(query.substring(query.indexOf("+") + 1, query.length())));
    }
    else if (req.getQueryString().startsWith("startservice"))
    {
      String query = req.getQueryString();
      p.println(startService(query.substring(query.indexOf("+") + 1, query.length())));
    }
    else if (req.getQueryString().equalsIgnoreCase("getroles"))
    {
      // Prints the six role values in array order, separated by spaces.
      p.println(iRoles_a[0] + " " + iRoles_a[1] + " " + iRoles_a[2] + " " + iRoles_a[3] + " " + iRoles_a[4] + " " + iRoles_a[5]);
    }
    else if (req.getQueryString().equalsIgnoreCase("getSQLDrivers"))
    {
      p.println(iSQLDrivers_a[0] + " " + iSQLDrivers_a[1] + " " + iSQLDrivers_a[2] + " " + iSQLDrivers_a[3] + " " + iSQLDrivers_a[4] + " " + iSQLDrivers_a[5]);
    }
    else if (req.getQueryString().equalsIgnoreCase("getOLAPDrivers"))
    {
      p.println(iOLAPDrivers_a[0] + " " + iOLAPDrivers_a[1] + " " + iOLAPDrivers_a[2] + " " + iOLAPDrivers_a[3]);
    }
    else
    {
      p.println("Invalid request.");
    }
    
    p.close();
  }
  
  private String startServer()
  {
    System.out.println("Starting Jalvofen Information Center...");
    Runtime r = Runtime.getRuntime();
    try
    {
      // The success text is returned once exec has launched the script. The script's exit status
      // is not checked, and only a failure to launch returns the error text.
      if (os.startsWith("Windows"))
      {
        r.exec(infohome + "/server/infosrv.bat");
      }
      else
      {
        r.exec(infohome + "/server/infosrv");
      }
      return "Jalvofen Infomation Center started.";    
    }
    catch (Exception e)
    {
      return "Couldn't start Jalvofen Information Center.";
    }
    
  }
  
  private String stopServer()
  {
    System.out.println("Stopping Jalvofen Information Center...");
    Runtime r = Runtime.getRuntime();
    try
    {
      if (os.startsWith("Windows"))
      {
        r.exec(infohome + "/server/infoshutdown.bat");
      }
      else
      {
        r.exec(infohome + "/server/infoshutdown");
      }
      return "Jalvofen Infomation Center stopped.";
    }
    catch (Exception e)
    {
      return "Couldn't stop Jalvofen Information Center.";
    }
  }
  
  private String stopService(String servicename)
  {
    System.out.println("Stopping Jalvofen Information Center... (service)");
    Runtime r = Runtime.getRuntime();
    try
    {
      // service name is passed as a single argument
      r.exec(new String[] { "net", "stop", servicename });
      return "Jalvofen Infomation Center stopped. (service)";
    }
    catch (Exception e)
    {
      return "Couldn't stop Jalvofen Information Center. (service)";
    }
  }
  
  private String startService(String servicename)
  {
    System.out.println("Starting Jalvofen Information Center... (service)");
    Runtime r = Runtime.getRuntime();
    try
    {
      // service name is passed as a single argument
      r.exec(new String[] { "net", "start", servicename });
      return "Jalvofen Infomation Center started. (service)";
    }
    catch (Exception e)
    {
      return "Couldn't start Jalvofen Information Center. (service)";
    }
  }
  
  /**
   * These getters return the shared static arrays themselves, so a caller's changes are seen by
   * doGet and other callers until the next load.
   */
  public static int[] getOLAPDrivers()
  {
    return iOLAPDrivers_a;
  }
  
  public static int[] getSQLDrivers()
  {
    return iSQLDrivers_a;
  }
  
  public static int[] getRoles()
  {
    return iRoles_a;
  }
}
