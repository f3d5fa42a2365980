package jalvofen.api;

// A file type (FILETYPE): mime type, Java class, and the application that is its parent.
public class FileType extends JalvofenObject implements FileTypeIfc
{
	public static String getObjectTypeName()
	{
		return "FILETYPE";
	}

	String getVarObjectTypeName()
	{
		return getObjectTypeName();
	}

	public String getMimeType()
	{
		return getProperty( "MIMETYPE" );
	}

	public String getFileClass()
	{
		return getProperty( "FILECLASS" );
	}

	public ApplicationIfc getApplication()
	{
		int TYPE_APP = Comm.getObjTypeID( Application.getObjectTypeName() );
		int iApp = Comm.getParent( otype_id, m_cid, TYPE_APP );
		if ( iApp < 0 )
			return null;
		ApplicationIfc app = ( ApplicationIfc )Comm.getObject( TYPE_APP, iApp );
		app.setUtil( m_util );
		return app;
	}
}
