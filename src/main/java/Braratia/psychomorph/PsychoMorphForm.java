/*
 * Builds the main window from two image panels side by side and a menu bar; the getters read back
 * the check box and radio options. The Batch items go through startBatch, which asks for a batch
 * list and the files that task needs, and then to runBatch. runBatch calls initialise on the
 * calling thread and then runs the records on a worker thread into the left panel, ending with
 * finish. A plug-in is created from its class name and kept in plugins while setup or cleanup says
 * so. Every file dialog except the output folder one uses the one shared chooser, which
 * setFileChooser can replace.
 */
package Braratia.psychomorph;

import Braratia.ASM;
import Braratia.DataBase.Batch;
import Braratia.Mask;
import Braratia.PCI;
import Braratia.Template;
import Braratia.Warp;
import Braratia.psychomorph.batchable.BatchCategoriseImage;
import Braratia.psychomorph.batchable.BatchCorrectTemplate;
import Braratia.psychomorph.batchable.BatchVectorise;
import Braratia.psychomorph.pca.ImagePCA;
import Braratia.psychomorph.pca.ImagePCAAnalyse;
import Braratia.psychomorph.pca.ShapePCAAnalyse;

import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The PsychoMorph main window: a left and a right ImageZoomPanel, the options its plug-ins read,
 * a Batch menu that runs each Batchable over a batch list in the left panel, and a Plugins menu
 * that loads and unloads a Plugin by its class name.
 */
