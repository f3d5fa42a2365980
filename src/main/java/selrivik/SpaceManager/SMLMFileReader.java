package selrivik.SpaceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Reads the information server's settings file (server/infosrv.properties) in
 * infohome: the server port, the enabled roles, SQL drivers and OLAP drivers.
 */
public class SMLMFileReader
{
  public static final String FILE_NAME = "server/infosrv.properties";

  private Properties props = new Properties();

  public SMLMFileReader(String infohome)
  {
    try
    {
      InputStream in = new FileInputStream(new File(infohome, FILE_NAME));
      try
      {
        props.load(in);
      }
      finally
      {
        in.close();
      }
    }
    catch (IOException e)
    {
      System.out.println("SMLMFileReader: " + e);
    }
  }

  public int[] getRoles()
  {
    return getInts("roles", 6);
  }

  public int[] getSQLDrivers()
  {
    return getInts("sqldrivers", 6);
  }

  public int[] getOLAPDrivers()
  {
    return getInts("olapdrivers", 4);
  }

  public String getInfoPort()
  {
    return props.getProperty("infoport");
  }

  // n ints from a blank-separated list; missing ones are 0
  private int[] getInts(String key, int n)
  {
    int[] values = new int[n];
    StringTokenizer st = new StringTokenizer(props.getProperty(key, ""));
    for (int i = 0; i < n && st.hasMoreTokens(); i++)
    {
      values[i] = Integer.parseInt(st.nextToken());
    }
    return values;
  }
}
