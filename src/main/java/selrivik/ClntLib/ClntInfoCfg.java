/*
 * Reads the node-group file into two parallel lists, then publishes them through the static
 * fields, so each new instance replaces the group for every reader. A read failure is only printed
 * and keeps the nodes read before it. A first token that is not an integer throws
 * NumberFormatException out of the constructor.
 */
package selrivik.ClntLib;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The load-balancer node group, read from its configuration file: one line a
 * node, "<instance count> <node line>", where the node line is
 * "httpsrv=...;httpport=...;srvport=...;cluster=...;servlet=...;page=...".
 * Lines starting with '#' are comments.
 */
public class ClntInfoCfg
{
    /**
     * Always equals the length of both arrays, and index i of each describes the same node.
     */
    public static int NUMBER_NODE_IN_GROUP = 0;
    public static String[] sLBInfo = new String[0];
    public static int[] slave_number_list = new int[0];

    public ClntInfoCfg(String configFile)
    {
        Vector lines = new Vector();
        Vector counts = new Vector();
        try (BufferedReader in = new BufferedReader(new FileReader(configFile)))
        {
            String line;
            while ((line = in.readLine()) != null)
            {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#"))
                    continue;
                StringTokenizer st = new StringTokenizer(line);
                Integer count = Integer.valueOf(st.nextToken());
                counts.addElement(count);
                // nextToken("") returns the rest of the line, leading blank included, hence the
                // trim. For example, "2 httpsrv=a;httpport=80" gives count 2, while "3" alone
                // gives "".
                lines.addElement(st.hasMoreTokens() ? st.nextToken("").trim() : "");
            }
        }
        catch (IOException e)
        {
            System.out.println("ClntInfoCfg: " + e);
        }
        NUMBER_NODE_IN_GROUP = lines.size();
        sLBInfo = new String[lines.size()];
        slave_number_list = new int[lines.size()];
        for (int i = 0; i < lines.size(); i++)
        {
            sLBInfo[i] = (String) lines.elementAt(i);
            slave_number_list[i] = ((Integer) counts.elementAt(i)).intValue();
        }
    }
}
