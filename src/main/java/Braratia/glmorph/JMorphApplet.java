package Braratia.glmorph;

import Braratia.AveragerPanel;
import Braratia.FloatImage;
import Braratia.PCA;
import Braratia.Template;
import Braratia.Transformer;
import Braratia.haar.HaarReader;
import Braratia.psm.PSMNode;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.awt.image.PixelGrabber;
import java.io.DataInputStream;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An applet for morphing between two photographs with hardware
 * assistance.
 * <p>
 * The applet should be inserted into a web page with the following
 * parameters:
 * <dl>
 *  <dt>averageTemplate</dt>
 *   <dd>The location of a binary average template file,
 *         as described in {@link Braratia.Template}.</dd>
 *  <dt>PCA</dt>
 *   <dd>The location of a text PCA file, as described in
 *         {@link Braratia.PCA}.</dd>
 *  <dt>haar</dt>
 *   <dd>The location of the Haar cascade file.</dd>
 *  <dt>psm</dt>
 *   <dd>The location of the PSM model file, relative to the document base.</dd>
 *  <dt>pcaImage</dt>
 *   <dd>The location of a greyscale example 'average' image,
 *         as used for automatic delineation.</dd>
 *  <dt>subjectImage1</dt>
 *   <dd>The location of the first face image.</dd>
 *  <dt>subjectImage2</dt>
 *   <dd>The location of the second face image.</dd>
 *  <dt>subjectTemplate1</dt>
 *   <dd>The location of the template file for {@code subjectImage1},
 *         if present. If this is not present, then the applet will
 *         prompt the user to delineate the image. </dd>
 *  <dt>subjectTemplate2</dt>
 *   <dd>The location of the template file for {@code subjectImage2},
 *          if present. If this is given, the applet switches straight
 *          to the morph view. </dd>
 * </dl>
 */

/*
<applet code=JMorphApplet.class
		width=350
		height=300>
		<param name="averageTemplate" value="images/template96_96x120.bin">
		<param name="PCA" value="temp/PCA.binary">
		<param name="pcaImage" value="temp/TestDelin.jpeg">
		<param name="psm" value="temp/psm.xml">
		<param name="haar" value="temp/haar.txt">
		<param name="subjectImage1" value="temp/subject1.jpeg">
		<param name="subjectImage2" value="temp/subject2.jpeg">
		<param name="subjectTemplate1" value="temp/subject1.delin">
		<param name="subjectTemplate2" value="temp/subject2.delin">
</applet>
      */
public class JMorphApplet extends JApplet 
{
	/**
	 * The average template is the starting shape for every automatic delineation; subject
	 * templates 1 and 2 are replaced by the results.
	 */
	Template averageTemplate = new Template();
	Template subjectTemplate1 = new Template();
	Template subjectTemplate2 = new Template();
	PCA pca;
	Image pcaImage;
	Image subjectImage1;
	Image subjectImage2;
	
	AveragerPanel averagerPanel1 =  new AveragerPanel();
	AveragerPanel averagerPanel2 =  new AveragerPanel();
	
	/**
	 * first stays true until template 1 exists, either read from subjectTemplate1 or produced by
	 * the first Next press. loaded is set only when init read template 2 from its parameter.
	 */
	boolean first = true;
	boolean loaded = false;
	
	HardwareMorph hwmorph = new HardwareMorph();
	private Thread morphThread;
	
	// PSM morphing stuff
	Template leftPSM;
	Template rightPSM;
	PSMNode psm;
	HaarReader haar;

