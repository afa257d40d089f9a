package Braratia.psychomorph.batchable;

import Braratia.psychomorph.Batchable;
import Braratia.psychomorph.ImageZoomPanel;
import Braratia.psychomorph.PsychoMorphForm;

import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;

/**
 * A batchable module that allows the user to step through every
 * template and correct the locations of features
 */
public class BatchCorrectTemplate extends javax.swing.JDialog
	implements Batchable
{
	/**
	 * next releases one image. cancelled stays set for the rest of the batch, so every later
	 * process call returns without waiting.
	 */
	volatile boolean next = false, cancelled = false;

	/** Creates new form BatchCorrectTemplate */
	public BatchCorrectTemplate()
	{ initComponents(); }

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents()//GEN-BEGIN:initComponents
	{
		nextButton = new javax.swing.JButton();
		cancelButton = new javax.swing.JButton();
		jLabel1 = new javax.swing.JLabel();
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		nextButton.setText("Next");
		nextButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
						nextButtonActionPerformed(evt);
				}
		});

		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
						cancelButtonActionPerformed(evt);
				}
		});

		jLabel1.setText("Press next when template is corrected, or Cancel to quit.");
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
				.addComponent(nextButton)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 123, Short.MAX_VALUE)
				.addComponent(cancelButton)
				.addGap(93, 93, 93))
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 53, GroupLayout.PREFERRED_SIZE)
				.addGap(18, 18, 18)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(nextButton)
					.addComponent(cancelButton))
				.addGap(180, 180, 180))
		);
		pack();
	}//GEN-END:initComponents

	private void nextButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_nextButtonActionPerformed
	{ next = true; }

	private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_cancelButtonActionPerformed
	{ cancelled = true; }

	/**
	 * Blocks the batch thread, polling every 100 ms, until Next or Cancel is pressed or the dialog
	 * is closed by its close box, which acts as Cancel; the template can be edited in the panel
	 * meanwhile. It returns true even after Cancel, so the batch carries on without pausing.
	 */
	public boolean process( ImageZoomPanel izp, boolean single )
	{
		if( !cancelled )
		{
			while( !next && !cancelled && isDisplayable() )
				try { Thread.sleep( 100 ); } catch( InterruptedException e ) {}
			// Cleared so the next image waits for its own Next press.
			next = false;
		}
		return true;
	}

	public void finish()
	{
		dispose();
	}

	public String getName()
	{
		return "Correct Template";
	}

	public boolean initialise( PsychoMorphForm psychomorph )
	{
		// The dialog is modeless, so this returns at once and the buttons stay live during the
		// batch.
		setVisible( true );
		return true;
	}

	/**
	 * Asks the batch to read each template before process and write it back afterwards, so edits
	 * made during the pause are kept.
	 */
	public boolean getReadTemplate()
	{
		return true;
	}

	public boolean getWriteTemplate()
	{
		return true;
	}

	public boolean getWriteImage()
	{
		return false;
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JButton cancelButton;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JButton nextButton;
	// End of variables declaration//GEN-END:variables

}
