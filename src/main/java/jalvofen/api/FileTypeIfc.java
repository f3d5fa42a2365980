package jalvofen.api;

// A file type: its mime type, its Java class and the application that opens it.
public interface FileTypeIfc extends JalvofenObjectIfc
{
	String getMimeType();

	String getFileClass();

	ApplicationIfc getApplication();
}
