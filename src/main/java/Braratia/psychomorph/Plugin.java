package Braratia.psychomorph;

/**
 * A module that PsychoMorphForm loads by class name, such as one that adds its own menus.
 */
public interface Plugin
{
	/** Installs the plug-in into the form. */
	public boolean setup( PsychoMorphForm psychomorph );

	/** Removes what setup installed. */
	public boolean cleanup( PsychoMorphForm psychomorph );
}
