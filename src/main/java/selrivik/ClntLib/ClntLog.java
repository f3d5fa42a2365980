package selrivik.ClntLib;

// The client log: messages up to the log level (system property jalvofen.loglevel, default 0) go to System.err.
public class ClntLog
{
	public static final ClntLog LOG = new ClntLog( Integer.getInteger( "jalvofen.loglevel", 0 ).intValue() );

	private int m_iLevel;

	public ClntLog( int iLevel )
	{
		m_iLevel = iLevel;
	}

	public boolean isLogEnabled( int iLevel )
	{
		return iLevel <= m_iLevel;
	}

	public void infoLog( int iLevel, String sSource, String sMsg )
	{
		if ( isLogEnabled( iLevel ) )
			System.err.println( "[" + sSource + "] " + sMsg );
	}
}
