package jalvofen.api;

// A file (FILE); TYPE url / jurl / durl make it a link to PATH. Its owner is its RPUSER_ parent.
public class File extends JalvofenObject implements FileIfc
{
	public static String getObjectTypeName()
	{
		return "FILE";
	}

	String getVarObjectTypeName()
	{
		return getObjectTypeName();
	}
}
