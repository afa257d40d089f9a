/*
 * Looks up the handlers registered for the iniFile's block type, trying full matches first and
 * then partial ones. It returns the first IniHandler after calling its read on the file, or null
 * if there is none.
 */
package Braratia.DataBase;

import java.util.Vector;

public class IniObjectFactory extends ObjectFactory {


public static IniHandler instantiate(iniFile file) throws InstantiationException, IllegalAccessException
{

	String type = file.getBlockType();
	Vector<FactoryMeme> handlers = findHandlers(type, true);

	if(handlers.isEmpty())
	{
		handlers = findHandlers(type, false);
	}

	for(FactoryMeme m : handlers)
	{
		Object obj = m.getObjectClass().newInstance();
		if(obj instanceof IniHandler)
		{
			IniHandler ini = (IniHandler) obj;
			ini.read(file);
			return ini;
		}
	}

	return null;
}

}
