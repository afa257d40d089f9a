/*
 * A window with a batch table panel and a File menu that fills the panel in one of two ways:
 * reading a .txt or .csv batch file through Batch.read, or scanning the folder of a chosen file
 * for names that match a wildcard and pairing each with an image and template of the same base
 * name. Each dialog first rebuilds the file chooser through setUpFileDialog, which keeps the last
 * folder. The Edit menu is added with no items.
 */
package Braratia.DataBase;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.GroupLayout;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

public class DataSetForm extends JFrame
{

	/**
	 * Creates new form DataSetForm
	 */
	public DataSetForm()
	{
		initComponents();
	}

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jFileChooser1 = new javax.swing.JFileChooser();
        batchDataPanel = new Braratia.DataBase.DataSetPanel();
        jMenuBar1 = new javax.swing.JMenuBar();
        jMenu1 = new javax.swing.JMenu();
        loadMenuItem = new javax.swing.JMenuItem();
        scanDirectoryMenuItem = new javax.swing.JMenuItem();
        jMenu2 = new javax.swing.JMenu();

        // Closing this window ends the whole JVM, not just the frame.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        jMenu1.setText("File");

        loadMenuItem.setText("Load Batch File");
        loadMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                loadMenuItemActionPerformed(evt);
            }
        });
        jMenu1.add(loadMenuItem);

        scanDirectoryMenuItem.setText("Scan Directory");
        scanDirectoryMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                scanDirectoryMenuItemActionPerformed(evt);
            }
        });
        jMenu1.add(scanDirectoryMenuItem);

        jMenuBar1.add(jMenu1);

        jMenu2.setText("Edit");
        jMenuBar1.add(jMenu2);

        setJMenuBar(jMenuBar1);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The panel prefers 420 by 311 and stretches in both directions, up to Short.MAX_VALUE, to
        // fill the frame.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(batchDataPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 420, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(batchDataPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 311, Short.MAX_VALUE)
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Builds a fresh Batch from the chosen file and only then hands it to the panel.
     */
    private void loadMenuItemActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_loadMenuItemActionPerformed
	{//GEN-HEADEREND:event_loadMenuItemActionPerformed
		setUpFileDialog("Batch files", "txt", "csv");

		int ok = jFileChooser1.showOpenDialog(this);
		File f = jFileChooser1.getSelectedFile();
		// A cancelled dialog or an empty selection leaves the current batch untouched.
		if (f == null || ok != JFileChooser.APPROVE_OPTION) return;

		try
		{
			Batch newBatch = new Batch();
			newBatch.read(f);
			// Reached only after read returns, so a failed read keeps the panel's previous batch.
			batchDataPanel.setBatch(newBatch);
		}
		catch (IOException e)
		{
			// The error goes both to standard output and to a modal dialog.
			System.out.println("Unable to load batch file: " + e.getMessage());
			JOptionPane.showMessageDialog(this, "Unable to load batch file: " + e.getMessage(), "Load error",
			  JOptionPane.ERROR_MESSAGE);
		}
	}//GEN-LAST:event_loadMenuItemActionPerformed

    private void scanDirectoryMenuItemActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_scanDirectoryMenuItemActionPerformed
	{//GEN-HEADEREND:event_scanDirectoryMenuItemActionPerformed

		setUpFileDialog("Text files", "txt");

		// A save dialog is used so a folder can be picked by naming any file in it; only the
		// parent folder of the selection is used, and the file itself is neither read nor written.
		int res = jFileChooser1.showSaveDialog(this);

		if (res != JFileChooser.APPROVE_OPTION) return;

		File f = jFileChooser1.getSelectedFile();

		String[] temOptions =
		  {".tem", ".dat"};
		// n is the index into temOptions (0 for .tem, 1 for .dat), or negative when the dialog is
		// closed.
		int n = JOptionPane.showOptionDialog(this, "Choose template extention",
		  "Template choice", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, temOptions, temOptions[0]);

		String[] imgOptions =
		  {".jpg", ".png", ".gif", ".bmp", ".tif"};

		String imgExt = (String) JOptionPane.showInputDialog(this, "Choose image extention", "Image choice",
		  JOptionPane.QUESTION_MESSAGE, null, imgOptions, imgOptions[0]);

		String pattern = (String) JOptionPane.showInputDialog(this, "Type in a pattern to match e.g. f*.jpg",
		  "Pattern", JOptionPane.QUESTION_MESSAGE, null, null, "*.jpg");
		// Any of the dialogs cancelled
		if (n < 0 || imgExt == null || pattern == null) return;
		// Turns the wildcard into a regex for String.matches, which must match the whole name;
		// each * becomes a class of non-space, space or '*' characters repeated any number of
		// times. For example, "f*.jpg" becomes "f[\S*\s*]*.jpg", which matches "face01.jpg" but
		// not "xface.jpg".
		pattern = pattern.replace("*", "[\\S*\\s*]*");

		File dir = f.getParentFile();
		// list gives bare names with no path, in no set order.
		String[] files = dir.list();
		// The trailing separator lets names be appended directly when the existence of each file
		// is tested.
		String baseDirectory = dir.getPath() + File.separator;

		Batch newBatch = new Batch();
		newBatch.setBaseDirectory(baseDirectory);

		// Now for each matching file add its image and template to the batch file
		for (String file : files)
		{
			// Check wether there is an image and a template file corresponding to it

			if (file.matches(pattern))
			{
				// Only the last extension is dropped: with .png and .tem chosen, "img.01.jpg"
				// gives "img.01.png" and "img.01.tem"; a name with no dot is used whole.
				int dot = file.lastIndexOf(".");
				String base = dot < 0 ? file : file.substring(0, dot);
				String imageName = base + imgExt;
				String templateName = base + temOptions[n];

				// A status is 1 when the file exists and 0 when it does not.
				int imageStatus = 0;
				int templateStatus = 0;

				File imageTest = new File(baseDirectory + imageName);
				if (imageTest.exists())
				{
					imageStatus = 1;
				}
				File templateTest = new File(baseDirectory + templateName);
				if (templateTest.exists())
				{
					templateStatus = 1;
				}
				// A row is added for every matching entry even when neither file exists, and
				// "a.jpg" and "a.png" both matching gives two identical rows.
				newBatch.addRecord(imageName, imageStatus, templateName, templateStatus);
			}
		}
		// Called once, after every row has been added and before the panel receives the batch.
		newBatch.updateStatus();
		batchDataPanel.setBatch(newBatch);
	}//GEN-LAST:event_scanDirectoryMenuItemActionPerformed

	private Batch getBatch()
	{
		return batchDataPanel.getBatch();
	}

	/**
	 * Replaces the chooser instead of reusing it, so a filter set by an earlier call is dropped;
	 * the current folder is copied across so the next dialog opens where the last one was.
	 */
	private void setUpFileDialog(String type, String... exts)
	{
		FileNameExtensionFilter filter =
		  new FileNameExtensionFilter(type, exts);

		File curDir = jFileChooser1.getCurrentDirectory();
		jFileChooser1 = new JFileChooser();
		jFileChooser1.setCurrentDirectory(curDir);
		jFileChooser1.setFileFilter(filter);
	}

	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[])
	{
		/* Create and display the form */
		java.awt.EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				// The frame is built and shown on the event dispatch thread through invokeLater.
				new DataSetForm().setVisible(true);
			}
		});
	}
	// <editor-fold defaultstate="collapsed" desc=" Variable declarations "> 
	private Braratia.DataBase.DataSetPanel batchDataPanel;
	/**
	 * Replaced by every setUpFileDialog call, so other code should not hold on to an old
	 * reference.
	 */
	private javax.swing.JFileChooser jFileChooser1;
	private javax.swing.JMenu jMenu1;
	private javax.swing.JMenu jMenu2;
	private javax.swing.JMenuBar jMenuBar1;
	private javax.swing.JMenuItem loadMenuItem;
	private javax.swing.JMenuItem scanDirectoryMenuItem;
	// End of variables declaration//GEN-END:variables
	// </editor-fold>
}
