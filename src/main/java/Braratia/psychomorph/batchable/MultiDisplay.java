package Braratia.psychomorph.batchable;

import Braratia.FloatImage;
import Braratia.GaborPyramid;
import Braratia.Template;
import Braratia.Transformer;
import Braratia.haar.HaarReader;
import Braratia.oesf.OESF;
import Braratia.psychomorph.DelineatorForm;
import Braratia.psychomorph.ImageZoomPanel;
import Braratia.psychomorph.PsychoMorphForm;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Display twelve images, used to display the twelve Gabor responses
 */
public class MultiDisplay extends JFrame
{
	/**
	 * Twelve panels in a 3 by 4 grid, filled row by row: index 0-3 is the top row, 4-7 the middle
	 * and 8-11 the bottom.
	 */
	ImageZoomPanel izp[] = new ImageZoomPanel[12];
	JFileChooser chooser = new JFileChooser();
	HaarReader haar;

	/**
	 * Creates new form MultiDisplay
	 */
	public MultiDisplay()
	{
		// Must run first, because it installs the GridLayout that the panels below are added into.
		initComponents();
		for 	( int i = 0 ; i < 12 ; i++ )
		{
			izp[i] = new ImageZoomPanel();
			getContentPane().add( izp[i] );
		}
	}

	/**
	 * This method is called from within the constructor to
	 * initialize the form.
	 */
@SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jMenuBar1 = new javax.swing.JMenuBar();
        jMenu1 = new javax.swing.JMenu();
        jMenuItem1 = new javax.swing.JMenuItem();
        jMenuItem2 = new javax.swing.JMenuItem();
        jMenuItem3 = new javax.swing.JMenuItem();
        jMenu2 = new javax.swing.JMenu();

        // Closing this window ends the whole JVM.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        getContentPane().setLayout(new java.awt.GridLayout(3, 4));

