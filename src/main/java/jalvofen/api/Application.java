package jalvofen.api;

// An application (APPLICATION); column ENABLED = "false" disables it.
public class Application extends JalvofenObject implements ApplicationIfc
{
	public static String getObjectTypeName()
	{
		return "APPLICATION";
	}

	String getVarObjectTypeName()
	{
		return getObjectTypeName();
	}
}
