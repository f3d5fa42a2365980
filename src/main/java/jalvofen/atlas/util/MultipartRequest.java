package jalvofen.atlas.util;

import selrivik.AppletUtil.APUTResourceBundle;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * A multipart/form-data request (commons-fileupload): each uploaded file is
 * saved in the save directory under the client's file name (path stripped),
 * the form fields are given by getParameter (first value of a name).
 */
public class MultipartRequest
{
	private Hashtable m_params = new Hashtable();

	// bundle: the caller's message bundle; fileupload's own messages are used here
	public MultipartRequest(HttpServletRequest request, String saveDir, APUTResourceBundle bundle) throws Exception
	{
		String sEnc = request.getCharacterEncoding();
		List items = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request);
		for (Iterator it = items.iterator(); it.hasNext();)
		{
			FileItem item = (FileItem)it.next();
			if (item.isFormField())
			{
				if (!m_params.containsKey(item.getFieldName()))
					m_params.put(item.getFieldName(), sEnc == null ? item.getString() : item.getString(sEnc));
				continue;
			}
			String sName = item.getName() == null ? "" : item.getName().replace('\\', '/');
			sName = sName.substring(sName.lastIndexOf('/') + 1);
			if (sName.length() > 0)
				item.write(new File(saveDir, sName));
			item.delete();
		}
	}

	public String getParameter(String name)
	{
		return (String)m_params.get(name);
	}
}