        jMenu1.setText("File");
        jMenuItem1.setText("Load Image");
        jMenuItem1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem1ActionPerformed(evt);
            }
        });

        jMenu1.add(jMenuItem1);

        jMenuItem2.setText("Load FloatImage");
        jMenuItem2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem2ActionPerformed(evt);
            }
        });

        jMenu1.add(jMenuItem2);

        jMenuItem3.setText("Load Gabor");
        jMenuItem3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem3ActionPerformed(evt);
            }
        });

        jMenu1.add(jMenuItem3);

        jMenuBar1.add(jMenu1);

        jMenu2.setText("Edit");
        jMenuBar1.add(jMenu2);

        setJMenuBar(jMenuBar1);

        pack();
    }// </editor-fold>//GEN-END:initComponents

	private void jMenuItem1ActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jMenuItem1ActionPerformed
	{//GEN-HEADEREND:event_jMenuItem1ActionPerformed
		// Reset the display state of every view
		for( int i = 0 ; i < izp.length ; i++ )
		{
			izp[i].setDisplayState( 0 );
		}

		// ask for an cascade file
		if( haar == null )
		{
			chooser = PsychoMorphForm.setUpFileDialog( chooser, "OpenCV XML file", "xml" );
			int ok = chooser.showOpenDialog( this );
			File f = chooser.getSelectedFile();
			if( f != null && ok == JFileChooser.APPROVE_OPTION )
				haar = new HaarReader( f.getPath(), false );
		}

		// ask for an image to display
		chooser = PsychoMorphForm.setUpFileDialog( chooser, "Image file", "jpg" );
		int ok = chooser.showOpenDialog( this );
		File f = chooser.getSelectedFile();
		if( f != null && ok == JFileChooser.APPROVE_OPTION )
		{
			// ask for a template to display
			chooser = PsychoMorphForm.setUpFileDialog( chooser, "Template file", "tem" );
			ok = chooser.showOpenDialog( this );
			File f2 = chooser.getSelectedFile();
			if( f2 != null && ok == JFileChooser.APPROVE_OPTION )
			{
				int win = 0;
				String winStr = JOptionPane.showInputDialog( "Which view?" );
				// The answer must be an integer from 0 to 11, the index into izp.
				try {
					win = Integer.parseInt( winStr );
				} catch( NumberFormatException ex ) {
					return;
				}
				if( win < 0 || win >= izp.length )
					return;

				try {
				BufferedImage bimg = ImageIO.read( f );
				// Make thumbnail
				int size = 128;
				int w = bimg.getWidth(), h = bimg.getHeight();
				Rectangle rect = null;
				if( haar != null )
				{
					rect = OESF.detectFace( bimg, haar );

					// Enlage rectangle by 20%
					rect = enlarge( 1.2f, rect, w, h );
					// The enlarged rectangle must lie inside the image for getSubimage.
					bimg = bimg.getSubimage( rect.x, rect.y, rect.width, rect.height );
					bimg = Transformer.ImageToBufferedImage( bimg.getScaledInstance( size, size, bimg.SCALE_AREA_AVERAGING ), this );
				} else {
					size = 180;
					bimg = DelineatorForm.checkBufferedImage( bimg.getScaledInstance( size, size * bimg.getHeight() / bimg.getWidth(), bimg.SCALE_SMOOTH ) );
				}
				Template tem = new Template();
				tem.read( f2.getPath() );
				// The template follows the crop and resize: to size / rect size with a cascade, else
				// size / w on both axes (a 360-wide image gives 0.5 on x and y).
				if( haar != null )
					tem.zoom( (float) size / rect.width, (float) size / rect.height, rect.x, rect.y );
				else
					tem.zoom( (float) size / w, (float) size / w, 0, 0 );
				izp[win].setImage( bimg );
				izp[win].setTemplate( tem );
				} catch( IOException ex ) {
					// On a read error the chosen view keeps its previous image and template.
					Logger.getLogger( MultiDisplay.class.getName() ).log( Level.SEVERE, null, ex );
				}
			}
		}

	}//GEN-LAST:event_jMenuItem1ActionPerformed

	/**
	 * Convert a FloatImage to a buffered image and
	 * display it
	 */
	private void jMenuItem2ActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jMenuItem2ActionPerformed
	{//GEN-HEADEREND:event_jMenuItem2ActionPerformed
		// ask for an image to display
		chooser = PsychoMorphForm.setUpFileDialog( chooser, "FloatImage file", "fimg" );
		int ok = chooser.showOpenDialog( this );
		File f = chooser.getSelectedFile();
		if( f != null && ok == JFileChooser.APPROVE_OPTION )
		{
			FloatImage fimg = new FloatImage();
			fimg.read( f.getPath() );

			String scaleStr, shiftStr;
			// ask for scale
			scaleStr = JOptionPane.showInputDialog( this, "Scale factor", "1" );
			// ask for shift
			shiftStr = JOptionPane.showInputDialog( this, "Shift factor", "0" );
			if( scaleStr == null || shiftStr == null )
				return;
			float scale = Float.parseFloat( scaleStr );
			float shift = Float.parseFloat( shiftStr );

			// Apply shift and scale
			fimg = fimg.shift( shift, scale );

			String[] options = { "Yes", "No" };

			// centre the image if asked to
			int cent = JOptionPane.showOptionDialog( this, "Centre?", "Centre?",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, options, 0 );
			// Option 0 is "Yes". Closing the dialog returns -1 and counts as no.
			if( cent == 0 )
				fimg = OESF.centre( fimg );

			// Make intensity image
			BufferedImage bimg = FloatImage.reconvertImage( fimg, fimg, fimg );

			// Display image
			int win = 0;
			String winStr = JOptionPane.showInputDialog( "Which view?" );
			try {
				win = Integer.parseInt( winStr );
			} catch( NumberFormatException ex ) {
				return;
			}
			if( win < 0 || win >= izp.length )
				return;
			izp[win].setImage( bimg );
		}
	}//GEN-LAST:event_jMenuItem2ActionPerformed

	private void jMenuItem3ActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jMenuItem3ActionPerformed
	{//GEN-HEADEREND:event_jMenuItem3ActionPerformed
		// ask for an image to display
		chooser = PsychoMorphForm.setUpFileDialog( chooser, "Gabor FloatImage file (_real_x_0.fimg)", "fimg" );
		int ok = chooser.showOpenDialog( this );
		File f = chooser.getSelectedFile();
		if( f != null && ok == JFileChooser.APPROVE_OPTION )
		{
			GaborPyramid pyr = new GaborPyramid();

			// Read in the Gabor pyramid
			String path = f.getPath();
			// The chosen file name must contain "_real_x_0.fimg". Only the prefix before it is
			// passed to the pyramid reader.
			int end = path.lastIndexOf( "_real_x_0.fimg" );
			if( end < 0 )
			{
				JOptionPane.showMessageDialog( this, "The file name must contain _real_x_0.fimg", "Error", JOptionPane.ERROR_MESSAGE );
				return;
			}
			path = path.substring( 0, end );
			try {
				pyr.read( path );

				String scaleStr, shiftStr;

				// ask for scale
				scaleStr = JOptionPane.showInputDialog( this, "Scale factor", "1" );
				// ask for shift
				shiftStr = JOptionPane.showInputDialog( this, "Shift factor", "0" );
				float scale = Float.parseFloat( scaleStr );
				float shift = Float.parseFloat( shiftStr );

				String[] options = { "Yes", "No" };

				// Apply shift / scale
				FloatImage fimg[][] = new FloatImage[4][];
				fimg[0] = pyr.real_x;
				fimg[1] = pyr.real_y;
				fimg[2] = pyr.real_xy;
				fimg[3] = pyr.real_yx;
				for( int i = 0 ; i < 4 ; i++ )
					for( int j = 0 ; j < 3 ; j++ )
					{
						FloatImage im = fimg[i][j];
						im = im.shift( shift, scale );

						// Make intensity image
						BufferedImage bimg = FloatImage.reconvertImage( im, im, im );

						// Display image
						int win = j * 4 + i;
						izp[win].setImage( bimg );
					}
			} catch( Exception e ) {
				e.printStackTrace();
			  javax.swing.JOptionPane.showMessageDialog( this, e, "Error", javax.swing.JOptionPane.ERROR_MESSAGE );
				}
			}
	}//GEN-LAST:event_jMenuItem3ActionPerformed

	/**
	 * Enlarge or shrink a rectangle by a percentage, keeping it inside an image
	 * @param percent The percentage. 1.20 would be 120% of the current size.
	 * @param rect The Rectangle to be enlarged or shrunk
	 * @param imgW The image width
	 * @param imgH The image height
	 */
	private Rectangle enlarge( float percent, Rectangle rect, int imgW, int imgH )
	{
	  float left = rect.x - ( percent - 1 ) * rect.width / 2;
		float top = rect.y;
		float width = rect.width * percent, height = rect.height * percent;

		// check bounds
		if( left < 0 ) left = 0;
		// The right-edge clamp runs after the left one, so when both apply the box is pinned to
		// the right side of the image.
		if( left + width > imgW ) left = imgW - width;
		if( top + height > imgH ) top = imgH - height;

		// Create new rectangle
		Rectangle big = new Rectangle( (int)left, (int)top, (int)width, (int)height );
		return big;
	}

	/**
	 * @param args the command line arguments
	 */
	public static void main( String args[] )
	{
		// The frame is created and shown on the Swing event thread.
		java.awt.EventQueue.invokeLater( new Runnable() {
				public void run()
				{
					new MultiDisplay().setVisible( true );
				}
		} );
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JMenu jMenu1;
	private javax.swing.JMenu jMenu2;
	private javax.swing.JMenuBar jMenuBar1;
	private javax.swing.JMenuItem jMenuItem1;
	private javax.swing.JMenuItem jMenuItem2;
	private javax.swing.JMenuItem jMenuItem3;
	// End of variables declaration//GEN-END:variables

}
