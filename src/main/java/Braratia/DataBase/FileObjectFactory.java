/*
 * Chooses a FileHandler from the registered factory entries by the file's extension and returns
 * whatever that handler reads.
 */
package Braratia.DataBase;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public class FileObjectFactory extends ObjectFactory {

	public static Object instantiate(File file) throws InstantiationException, IllegalAccessException, IOException
	{
		if(file == null)
		{
			return null;
		}

		if(!file.exists())
		{
			// A null file gives null, but a missing file is an unchecked error.
			throw new RuntimeException("File not found : " + file.getAbsolutePath());
		}

		String fullFileName = file.getAbsolutePath();

		// The file extension selects the handler
		int index = fullFileName.lastIndexOf('.');
		if(index == -1)
		{
			throw new NoHandlerFoundException(fullFileName);
		}
		// The extension keeps its dot and its case, so "/data/a.JPG" gives ".JPG".
		String ext = fullFileName.substring(index);

		Vector<FactoryMeme> handlers = findHandlers(ext, true);

		if(handlers.isEmpty())
		{
			// Partial matches are tried only when there are no full matches.
			handlers = findHandlers(ext, false);
		}

		// The first entry whose class is a FileHandler wins, and the rest are skipped; null comes
		// back if there is none.
		for(FactoryMeme m : handlers)
		{
			Object obj = m.getObjectClass().newInstance();
			if(obj instanceof FileHandler)
			{
				FileHandler fileHandler = (FileHandler) obj;
				return fileHandler.read(file);
			}
		}

		return null;
	}

}
