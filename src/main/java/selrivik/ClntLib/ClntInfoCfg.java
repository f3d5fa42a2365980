package selrivik.ClntLib;

/**
 * PLACEHOLDER so that ISgenericServlet compiles: the node-group reading of the
 * load-balancer config is issue 4's work (it replaces this file). Until then
 * no node is read, so LB mode answers 503.
 */
public class ClntInfoCfg
{
	public static int NUMBER_NODE_IN_GROUP = 0;
	public static String[] sLBInfo = new String[0];
	public static int[] slave_number_list = new int[0];

	public ClntInfoCfg(String configFile)
	{
	}
}