	/**
	 * initComponents must run first, because the CardLayout cast and cl.next below depend on the
	 * content pane layout and cards it sets up.
	 */
	public void init() 
	{
		System.out.println("init()");
		initComponents();
		
		try
		{
			// Read in the average template
			System.out.println("Loading average template "+getParameter("averageTemplate"));
			// Parameters are resolved against the document base, so relative paths are taken from
			// the page's location.
			URL url = new URL(getDocumentBase(),getParameter("averageTemplate"));
			System.out.println("Opening input stream to "+url);
			System.out.flush();
			DataInputStream in = new DataInputStream(url.openStream());
			try { averageTemplate.read(in); } finally { in.close(); }
			
			// Read in the PCA parameters
			System.out.print("Loading PCA "+getParameter("PCA"));
			pca = new PCA();
			pca.readText(new URL(getDocumentBase(),getParameter("PCA")));
			
			// Read in the Haar and PSM features
            haar = new HaarReader(new URL(getDocumentBase(),getParameter("haar")).toString(),true);
			psm = new PSMNode();
			psm.read(new URL(getDocumentBase(),getParameter("psm")).toString(),true);
			
			// Read in the PCA sample image
			System.out.print("Loading pca image "+getParameter("pcaImage"));
			pcaImage = loadImage(getParameter("pcaImage"));
			
			// Next set up the first subject image for delineation
			System.out.print("Loading subject image "+getParameter("subjectImage1"));
			subjectImage1 = loadImage(getParameter("subjectImage1"));
			
			// Next set up the second subject image for delineation
			System.out.print("Loading subject image "+getParameter("subjectImage2"));
			subjectImage2 = loadImage(getParameter("subjectImage2"));
			
			// Load the first image directly in
			averagerPanel1.setImage(subjectImage1);
			
			// If the first template file is there, load it instead of delineating
			if(getParameter("subjectTemplate1")!=null)
			{
				// With template 1 given, the panel shows image 2 straight away, so the user marks
				// only the second face.
				url = new URL(getDocumentBase(),getParameter("subjectTemplate1"));
				in = new DataInputStream(url.openConnection().getInputStream());
				try { subjectTemplate1.read(in); } finally { in.close(); }
				first = false;
				
				// Load the second image directly in
				averagerPanel1.setImage(subjectImage2);
			}
			
			// If the second template file is there, load it too
			if(getParameter("subjectTemplate2")!=null)
			{
				// With template 2 given, both templates are set and the morph card is shown. If
				// subjectTemplate1 was absent, template 1 is still the empty field value.
				url = new URL(getDocumentBase(),getParameter("subjectTemplate2"));
				in = new DataInputStream(url.openConnection().getInputStream());
				try { subjectTemplate2.read(in); } finally { in.close(); }
				first = false;
				
				// Switch the panel over
				CardLayout cl = (CardLayout)(this.getContentPane().getLayout());
				hwmorph.setData(subjectImage1,subjectTemplate1,subjectImage2,subjectTemplate2);
				cl.next(this.getContentPane());
				loaded = true;
			}
			
			// Now do the features for PSM
			leftPSM = psm.getFeatures(Transformer.ImageToBufferedImage(subjectImage1,this),haar);
			rightPSM = psm.getFeatures(Transformer.ImageToBufferedImage(subjectImage2,this),haar);
		}
		catch(Exception e)
		{
			// Any failure returns before the averager and morph panels are added to their cards.
			e.printStackTrace();
			JOptionPane.showMessageDialog(this,"Error initialising applet data, for details see the Java console","Error in initialisation",JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		
		delinPanel1.add(averagerPanel1,java.awt.BorderLayout.CENTER);
		averagerPanel1.setEditable(true);
		morphPanel.add(hwmorph,java.awt.BorderLayout.CENTER);
	}
	
	public void start()
	{
		// The morph thread is started here when init loaded both templates from parameters, else by
		// the second Next press.
		if(loaded && (morphThread == null || !morphThread.isAlive()))
		{
			morphThread = new Thread(hwmorph);
			morphThread.start();
		}
	}
	
	// Helper to load an image
	private Image loadImage(String name)
	{
		System.out.println("\nLoading image "+name+", doc base = "+getDocumentBase());
		
		// getImage returns before loading finishes. The MediaTracker wait blocks until the image
		// has loaded, aborted or errored, so width and height are known afterwards. Returns null
		// if the wait is interrupted.
		Image img = getImage(getDocumentBase(),name);
		System.out.println("Trying to force image load");
		
		MediaTracker mt = new MediaTracker(this);
		mt.addImage(img,0);
		try
		{
			mt.waitForID(0); // Force to load
		}
		catch(InterruptedException e)
		{
			System.out.println("Failed to force image load");
			return null;
		}
		
		System.out.println("Managed to force image load");
		
		return img;
	}
	
	/**
	 * points needs at least three entries: left eye, right eye and mouth, in that order. The
	 * result starts as a copy of the average template. Returns null if a pixel grab is
	 * interrupted.
	 */
	public Template autoDelineate(Image subjectImage,Point[] points)
	{
		FloatImage averageFloatImage = new FloatImage();
		FloatImage subjectFloatImage = new FloatImage();
		Template subjectTemplate = new Template();
		subjectTemplate.copy(averageTemplate);
		
		int width=pcaImage.getWidth(this),height=pcaImage.getHeight(this);
		int pix[] = new int[width*height];
		// Offset 0 and scansize width put pixel (x,y) at pix[y*width+x]. For example, a 100x120
		// image fills 12000 ints.
		PixelGrabber pg = new PixelGrabber(pcaImage,0,0,width,height,pix,0,width);
		try
		{
			pg.grabPixels();
		}
		catch (InterruptedException ie)
		{
			System.out.println(ie);
			return null;
		}
		averageFloatImage.convertImage(pix,width,height);

		width=subjectImage.getWidth(this);height=subjectImage.getHeight(this);
		pix = new int[width*height];
		pg = new PixelGrabber(subjectImage,0,0,width,height,pix,0,width);
		try
		{
			pg.grabPixels();
		}
		catch (InterruptedException ie)
		{
			System.out.println(ie);
			return null;
		}
		subjectFloatImage.convertImage(pix,width,height);
		
		Point2D.Float left = new Point2D.Float(points[0].x,points[0].y);
		Point2D.Float right = new Point2D.Float(points[1].x,points[1].y);
		Point2D.Float mouth = new Point2D.Float(points[2].x,points[2].y);
		
		// Initial fit from the eye and mouth points
		subjectTemplate.affineFit(left,right,mouth,0,1,96);
		
		// We've got a start, use the PCA to locate the face
		subjectTemplate.fitPCA(averageFloatImage,subjectFloatImage,averageTemplate,pca,0,1,96);
		
		
		return subjectTemplate;
	}

	private void initComponents()//GEN-BEGIN:initComponents
    {
        delinPanel1 = new JPanel();
        nextButton = new JButton();
        morphPanel = new JPanel();
        jPanel2 = new JPanel();
        showLeftCheckBox = new JCheckBox();
        showRightCheckBox = new JCheckBox();
        showTrianglesCheckBox = new JCheckBox();

        // The cards are added in order: delinPanel1 first, morphPanel second, so a single cl.next
        // goes from delineation to the morph view.
        getContentPane().setLayout(new CardLayout());

        delinPanel1.setLayout(new BorderLayout());

        nextButton.setText("Next");
        nextButton.addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent evt) {
                nextButtonActionPerformed(evt);
            }
        });

