package Braratia.DataBase;

import Braratia.DataBase.ObjectFactory.DefaultFactoryMeme;
import Braratia.Template;

import java.io.File;
import java.io.IOException;

/**
 * Loads template files as a Template: .tem files, and .pts point lists.
 */
public class TemplateLoader implements FileHandler
{

	@Override
	public Object read(File file) throws IOException
	{
		if (file == null || !file.exists())
		{
			return null;
		}

		String fullFileName = file.getCanonicalPath();
		Template tem = new Template();
		boolean ok;
		if (fullFileName.endsWith(".pts"))
		{
			ok = tem.readPTS(fullFileName);
		}
		else
		{
			ok = tem.read(fullFileName);
		}
		return ok ? tem : null;
	}


	/**
	 * These fields register the extensions when TemplateLoader is initialised, as ImageLoader does.
	 */
	static DefaultFactoryMeme temLoader = new DefaultFactoryMeme(TemplateLoader.class, ".tem");
	static DefaultFactoryMeme ptsLoader = new DefaultFactoryMeme(TemplateLoader.class, ".pts");
}
