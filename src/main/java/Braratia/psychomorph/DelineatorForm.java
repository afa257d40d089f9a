package Braratia.psychomorph;

import Braratia.Transformer;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

/**
 * The delineation window: it holds the panel whose template is placed on a face, and whose
 * normalisation points are those PsychoMorphForm's averages use.
 */
public class DelineatorForm extends JFrame
{
	ImageZoomPanel izp = new ImageZoomPanel();

	public DelineatorForm()
	{
		setTitle( "Delineator" );
		getContentPane().add( izp );
		setSize( 400, 400 );
	}

	public ImageZoomPanel getIZP()
	{
		return izp;
	}

	/** img itself if it is a BufferedImage, else its pixels in a new RGB BufferedImage. */
	public static BufferedImage checkBufferedImage( Image img )
	{
		if( img instanceof BufferedImage )
			return (BufferedImage) img;
		return Transformer.ImageToBufferedImage( img, null );
	}
}