public class PsychoMorphForm extends JFrame
	implements ActionListener
{
	/** getTextureOption when texture is taken as pyramid magnitudes; 0 is plain texture. */
	public static final int TEXTURE_MAG = 1;

	/** Warp.createWarp types, in the order of the warp options. */
	static final int[] warpTypes = { Warp.MULTISCALE, Warp.LINEAR, Warp.TPS, Warp.MULTISCALERB };

	/**
	 * The left panel is where openLeftItem and every batch record load; the right panel is only
	 * read through the getRight methods.
	 */
	ImageZoomPanel leftImagePanel = new ImageZoomPanel(), rightImagePanel = new ImageZoomPanel();
	DelineatorForm delineator = new DelineatorForm();
	JFileChooser chooser = new JFileChooser();
	JMenuBar menuBar = new JMenuBar();
	/**
	 * Plug-ins whose setup returned true, in load order; the unload dialog lists their class names
	 * in this order and removes by the same index.
	 */
	Vector<Plugin> plugins = new Vector<Plugin>();
	/** The thread running the current batch. */
	Thread batchThread;

	JMenuItem openLeftItem = new JMenuItem( "Open left image..." );
	JMenuItem openRightItem = new JMenuItem( "Open right image..." );
	JCheckBoxMenuItem calculateTemplateItem = new JCheckBoxMenuItem( "Calculate average template", true );
	JCheckBoxMenuItem autoSizeItem = new JCheckBoxMenuItem( "Auto size average template", true );
	JCheckBoxMenuItem textureMagItem = new JCheckBoxMenuItem( "Texture as pyramid magnitude" );
	JCheckBoxMenuItem pcaNormaliseItem = new JCheckBoxMenuItem( "Normalise PCA images" );
	JCheckBoxMenuItem pcaMaskOutItem = new JCheckBoxMenuItem( "Mask out PCA components" );
	JCheckBoxMenuItem pcaSaveResidualsItem = new JCheckBoxMenuItem( "Save PCA residuals" );
	/**
	 * The position of the selected item is the value getNormalisation returns, so the order of
	 * these items fixes the codes.
	 */
	JRadioButtonMenuItem[] normalisationItems = { new JRadioButtonMenuItem( "No normalisation", true ),
		new JRadioButtonMenuItem( "Two-point normalisation" ), new JRadioButtonMenuItem( "Rigid body normalisation" ) };
	/**
	 * Parallel to warpTypes: selecting item i makes getWarpType return warpTypes[i].
	 */
	JRadioButtonMenuItem[] warpItems = { new JRadioButtonMenuItem( "Multiscale warp", true ),
		new JRadioButtonMenuItem( "Linear warp" ), new JRadioButtonMenuItem( "Thin plate spline warp" ),
		new JRadioButtonMenuItem( "Multiscale rigid body warp" ) };
	JMenuItem vectoriseItem = new JMenuItem( "Vectorise image or template..." );
	JMenuItem categoriseItem = new JMenuItem( "Categorise image..." );
	JMenuItem correctTemplateItem = new JMenuItem( "Correct template..." );
	JMenuItem imagePCAItem = new JMenuItem( "Image PCA..." );
	JMenuItem imagePCAAnalyseItem = new JMenuItem( "PCA analyse image..." );
	JMenuItem shapePCAAnalyseItem = new JMenuItem( "PCA analyse shape..." );
	JMenuItem loadPluginItem = new JMenuItem( "Load plug-in..." );
	JMenuItem unloadPluginItem = new JMenuItem( "Unload plug-in..." );

	public PsychoMorphForm()
	{
		setTitle( "PsychoMorph" );
		setDefaultCloseOperation( EXIT_ON_CLOSE );
		getContentPane().setLayout( new GridLayout( 1, 2 ) );
		getContentPane().add( leftImagePanel );
		getContentPane().add( rightImagePanel );

		JMenu fileMenu = new JMenu( "File" ), optionsMenu = new JMenu( "Options" ), batchMenu = new JMenu( "Batch" ), pluginMenu = new JMenu( "Plugins" );
		JMenu normalisationMenu = new JMenu( "Normalisation" ), warpMenu = new JMenu( "Warp" );
		addItems( fileMenu, openLeftItem, openRightItem );
		addItems( optionsMenu, calculateTemplateItem, autoSizeItem, textureMagItem, pcaNormaliseItem, pcaMaskOutItem, pcaSaveResidualsItem, normalisationMenu, warpMenu );
		addItems( normalisationMenu, normalisationItems );
		addItems( warpMenu, warpItems );
		addItems( batchMenu, vectoriseItem, categoriseItem, correctTemplateItem, imagePCAItem, imagePCAAnalyseItem, shapePCAAnalyseItem );
		addItems( pluginMenu, loadPluginItem, unloadPluginItem );
		// Each group keeps one item selected at a time, so the getters' scans find at most one
		// selected item after the first.
		ButtonGroup normalisationGroup = new ButtonGroup(), warpGroup = new ButtonGroup();
		for( JMenuItem item : normalisationItems )
			normalisationGroup.add( item );
		for( JMenuItem item : warpItems )
			warpGroup.add( item );
		menuBar.add( fileMenu );
		menuBar.add( optionsMenu );
		menuBar.add( batchMenu );
		menuBar.add( pluginMenu );
		setJMenuBar( menuBar );
		setSize( 800, 450 );
	}

	void addItems( JMenu menu, JMenuItem... items )
	{
		for( JMenuItem item : items )
		{
			menu.add( item );
			// Only plain items act: a submenu opens, and an option's check box or radio item
			// keeps its own setting.
			if( item.getClass() == JMenuItem.class )
				item.addActionListener( this );
		}
	}

	public void actionPerformed( ActionEvent e )
	{
		Object s = e.getSource();
		try {
			// Checked in order; the unload item with no plug-ins loaded matches no branch and does
			// nothing, and any other source is taken as a Batch item.
			if( s == openLeftItem )
				openImage( leftImagePanel );
			else if( s == openRightItem )
				openImage( rightImagePanel );
			else if( s == loadPluginItem )
			{
				// Null means the dialog was cancelled.
				String name = JOptionPane.showInputDialog( this, "Plug-in class name" );
				if( name == null )
					return;
				// The named class must implement Plugin and have an accessible no-argument
				// constructor, or the cast or reflection throws into the catch below and the error
				// is shown.
				Plugin p = (Plugin) Class.forName( name.trim() ).getDeclaredConstructor().newInstance();
				// A plug-in whose setup returns false is dropped and not listed for unloading.
				if( p.setup( this ) )
					plugins.add( p );
			}
			else if( s == unloadPluginItem && plugins.size() > 0 )
			{
				String[] names = new String[plugins.size()];
				for( int i = 0 ; i < names.length ; i++ )
					names[i] = plugins.get( i ).getClass().getName();
				// Returns the chosen name, or null when cancelled.
				Object name = JOptionPane.showInputDialog( this, "Plug-in to unload", "Unload plug-in",
					JOptionPane.QUESTION_MESSAGE, null, names, names[0] );
				// A cancel gives -1 and nothing is unloaded; if one class is loaded twice, the
				// first instance in the list is chosen.
				int i = Arrays.asList( names ).indexOf( name );
				if( i >= 0 && plugins.get( i ).cleanup( this ) )
					plugins.remove( i );
			}
			else if( s != unloadPluginItem )
				startBatch( s );
		} catch( Exception ex ) {
			// Failures from any branch land here, including unreadable files and a variance that
			// is not a number.
			ex.printStackTrace();
			JOptionPane.showMessageDialog( this, ex, "Error", JOptionPane.ERROR_MESSAGE );
		}
	}

	/** Asks for a batch list and what the plug-in of menu item s needs, creates it and runs it. */
	void startBatch( Object s ) throws IOException
	{
		// The list is asked for first, so a cancel here creates no task at all.
		File list = askFile( "Batch list", false, "txt", "csv" );
		if( list == null )
			return;
		Batchable b;
		// Every source that matches no earlier branch ends in the last else, the shape PCA
		// analysis.
		if( s == vectoriseItem )
			b = new BatchVectorise();
		else if( s == categoriseItem )
			b = new BatchCategoriseImage();
		else if( s == correctTemplateItem )
			b = new BatchCorrectTemplate();
		else if( s == imagePCAItem )
		{
			// A separate chooser, opened in the list's folder, so the shared chooser keeps its
			// file mode and filter.
			JFileChooser folderChooser = new JFileChooser( list.getParentFile() );
			folderChooser.setDialogTitle( "Output folder" );
			folderChooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
			if( folderChooser.showOpenDialog( this ) != JFileChooser.APPROVE_OPTION || folderChooser.getSelectedFile() == null )
				return;
			// The default is 0.95; text that is not a number makes parseDouble throw, which is
			// reported by actionPerformed.
			String variance = JOptionPane.showInputDialog( this, "Fraction of the variance to explain", "0.95" );
			if( variance == null )
				return;
			b = new ImagePCA( this, list, folderChooser.getSelectedFile(), Double.parseDouble( variance ), askMask(), this );
		}
		else if( s == imagePCAAnalyseItem )
		{
			File f = askFile( "Image PCA file", false, "pci" );
			if( f == null )
				return;
			PCI pci = new PCI();
			if( !pci.read( f.getPath(), Integer.MAX_VALUE ) )
				throw new IOException( "Can't read " + f );
			// A cancelled mask dialog gives null, which is passed on as the mask.
			Mask mask = askMask();
			File out = askFile( "Weights file", true, "csv" );
			if( out == null )
				return;
			b = new ImagePCAAnalyse( pci, mask, out );
		}
		else
		{
			File f = askFile( "Shape model file", false, "asm" );
			if( f == null )
				return;
			String variance = JOptionPane.showInputDialog( this, "Fraction of the variance to explain", "0.95" );
			if( variance == null )
				return;
			ASM asm = new ASM();
			if( !asm.read( f.getPath(), Double.parseDouble( variance ) ) )
				throw new IOException( "Can't read " + f );
			File out = askFile( "Weights file", true, "csv" );
			if( out == null )
				return;
			b = new ShapePCAAnalyse( asm, out );
		}
		runBatch( b, list );
	}

	/**
	 * Runs b over the records of the batch list f in the left panel: initialise, then on a worker
	 * thread, for each record, its image (and its template when b reads them) is loaded and
	 * processed, and the template and image are saved over their files when b writes them, the
	 * file replaced being kept as name.bak (a .dat template is saved as .tem); then finish.
	 */
	public void runBatch( final Batchable b, File f ) throws IOException
	{
		final Batch batch = new Batch( f );
		// If initialise returns false, no thread starts and finish is not called.
		if( !b.initialise( this ) )
			return;
		batchThread = new Thread()
		{
			public void run()
			{
				try {
					for( int i = 0 ; i < batch.size() ; i++ )
					{
						File imgFile = batch.getImageFile( i ), temFile = batch.getTemplateFile( i );
						final BufferedImage img = ImageIO.read( imgFile );
						// ImageIO.read returns null when no reader knows the file, which ends the
						// batch here.
						if( img == null )
							throw new IOException( "Can't read image " + imgFile );
						// The image height is needed before the template because a .dat template
						// measures y from the bottom of the image.
						final Template tem = b.getReadTemplate() ? readTemplate( temFile, img.getHeight() ) : null;
						if( b.getReadTemplate() && tem == null )
							throw new IOException( "Can't read template " + temFile );
						// Sets the panel on the event thread and waits, so process sees this
						// record's image and template.
						SwingUtilities.invokeAndWait( new Runnable()
						{
							public void run()
							{
								leftImagePanel.setImage( img );
								leftImagePanel.setTemplate( tem );
							}
						} );
						// Called on the worker thread; the flag is true only for a one-record
						// batch, and false from process skips saving this record.
						if( !b.process( leftImagePanel, batch.size() == 1 ) )
							continue;
						if( b.getWriteTemplate() )
						{
							// For example, face1.dat is saved as face1.tem, while a path ending in
							// .tem stays unchanged.
							File out = new File( temFile.getPath().replaceFirst( "\\.dat$", ".tem" ) );
							// Runs before the write, so an existing face1.tem becomes
							// face1.tem.bak.
							keepOld( out );
							leftImagePanel.getTemplate().write( out.getPath() );
						}
						if( b.getWriteImage() )
						{
							// The format is the text after the last dot, so a.b.png gives png; a
							// name with no dot gives the whole name.
							String name = imgFile.getName();
							keepOld( imgFile );
							// ImageIO.write returns false when no writer exists for that format
							// name.
							if( !ImageIO.write( DelineatorForm.checkBufferedImage( leftImagePanel.getImage() ),
									name.substring( name.lastIndexOf( '.' ) + 1 ), imgFile ) )
								throw new IOException( "Can't write image " + imgFile );
						}
					}
				} catch( Exception e ) {
					// The first failing record stops the loop, so later records are not processed.
					e.printStackTrace();
					JOptionPane.showMessageDialog( PsychoMorphForm.this, e, b.getName(), JOptionPane.ERROR_MESSAGE );
				}
				// Runs after the loop ends or after a caught exception.
				b.finish();
			}
		};
		batchThread.start();
	}

	/** Renames an existing file f to f.bak, replacing an older .bak. */
	static void keepOld( File f )
	{
		// For example, face1.tem is kept as face1.tem.bak.
		File bak = new File( f.getPath() + ".bak" );
		if( f.exists() )
		{
			// The old backup is removed first so that the rename does not meet an existing target.
			bak.delete();
			f.renameTo( bak );
		}
	}

	/** A .tem template, or a .dat one (y up from the bottom of an image of that height); null if unreadable. */
	static Template readTemplate( File f, int imageHeight )
	{
		Template tem = new Template();
		// Only the .dat suffix selects the height-based reader; every other name is read as a
		// .tem.
		boolean ok = f.getName().endsWith( ".dat" ) ? tem.readDAT( f.getPath(), imageHeight ) : tem.read( f.getPath() );
		return ok ? tem : null;
	}

	/** Opens an image and, unless that dialog is cancelled, its template into izp. */
	void openImage( ImageZoomPanel izp ) throws IOException
	{
		File f = askFile( "Image file", false, "jpg", "png", "gif", "bmp" );
		if( f == null )
			return;
		BufferedImage img = ImageIO.read( f );
		if( img == null )
			throw new IOException( "Can't read image " + f );
		// Cancelling the template dialog still sets the image and leaves the panel with no
		// template.
		File t = askFile( "Template file", false, "tem", "dat" );
		izp.setImage( img );
		izp.setTemplate( t == null ? null : readTemplate( t, img.getHeight() ) );
	}

	/** The file chosen in the form's chooser, or null if it is cancelled. */
	File askFile( String description, boolean save, String... extensions )
	{
		// Filters are reset on every call, so each dialog shows only its own extensions.
		setUpFileDialog( chooser, description, extensions );
		chooser.setDialogTitle( description );
		int ok = save ? chooser.showSaveDialog( this ) : chooser.showOpenDialog( this );
		// The title is cleared after use, so a plug-in that shows the shared chooser does not
		// inherit it.
		chooser.setDialogTitle( null );
		return ok == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}

	/** A .msk mask, or null if the dialog is cancelled. */
	Mask askMask() throws IOException
	{
		File f = askFile( "Mask file (cancel for none)", false, "msk" );
		if( f == null )
			return null;
		Mask mask = new Mask();
		if( !mask.read( f ) )
			throw new IOException( "Can't read mask " + f );
		return mask;
	}

	/** Sets chooser to show the files of the extensions, under description, and returns it. */
	public static JFileChooser setUpFileDialog( JFileChooser chooser, String description, String... extensions )
	{
		chooser.resetChoosableFileFilters();
		chooser.setFileFilter( new FileNameExtensionFilter( description, extensions ) );
		return chooser;
	}

	public JFileChooser getFileChooser()
	{
		return chooser;
	}

	public void setFileChooser( JFileChooser chooser )
	{
		this.chooser = chooser;
	}

	public void addMenu( JMenu menu )
	{
		menuBar.add( menu );
		// Revalidate and repaint make a menu added while the window is showing appear at once.
		menuBar.revalidate();
		menuBar.repaint();
	}

	public void removeMenu( JMenu menu )
	{
		menuBar.remove( menu );
		menuBar.revalidate();
		menuBar.repaint();
	}

	public DelineatorForm getDelineator()
	{
		return delineator;
	}

	public ImageZoomPanel getLeftImagePanel()
	{
		return leftImagePanel;
	}

	public ImageZoomPanel getRightImagePanel()
	{
		return rightImagePanel;
	}

	public Image getRightImage()
	{
		return rightImagePanel.getImage();
	}

	public Template getRightTemplate()
	{
		return rightImagePanel.getTemplate();
	}

	public boolean getCalculateTemplate()
	{
		return calculateTemplateItem.isSelected();
	}

	/** 0 none, 1 two points, 2 rigid body (see Template.average). */
	public int getNormalisation()
	{
		// The scan starts at 1, so the first item is never checked; it is the value returned when
		// no later item is selected.
		for( int i = 1 ; i < normalisationItems.length ; i++ )
			if( normalisationItems[i].isSelected() )
				return i;
		return 0;
	}

	public boolean getAutoSize()
	{
		return autoSizeItem.isSelected();
	}

	public int getTextureOption()
	{
		return textureMagItem.isSelected() ? TEXTURE_MAG : 0;
	}

	/** The Warp.createWarp type. */
	public int getWarpType()
	{
		// For example, if the third item is selected, the result is warpTypes[2], Warp.TPS;
		// otherwise the first type is returned.
		for( int i = 1 ; i < warpItems.length ; i++ )
			if( warpItems[i].isSelected() )
				return warpTypes[i];
		return warpTypes[0];
	}

	public boolean getPCANormalise()
	{
		return pcaNormaliseItem.isSelected();
	}

	public boolean getPCAMaskOut()
	{
		return pcaMaskOutItem.isSelected();
	}

	public boolean getPCASaveResiduals()
	{
		return pcaSaveResidualsItem.isSelected();
	}

	public static void main( String args[] )
	{
		// The window is built and shown on the event thread.
		java.awt.EventQueue.invokeLater( new Runnable() {
				public void run()
				{
					new PsychoMorphForm().setVisible( true );
				}
		} );
	}
}
