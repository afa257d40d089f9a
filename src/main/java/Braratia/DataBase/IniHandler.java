/*
 * An object that is loaded from an iniFile and written back to one under a block type.
 */
package Braratia.DataBase;

public interface IniHandler
{
	boolean read(iniFile file);
	boolean write(iniFile file, String blockType);
}
