package jalvofen.api;

// A data object (DATAOBJ). Its owner is its RPUSER_ parent.
public class DataObj extends JalvofenObject implements DataObjIfc
{
	public static String getObjectTypeName()
	{
		return "DATAOBJ";
	}

	String getVarObjectTypeName()
	{
		return getObjectTypeName();
	}
}