        delinPanel1.add(nextButton, BorderLayout.PAGE_END);

        getContentPane().add(delinPanel1, "card2");

        morphPanel.setLayout(new BorderLayout());

        jPanel2.setLayout(new BorderLayout());

        showLeftCheckBox.setSelected(true);
        showLeftCheckBox.setText("Show Left Image");
        // This box uses a ChangeListener, which also fires on rollover and press, so
        // setShowLeftImage may be called repeatedly with the same value.
        showLeftCheckBox.addChangeListener(new ChangeListener () {
            public void stateChanged(ChangeEvent evt) {
                showLeftCheckBoxStateChanged(evt);
            }
        });

        jPanel2.add(showLeftCheckBox, BorderLayout.WEST);

        showRightCheckBox.setSelected(true);
        showRightCheckBox.setText("Show Right Image");
        showRightCheckBox.addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent evt) {
                showRightCheckBoxActionPerformed(evt);
            }
        });

        jPanel2.add(showRightCheckBox, BorderLayout.CENTER);

        showTrianglesCheckBox.setText("Show Triangles");
        showTrianglesCheckBox.addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent evt) {
                showTrianglesCheckBoxActionPerformed(evt);
            }
        });

        jPanel2.add(showTrianglesCheckBox, BorderLayout.EAST);

        morphPanel.add(jPanel2, BorderLayout.SOUTH);

        getContentPane().add(morphPanel, "card4");

    }//GEN-END:initComponents

    /**
     * The first press delineates image 1 from the marked points and loads image 2. The second
     * press delineates image 2, switches to the morph card and starts the morph.
     */
    private void nextButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_nextButtonActionPerformed
    {//GEN-HEADEREND:event_nextButtonActionPerformed
		// Move onto the second image if we are still doing the first one
		if(first)
		{
			// The result can be null if the pixel grab was interrupted.
			subjectTemplate1 = autoDelineate(subjectImage1,averagerPanel1.getPoints());
			first = false;
			
			// Load the second image directly in
			averagerPanel1.setImage(subjectImage2);
			return;
		}
		
		subjectTemplate2 = autoDelineate(subjectImage2,averagerPanel1.getPoints());
		
		// Switch the panel over
		CardLayout cl = (CardLayout)(this.getContentPane().getLayout());
		hwmorph.setData(subjectImage1,subjectTemplate1,subjectImage2,subjectTemplate2);
		cl.next(this.getContentPane());
		new Thread(hwmorph).start();
    }//GEN-LAST:event_nextButtonActionPerformed

    private void showLeftCheckBoxStateChanged(ChangeEvent evt)//GEN-FIRST:event_showLeftCheckBoxStateChanged
    {//GEN-HEADEREND:event_showLeftCheckBoxStateChanged
		// Change the behaviour of the whole form
		hwmorph.setShowLeftImage(showLeftCheckBox.isSelected());
    }//GEN-LAST:event_showLeftCheckBoxStateChanged

    private void showRightCheckBoxActionPerformed(ActionEvent evt)//GEN-FIRST:event_showRightCheckBoxActionPerformed
    {//GEN-HEADEREND:event_showRightCheckBoxActionPerformed
		// Change the behaviour of the whole form
		hwmorph.setShowRightImage(showRightCheckBox.isSelected());
    }//GEN-LAST:event_showRightCheckBoxActionPerformed

    private void showTrianglesCheckBoxActionPerformed(ActionEvent evt)//GEN-FIRST:event_showTrianglesCheckBoxActionPerformed
    {//GEN-HEADEREND:event_showTrianglesCheckBoxActionPerformed
		// Change the behaviour of the whole form
		hwmorph.setShowTriangulation(showTrianglesCheckBox.isSelected());
    }//GEN-LAST:event_showTrianglesCheckBoxActionPerformed
	
	
	// Variables declaration - do not modify//GEN-BEGIN:variables
	private JPanel delinPanel1;
	private JPanel jPanel2;
	private JPanel morphPanel;
	private JButton nextButton;
	private JCheckBox showLeftCheckBox;
	private JCheckBox showRightCheckBox;
	private JCheckBox showTrianglesCheckBox;
	// End of variables declaration//GEN-END:variables
	
}
