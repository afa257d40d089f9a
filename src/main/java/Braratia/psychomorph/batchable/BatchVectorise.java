package Braratia.psychomorph.batchable;

import Braratia.CSVFile;
import Braratia.FloatImage;
import Braratia.Template;
import Braratia.psychomorph.Batchable;
import Braratia.psychomorph.ImageZoomPanel;
import Braratia.psychomorph.PsychoMorphForm;

import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
* A batchable module to save an image or its template in vectorised form,
* suitable for putting into a spreadsheet
*/
public class BatchVectorise
	implements Batchable
{
	/// Should we vectorise images?
	boolean vecImages = false;

	/// Should we vectorise templates?
	boolean vecTemplates = false;

	/// Have we enumerated how we should handle images / templates?
	boolean initialised = false;

	/// List of vectors of images / templates
	Vector<double[]> data = new Vector<double[]>();

	/// Record width of image / template
	int recordWidth = 0;

	/// File to write the output
	File outputFile = null;

	/// Default constructor
	public BatchVectorise()
	{
	}

	/**
	 * Constructor
	 * @param vectoriseImages true to vectorise images
	 * @param vectoriseTemplates true to vectorise templates
	 */
	public BatchVectorise( boolean vectoriseImages, boolean vectoriseTemplates )
	{
		vecImages = vectoriseImages;
		vecTemplates = vectoriseTemplates;
		// Choices given here mark the object initialised, so initialise skips the options dialog
		// and only asks for the file.
		initialised = true;
	}

	/**
	 * Process one image
	 * @param izp An ImageZoomPanel for the current imgae and template
	 * @param single true if there is only one image to process
	 * @return true if process was successful
	 */
	public boolean process( ImageZoomPanel izp, boolean single )
	{
		int totalWidth = 0;
		recordWidth = 0;
		if( vecImages )
		{
			// Find out image size
			FloatImage rgb[] = izp.getFloatImage();
			if( rgb == null )
				return false;
			if( rgb.length < 1 )
				return false;
			float data[] = rgb[0].getData();
			// Sized from channel 0 times the channel count, so every channel must hold the same
			// number of values. For example, three 100x100 channels give 30000.
			totalWidth += data.length * rgb.length;
		}
		if( vecTemplates )
		{
			// Find out template size
			Template tem = izp.getTemplate();
			if( tem == null )
				return false;
			// Two values per point; a 10-point template adds 20.
			totalWidth += tem.size() * 2;
		}

		// Accumulate the vector of data
		double[] record = new double[totalWidth];
		int off = 0;
		if( vecImages )
		{
			// Vectorise images
			FloatImage rgb[] = izp.getFloatImage();
			for( int i = 0 ; i < rgb.length ; i++ )
			{
				float d[] = rgb[i].getData();
				for( int j = 0 ; j < d.length ; j++ )
					record[off++] = d[j];
			}
		}
		if( vecTemplates )
		{
			// Vectorise templates
			Template tem = izp.getTemplate();
			for( int i = 0 ; i < tem.size() ; i++ )
			{
				Point2D.Float p = tem.getPoint( i );
				record[off++] = p.x;
				record[off++] = p.y;
			}
		}

		// Store it away
		data.add( record );
		return true;
	}

	/**
	 * Initialise this batchable and query user for file details
	 * @param psychomorph The 'parent' PsychoMorphForm
	 * @return true if the user wants to continue
	 */
	public boolean initialise( PsychoMorphForm psychomorph )
	{
		if( !initialised )
		{
			// Throw up an options dialog to see what we are vectorising
			String[] options = {"Image only", "Template only", "Both", "Cancel"};
			int op = JOptionPane.showOptionDialog( psychomorph, "Do you want to vectorise images or templates.",
				"Vectorisation choice", JOptionPane.DEFAULT_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, options, options[0] );

			// Cancel, or closing the dialog (which returns -1), ends the batch before any file is
			// chosen.
			switch( op )
			{
			case 0:
				vecImages = true;
				vecTemplates = false;
				break;

			case 1:
				vecImages = false;
				vecTemplates = true;
				break;

			case 2:
				vecImages = true;
				vecTemplates = true;
				break;

			default:
				return false;
			}
		}

			// Ask for destination file
		JFileChooser chooser = PsychoMorphForm.setUpFileDialog( psychomorph.getFileChooser(),
						"Comma Separated Value Files", "csv" );
		// The configured chooser is stored back on the form and reused for the save dialog.
		psychomorph.setFileChooser( chooser );
		int ok = psychomorph.getFileChooser().showSaveDialog( psychomorph );
		File sf = psychomorph.getFileChooser().getSelectedFile();
		if( sf == null || ok != JFileChooser.APPROVE_OPTION )
			return false;

		// Success
		outputFile = sf;
		return true;
	}

	/**
	 * Write the vectorised records to a CSV file
	 */
	public void finish()
	{
		// Nothing is written unless initialise chose a file. A write error is shown and printed.
		if( outputFile != null )
		{
			CSVFile result = new CSVFile( data );
			try {
				result.write( outputFile, ",", false, false );
			} catch( IOException ex ) {
				JOptionPane.showMessageDialog( null,
					"Problem writing CSV file " + outputFile.getAbsolutePath() + "\n" + ex );
				ex.printStackTrace();
				return;
			}
		}
	}

	public String getName()
	{
		return "Vectorise image or template";
	}

	public boolean getReadTemplate()
	{
		// Templates are read only when they are being vectorised.
		return vecTemplates;
	}

	public boolean getWriteTemplate()
	{
		return false;
	}

	public boolean getWriteImage()
	{
		return false;
	}
}
