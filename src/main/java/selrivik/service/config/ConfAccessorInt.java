package selrivik.service.config;

// Access to the information server's configuration parameters; each value is a String[].
public interface ConfAccessorInt
{
	Object getParameter( String sName ) throws Exception;

	void destroy();
}
