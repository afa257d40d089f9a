package Braratia.DataBase;

import java.io.File;
import java.io.IOException;

/**
 * FileObjectFactory creates implementations with newInstance, so each needs an accessible
 * no-argument constructor.
 */
public interface FileHandler
{
	/**
	 * Tries to read the given file and create an object of the type required.
	 * The file can be read using a number of handlers implemented.
	 * <b>WARNING:<b> This function can be lengthy and as such should be
	 * implemented within its own thread
	 * @param file ... file to read object from
	 * @return Object ... object created from file or null
	 */
	public abstract Object read(File file) throws IOException;
}
