package Braratia.psychomorph;

/**
 * A module that PsychoMorphForm's batch loop runs over a list of images and templates:
 * initialise once, process each record in turn, then finish.
 */
public interface Batchable
{
	/** Sets up the module, asking for what it needs; false stops the batch. */
	public boolean initialise( PsychoMorphForm psychomorph );

	/** Processes the image and template shown in izp; single is true for a one-image batch. */
	public boolean process( ImageZoomPanel izp, boolean single );

	/** Called once after the last record. */
	public void finish();

	public String getName();

	/** true if each record's template is to be read before process. */
	public boolean getReadTemplate();

	/** true if the template is to be saved after process. */
	public boolean getWriteTemplate();

	/** true if the image is to be saved after process. */
	public boolean getWriteImage();
}
