package Braratia.psychomorph.batchable;

import Braratia.psychomorph.Batchable;
import Braratia.psychomorph.ImageZoomPanel;
import Braratia.psychomorph.PsychoMorphForm;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.GroupLayout;
import javax.swing.JFileChooser;
import javax.swing.LayoutStyle;

/**
* A batchable module that lets the user choose a view label
* (left, centre or right) for each input image.
*/
public class BatchCategoriseImage extends javax.swing.JDialog
	implements Batchable
{
	/**
	 * Set by a label button and cleared by process, so one press releases exactly one image.
	 */
	volatile boolean next = false;
	/**
	 * One label per processed image, in the order the buttons were pressed; finish writes them one
	 * per line.
	 */
	ArrayList<String> view = new ArrayList<String>();
	File f2 = null;

	/** Creates new form BatchCategoriseImage */
	public BatchCategoriseImage()
	{ initComponents(); }

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents()//GEN-BEGIN:initComponents
	{
		leftButton = new javax.swing.JButton();
		rightButton = new javax.swing.JButton();
		jLabel1 = new javax.swing.JLabel();
		centreButton = new javax.swing.JButton();
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		leftButton.setText("Left");
		leftButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
						leftButtonActionPerformed(evt);
				}
		});

		rightButton.setText("Right");
		rightButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
						rightButtonActionPerformed(evt);
				}
		});

		jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		jLabel1.setText("Please select the view label");
		centreButton.setText("Centre");
		centreButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
						centreButtonActionPerformed(evt);
				}
		});

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addGap(24, 24, 24)
				.addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 313, GroupLayout.PREFERRED_SIZE)
				.addContainerGap(63, Short.MAX_VALUE))
			.addGroup(layout.createSequentialGroup()
				.addGap(64, 64, 64)
				.addComponent(leftButton)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 43, Short.MAX_VALUE)
				.addComponent(centreButton)
				.addGap(37, 37, 37)
				.addComponent(rightButton)
				.addGap(121, 121, 121))
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 53, GroupLayout.PREFERRED_SIZE)
				.addGap(18, 18, 18)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(leftButton)
					.addComponent(rightButton)
					.addComponent(centreButton))
				.addGap(180, 180, 180))
		);
		pack();
	}//GEN-END:initComponents

	private void leftButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_leftButtonActionPerformed
	{ view.add( "left" ); next = true; }

	private void rightButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_rightButtonActionPerformed
	{view.add( "right" ); next = true; }

	private void centreButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_centreButtonActionPerformed
	{view.add( "centre" ); next = true; }

	/**
	 * Blocks the calling thread, polling every 100 ms, until a label button is pressed or the
	 * dialog is closed by its close box, after which no image waits and none gets a label. It must
	 * not run on the Swing event thread, or the button handlers could never run to end the wait.
	 */
	public boolean process( ImageZoomPanel izp, boolean single )
	{
		while( !next && isDisplayable() )
			try { Thread.sleep( 100 ); } catch( InterruptedException e ) {}
		// Cleared so the next image waits for its own press. A press made before process is called
		// releases that call at once.
		next = false;
		return true;
	}

	/**
	 * Writes every collected label to the file chosen in initialise. An I/O error is only reported
	 * in a dialog, and the dialog is disposed either way.
	 */
	public void finish()
	{
		try {
			// FileWriter replaces any existing contents of the chosen file.
			FileWriter fw = new FileWriter( f2 );
			try {
				for( int i = 0 ; i < view.size() ; i++ )
					fw.write( view.get( i ) + "\n" );
				fw.flush();
			} finally {
				fw.close();
			}
		} catch( IOException ex ) {
			javax.swing.JOptionPane.showMessageDialog( this, "Error opening output file: " + ex );
		}
		dispose();
	}

	/** Initialise this plugin. */
	public boolean initialise( PsychoMorphForm psychomorph )
	{
		// Ask the user for a destination file...
		JFileChooser chooser = PsychoMorphForm.setUpFileDialog(new JFileChooser(),
																									 "Text Files", "txt");
		int ok = chooser.showSaveDialog( this );
		f2 = chooser.getSelectedFile();
		// Cancelling the chooser or selecting nothing stops the batch before the dialog appears.
		if( f2 == null || ok != JFileChooser.APPROVE_OPTION )
			return false;

		// The dialog is modeless, so this returns at once and the buttons stay live while the
		// batch calls process.
		setVisible( true );

		return true;
	}
	public String getName()
	{
		return "Categorise Image";
	}
	/**
	 * No template or image is read or written; the label file is the only output.
	 */
	public boolean getReadTemplate()
	{
		return false;
	}
	public boolean getWriteTemplate()
	{
		return false;
	}
	public boolean getWriteImage()
	{
		return false;
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JButton centreButton;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JButton leftButton;
	private javax.swing.JButton rightButton;
	// End of variables declaration//GEN-END:variables
}
