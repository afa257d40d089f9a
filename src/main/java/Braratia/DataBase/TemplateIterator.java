/*
 * Maps a stream of template file names, taken relative to a base directory, to Template objects,
 * giving null for files that do not exist.
 */
package Braratia.DataBase;

import Braratia.Template;

import java.io.File;
import java.util.Iterator;

public class TemplateIterator implements Iterator
{

	/**
	 * The constructors are package-private, so only classes in this package can create one.
	 */
	TemplateIterator(Iterator<String> iter)
	{
		templateIterator = iter;
	}

	TemplateIterator(Iterator<String> iter, String dir)
	{
		templateIterator = iter;
		baseDirectory = dir;
	}

	@Override
	public boolean hasNext()
	{
		return templateIterator.hasNext();
	}

	@Override
	public Object next()
	{
		String fileName = templateIterator.next();
		// The base directory is joined by plain concatenation, so it must end with a separator.
		File templateFile = new File(baseDirectory + fileName);
		if (templateFile.exists())
		{
			Template tem = new Template();
			tem.read(baseDirectory + fileName);
			return tem;
		}
		return null;
	}

	@Override
	public void remove()
	{
		// Removal is unsupported, because the underlying name stream is only read.
		throw new UnsupportedOperationException("Not supported yet.");
	}
	Iterator<String> templateIterator = null;
	String baseDirectory = "";
}
