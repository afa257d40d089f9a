/*
 * A Swing window that gathers the settings for a regression run and keeps them in one iniFile held
 * in the field rp. The settings are the independent and dependent CSV data files, optional PCA or
 * PLS preprocessing with a variance percentage, and output file names. The fill methods copy
 * values from child blocks of rp into the controls, and the getFrom methods write the controls
 * back, creating any missing child blocks. Each of those methods expects rp to be positioned
 * inside the RegressionModel block, and each leaves its child block again afterwards. Open parses
 * a .prm file into rp and fills the controls; Save and Run both copy the controls into
 * RegressionModel, then Save writes the file and Run passes rp to a Model and shows its
 * statistics. Before each file dialog the shared chooser is replaced by a new one that filters by
 * extension but keeps the last directory.
 */
package Braratia.Stats;

import Braratia.DataBase.iniFile;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.GroupLayout;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The settings shown on screen and the settings in rp are only synchronised at Open, Save and Run,
 * so edits made in the controls reach rp only when one of those buttons is used.
 */
public class RegressionForm extends JFrame {

    /**
     * Creates new form RegressionForm
     */
    public RegressionForm() {
        // Field initialisers run before this body, so rp already holds an empty iniFile when the
        // controls are built and the handlers can use it from the first click.
        initComponents();
    }

    /**
     * This method is called from within the constructor to initialise the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        independentVariablesButtonGroup = new javax.swing.ButtonGroup();
        indepenentRecordsButtonGroup = new javax.swing.ButtonGroup();
        dependentVariablesButtonGroup = new javax.swing.ButtonGroup();
        dependentRecordsButtonGroup = new javax.swing.ButtonGroup();
        // This chooser only supplies the starting directory: setUpFileDialog replaces it with a
        // fresh instance before every dialog is shown.
        jFileChooser1 = new javax.swing.JFileChooser();
        jPanel2 = new javax.swing.JPanel();
        independentFileTextBox = new javax.swing.JTextField();
        jLabel1 = new javax.swing.JLabel();
        independentFileBrowseButton = new javax.swing.JButton();
        jPanel3 = new javax.swing.JPanel();
        preprocessingComboBox = new javax.swing.JComboBox<>();
        varianceExplainedTextField = new javax.swing.JTextField();
        varianceExplainedLabel = new javax.swing.JLabel();
        jPanel6 = new javax.swing.JPanel();
        runButton = new javax.swing.JButton();
        openButton = new javax.swing.JButton();
        saveButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        jPanel7 = new javax.swing.JPanel();
        outputStatisticsCheckBox = new javax.swing.JCheckBox();
        outputFileTextField = new javax.swing.JTextField();
        outputFileBrowseButton = new javax.swing.JButton();
        jLabel5 = new javax.swing.JLabel();
        statisticsFileTextBox = new javax.swing.JTextField();
        statisticsFileBrowseButton = new javax.swing.JButton();
        jPanel5 = new javax.swing.JPanel();
        dependentFileTextBox = new javax.swing.JTextField();
        jLabel3 = new javax.swing.JLabel();
        dependentFileBrowseButton = new javax.swing.JButton();

        setTitle("Regression Model");
        setResizable(false);

        jPanel2.setBorder(javax.swing.BorderFactory.createTitledBorder("Independent Variable Details"));

        jLabel1.setText("Independent Variables");

        independentFileBrowseButton.setText("Browse...");
        independentFileBrowseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                independentFileBrowseButtonActionPerformed(evt);
            }
        });

        // Each data panel lays out a label, a text box fixed at 128 pixels wide and a browse
        // button in one row, aligned on their text baselines.
        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(independentFileTextBox, GroupLayout.PREFERRED_SIZE, 128, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(independentFileBrowseButton)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jLabel1)
                .addComponent(independentFileTextBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(independentFileBrowseButton))
        );

        jPanel3.setBorder(javax.swing.BorderFactory.createTitledBorder("Pre-processing"));

        // The item order is part of the file format: index 0, 1 and 2 are mapped to the stored
        // types "none", "PCA" and "PLS" in both fillPreprocessingPanel and
        // getFromPreprocessingPanel, so reordering these items means changing both methods.
        preprocessingComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "No preprocessing", "PCA", "PLS" }));
        preprocessingComboBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                preprocessingComboBoxActionPerformed(evt);
            }
        });

        // The field starts disabled because the combo box starts on "No preprocessing"; its text
        // is still saved while it is disabled.
        varianceExplainedTextField.setText("00");
        varianceExplainedTextField.setEnabled(false);
        // The verifier keeps focus in the field while its text does not parse as a number and
        // colours it red until it does.
        varianceExplainedTextField.setInputVerifier(new IntegerInputVerifier());

        varianceExplainedLabel.setText("% Variance Explained (Independent)");

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addComponent(preprocessingComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(varianceExplainedLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(varianceExplainedTextField, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(preprocessingComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(varianceExplainedLabel)
                .addComponent(varianceExplainedTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );

        jPanel6.setBorder(javax.swing.BorderFactory.createTitledBorder("Run"));

        runButton.setText("Run");
        runButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                runButtonActionPerformed(evt);
            }
        });

        openButton.setText("Open");
        openButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openButtonActionPerformed(evt);
            }
        });

        saveButton.setText("Save");
        saveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveButtonActionPerformed(evt);
            }
        });

        // The button labelled Close only hides the frame, so the same instance, with its rp and
        // control values, survives and can be shown again.
        cancelButton.setText("Close");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        GroupLayout jPanel6Layout = new GroupLayout(jPanel6);
        jPanel6.setLayout(jPanel6Layout);
        jPanel6Layout.setHorizontalGroup(
            jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel6Layout.createSequentialGroup()
                .addComponent(runButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(openButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(saveButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cancelButton)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel6Layout.setVerticalGroup(
            jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(runButton)
                .addComponent(openButton)
                .addComponent(saveButton)
                .addComponent(cancelButton))
        );

        jPanel7.setBorder(javax.swing.BorderFactory.createTitledBorder("Output"));

        outputStatisticsCheckBox.setText("Statistics");
        outputStatisticsCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                outputStatisticsCheckBoxActionPerformed(evt);
            }
        });

        outputFileBrowseButton.setText("Browse...");
        outputFileBrowseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                outputFileBrowseButtonActionPerformed(evt);
            }
        });

        jLabel5.setText("Model File");

        // The statistics file box and its browse button start disabled to match the unticked
        // checkbox; outputStatisticsCheckBoxActionPerformed keeps the three in step afterwards.
        statisticsFileTextBox.setEnabled(false);

        statisticsFileBrowseButton.setText("Browse...");
        statisticsFileBrowseButton.setEnabled(false);
        statisticsFileBrowseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                statisticsFileBrowseButtonActionPerformed(evt);
            }
        });

        GroupLayout jPanel7Layout = new GroupLayout(jPanel7);
        jPanel7.setLayout(jPanel7Layout);
        jPanel7Layout.setHorizontalGroup(
            jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel7Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel7Layout.createSequentialGroup()
                        .addComponent(jLabel5)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(outputFileTextField, GroupLayout.PREFERRED_SIZE, 128, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(outputFileBrowseButton))
                    .addGroup(jPanel7Layout.createSequentialGroup()
                        .addComponent(outputStatisticsCheckBox)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(statisticsFileTextBox, GroupLayout.PREFERRED_SIZE, 128, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(statisticsFileBrowseButton)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // The gap between the two output rows is at least 28 pixels and may stretch, which is why
        // this panel alone is allowed to grow vertically in the frame layout.
        jPanel7Layout.setVerticalGroup(
            jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel7Layout.createSequentialGroup()
                .addGroup(jPanel7Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel5)
                    .addComponent(outputFileTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(outputFileBrowseButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 28, Short.MAX_VALUE)
                .addGroup(jPanel7Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(outputStatisticsCheckBox)
                    .addComponent(statisticsFileTextBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(statisticsFileBrowseButton))
                )
        );

        jPanel5.setBorder(javax.swing.BorderFactory.createTitledBorder("Dependent Variable Details"));

        jLabel3.setText("Dependent Variables");

        dependentFileBrowseButton.setText("Browse...");
        dependentFileBrowseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dependentFileBrowseButtonActionPerformed(evt);
            }
        });

        GroupLayout jPanel5Layout = new GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        jPanel5Layout.setHorizontalGroup(
            jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel3)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(dependentFileTextBox, GroupLayout.PREFERRED_SIZE, 128, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(dependentFileBrowseButton)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel5Layout.setVerticalGroup(
            jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jLabel3)
                .addComponent(dependentFileTextBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(dependentFileBrowseButton))
        );

        // Panels are stacked top to bottom as independent data, dependent data, pre-processing,
        // output and run, all stretched to the same width.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jPanel5, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jPanel7, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jPanel6, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel7, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel6, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );

        // pack sizes the frame to its preferred layout; together with setResizable(false) that
        // size stays fixed.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Lets the user pick the independent data file; only an approved choice changes the text box,
     * and if the canonical path cannot be resolved an error dialog is shown and the box keeps its
     * old text.
     */
    private void independentFileBrowseButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_independentFileBrowseButtonActionPerformed
        // Must come before showOpenDialog, because it replaces jFileChooser1 and the dialog must
        // be shown on the new instance that carries the CSV filter.
        setUpFileDialog("Open independent variable data (*.csv)", "csv");        
        int res = jFileChooser1.showOpenDialog(this);

        if (res != JFileChooser.APPROVE_OPTION) {
            return;
        }
        try {
            independentFileTextBox.setText(jFileChooser1.getSelectedFile().getCanonicalPath());
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, "Error: " + ex, "Error browsing for file",
                    JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        }
    }//GEN-LAST:event_independentFileBrowseButtonActionPerformed

    /**
     * Reads a saved regression model into rp and copies its settings into the controls.
     */
    private void openButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_openButtonActionPerformed
        setUpFileDialog("Open regression model (*.prm)", "prm");
        int res = jFileChooser1.showOpenDialog(this);

        if (res != JFileChooser.APPROVE_OPTION) {
            return;
        }

        File prmFile = jFileChooser1.getSelectedFile();
        try {
            // rp is replaced by the parsed file before anything is checked, so a file without a
            // RegressionModel block discards the old settings in rp while the controls keep
            // showing their current values.
            rp = new iniFile(prmFile);
            // load changes nothing when the block's type is not "RegressionForm"; its return value
            // is not used here.
            if (rp.hasBlock("RegressionModel")) {
                rp.enterBlock("RegressionModel");
                load(rp);
                rp.leaveBlock();
            }
        } catch (FileNotFoundException ex) {
            JOptionPane.showMessageDialog(this, "Error: " + ex, "Error loading INI File",
                    JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
            // After a missing file or a parse error rp becomes an empty iniFile, so the next Save
            // or Run rebuilds every block from the controls.
            rp = new iniFile();
        } catch (iniFile.IniFileException ex) {
            JOptionPane.showMessageDialog(this, "Error: " + ex, "Error reading INI File",
                    JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
            rp = new iniFile();
        }
    }//GEN-LAST:event_openButtonActionPerformed

    /**
     * Same steps as the independent browse handler, but fills the dependent data text box.
     */
    private void dependentFileBrowseButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_dependentFileBrowseButtonActionPerformed
        setUpFileDialog("Open dependent variable data (*.csv)", "csv");
        int res = jFileChooser1.showOpenDialog(this);

        if (res != JFileChooser.APPROVE_OPTION) {
            return;
        }
        try {
            dependentFileTextBox.setText(jFileChooser1.getSelectedFile().getCanonicalPath());
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, "Error: " + ex, "Error browsing for file",
                    JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        }
    }//GEN-LAST:event_dependentFileBrowseButtonActionPerformed

    /**
     * Writes the current control values to a .prm file chosen by the user; a cancelled dialog
     * returns before rp is touched.
     */
    private void saveButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_saveButtonActionPerformed
        setUpFileDialog("Save regression model (*.prm)", "prm");
        int res = jFileChooser1.showSaveDialog(this);
        if (res != JFileChooser.APPROVE_OPTION) {
            return;
        }
        // Moving to the root first means the RegressionModel lookup works wherever an earlier call
        // left the position in rp.
        rp.enterRootBlock(true);
        if (!rp.hasBlock("RegressionModel")) {
            // The block is created with type "RegressionForm", the type that load and save check
            // for, so a file saved here can be read back by Open.
            rp.createBlock("RegressionModel", "RegressionForm");
        }
        rp.enterBlock("RegressionModel");
        // getFromAll only creates blocks and sets keys, so other content already in rp, such as
        // results stored by an earlier Run, is not removed by this step.
        getFromAll();
        // Leaving the block before writing puts rp back at the level it was entered from, the same
        // position that runButtonActionPerformed leaves it in.
        rp.leaveBlock();

        try {
            // Only a FileNotFoundException from writing is reported to the user here.
            rp.write(jFileChooser1.getSelectedFile());
        } catch (FileNotFoundException ex) {
            JOptionPane.showMessageDialog(this, "Error: " + ex, "Error saving INI File",
                    JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        }
    }//GEN-LAST:event_saveButtonActionPerformed

    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
        this.setVisible(false);
    }//GEN-LAST:event_cancelButtonActionPerformed

    /**
     * Runs a regression from the settings currently on screen and shows the statistics the model
     * produces.
     */
    private void runButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_runButtonActionPerformed
        // A new Model is built on every run, so no state carries over from a previous run except
        // what is stored in rp.
        Model model = new Model();
        rp.enterRootBlock(true);
        if (!rp.hasBlock("RegressionModel")) {
            rp.createBlock("RegressionModel", "RegressionForm");
        }
        rp.enterBlock("RegressionModel");
        // Copying the controls in before initialising means the run uses what is on screen, not
        // what was last saved.
        getFromAll();
        try {
            // The model reads its settings from rp while rp is positioned inside RegressionModel;
            // a false result ends the run silently after restoring the position.
            if (!model.initialiseFromIniFile(rp)){
                rp.leaveBlock();
                return;
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Error: " + ex, "Error saving processing model",
                    JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
            // Every way out of this method calls leaveBlock once, matching the single enterBlock
            // above.
            rp.leaveBlock();
            return;
        }
        try {
            model.run();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Error: " + ex, "Error saving processing model",
                    JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        }
        rp.leaveBlock();
        // Called after leaveBlock, so the model's results are passed to rp at the level above
        // RegressionModel under the name "Model"; a later Save writes the whole of rp.
        model.write(rp, "Model");
        
        // Shown in a scrolling area sized 350 by 150 pixels, so long statistics output stays
        // inside a fixed-size dialog. It is reached even when the run threw.
        JTextArea pane = new JTextArea(model.outputStatistics().toString());
        JScrollPane scrollPane = new JScrollPane(pane);
        scrollPane.setPreferredSize(new Dimension(350, 150));        
        JOptionPane.showMessageDialog(this, scrollPane, 
                "Regression Output", JOptionPane.INFORMATION_MESSAGE);
    }//GEN-LAST:event_runButtonActionPerformed

    /**
     * A save dialog is used because the model output file need not exist yet; the handler only
     * records the chosen path, it writes nothing.
     */
    private void outputFileBrowseButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_outputFileBrowseButtonActionPerformed
        setUpFileDialog("Output file name (*.prm)", "prm");
        int res = jFileChooser1.showSaveDialog(this);

        if (res != JFileChooser.APPROVE_OPTION) {
            return;
        }

        try {
            outputFileTextField.setText(jFileChooser1.getSelectedFile().getCanonicalPath());
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, "Error: " + ex, "Error browsing for file",
                    JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        }
    }//GEN-LAST:event_outputFileBrowseButtonActionPerformed

    /**
     * Same pattern as the output file browse handler, filtered to .txt, for the statistics file
     * name.
     */
    private void statisticsFileBrowseButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_statisticsFileBrowseButtonActionPerformed
        setUpFileDialog("Output statistics file name (*.txt)", "txt");
        int res = jFileChooser1.showSaveDialog(this);

        if (res != JFileChooser.APPROVE_OPTION) {
            return;
        }

        try {
            statisticsFileTextBox.setText(jFileChooser1.getSelectedFile().getCanonicalPath());
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, "Error: " + ex, "Error browsing for file",
                    JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        }
    }//GEN-LAST:event_statisticsFileBrowseButtonActionPerformed

    /**
     * fillOutputPanel calls this with a null event, so the body must keep relying only on the
     * checkbox state and never on evt.
     */
    private void outputStatisticsCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_outputStatisticsCheckBoxActionPerformed
        statisticsFileTextBox.setEnabled(outputStatisticsCheckBox.isSelected());
        statisticsFileBrowseButton.setEnabled(outputStatisticsCheckBox.isSelected());
    }//GEN-LAST:event_outputStatisticsCheckBoxActionPerformed

    private void preprocessingComboBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_preprocessingComboBoxActionPerformed
        // Enables the variance field and label for PCA or PLS. The selection reaches rp when the
        // model is saved or run.
        boolean displayBox = preprocessingComboBox.getSelectedIndex() != 0;
        varianceExplainedTextField.setEnabled(displayBox);
        varianceExplainedLabel.setEnabled(displayBox);
    }//GEN-LAST:event_preprocessingComboBoxActionPerformed
    
    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            // The form is built and shown on the event dispatch thread, as Swing requires for
            // creating components.
            public void run() {
                new RegressionForm().setVisible(true);
            }
        });
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton cancelButton;
    private javax.swing.JButton dependentFileBrowseButton;
    private javax.swing.JTextField dependentFileTextBox;
    private javax.swing.ButtonGroup dependentRecordsButtonGroup;
    private javax.swing.ButtonGroup dependentVariablesButtonGroup;
    private javax.swing.JButton independentFileBrowseButton;
    private javax.swing.JTextField independentFileTextBox;
    private javax.swing.ButtonGroup independentVariablesButtonGroup;
    private javax.swing.ButtonGroup indepenentRecordsButtonGroup;
    /**
     * Replaced by every call to setUpFileDialog, so handlers must read it only after that call and
     * never keep a reference across calls.
     */
    private javax.swing.JFileChooser jFileChooser1;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JPanel jPanel6;
    private javax.swing.JPanel jPanel7;
    private javax.swing.JButton openButton;
    private javax.swing.JButton outputFileBrowseButton;
    private javax.swing.JTextField outputFileTextField;
    private javax.swing.JCheckBox outputStatisticsCheckBox;
    private javax.swing.JComboBox preprocessingComboBox;
    private javax.swing.JButton runButton;
    private javax.swing.JButton saveButton;
    private javax.swing.JButton statisticsFileBrowseButton;
    private javax.swing.JTextField statisticsFileTextBox;
    private javax.swing.JLabel varianceExplainedLabel;
    private javax.swing.JTextField varianceExplainedTextField;
    // End of variables declaration//GEN-END:variables
    
    
    iniFile rp = new iniFile();

    /**
     * Checks the type of in's current block, but fillAll reads from rp, so callers pass rp itself
     * positioned in the RegressionModel block, as openButtonActionPerformed does; a read error is
     * shown in a dialog and gives false.
     */
    public boolean load(iniFile in) {
        if (!in.getBlockType().equals("RegressionForm")) {
            return false;
        }
        try {
            fillAll();
        }
        catch (iniFile.IniFileException ex){
            JOptionPane.showMessageDialog(this, "Error: " + ex, "Error loading INI File",
                    JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * The same type check as load, after which getFromAll writes the controls into rp; true means
     * every panel was written.
     */
    public boolean save(iniFile in) {
        if (!in.getBlockType().equals("RegressionForm")) {
            return false;
        }
        try {
            getFromAll();
        }
        catch (iniFile.IniFileException ex){
            JOptionPane.showMessageDialog(this, "Error: " + ex, "Error loading INI File",
                    JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * When rp has no IndependentVariables block the text box keeps its current value.
     */
    protected void fillIndependentPanel() {
        if (!rp.hasBlock("IndependentVariables")) {
            return;
        }
        rp.enterBlock("IndependentVariables");

        independentFileTextBox.setText(rp.getString("fileName"));

        rp.leaveBlock();
    }

    /**
     * Creates the block with type "DataDescription" on first use and then overwrites only
     * fileName, leaving any other keys in it untouched.
     */
    protected void getFromIndependentPanel() {
        if (!rp.hasBlock("IndependentVariables")) {
            rp.createBlock("IndependentVariables", "DataDescription");
        }
        rp.enterBlock("IndependentVariables");

        rp.set("fileName", independentFileTextBox.getText());

         // Makes sure an empty-typed VariableSelection child exists inside IndependentVariables;
         // nothing in this form ever writes keys into it.
         if (!rp.hasBlock("VariableSelection")) {
            rp.createBlock("VariableSelection", "");
        }
        rp.leaveBlock();
    }

    /**
     * Mirrors fillIndependentPanel for the DependentVariables block.
     */
    protected void fillDependentPanel() {
        if (!rp.hasBlock("DependentVariables")) {
            return;
        }
        rp.enterBlock("DependentVariables");

        dependentFileTextBox.setText(rp.getString("fileName"));

        rp.leaveBlock();
    }

    /**
     * Mirrors getFromIndependentPanel, but creates no VariableSelection child.
     */
    protected void getFromDependentPanel() {
        if (!rp.hasBlock("DependentVariables")) {
            rp.createBlock("DependentVariables", "DataDescription");
        }
        rp.enterBlock("DependentVariables");

        rp.set("fileName", dependentFileTextBox.getText());

        rp.leaveBlock();
    }

    /**
     * Shows the stored preprocessing type and variance; a missing Preprocessor block leaves the
     * controls as they are.
     */
    protected void fillPreprocessingPanel() {
        if (!rp.hasBlock("Preprocessor")) {
            return;
        }
        rp.enterBlock("Preprocessor");

        String type = rp.getString("type");
        boolean displayBox = false;
        int index = 0;
        // Any type other than "PCA" or "PLS", including "none" and unknown strings, ends up as
        // index 0 with the variance controls disabled.
        if (type.equals("none")) {
            index = 0;
        } else if (type.equals("PCA")) {
            displayBox= true;
            index = 1;
        } else if (type.equals("PLS")) {
            displayBox= true;
            index = 2;
        }
        // The variance is shown before setSelectedIndex, whose combo listener only updates which
        // controls are enabled.
        if (rp.hasVariable("varianceExplained")){
            double varianceExplained =rp.getDouble("varianceExplained");
            // The value is stored as a fraction and shown as a percentage: a stored 0.5 is shown
            // as "50.0".
            varianceExplainedTextField.setText(Double.toString(varianceExplained * 100.0));
        }
        else  {
            // With no stored variance the field shows "0".
            varianceExplainedTextField.setText("0");
        }
        preprocessingComboBox.setSelectedIndex(index);
        // Enablement is set directly from the loaded type here, so the controls match the file
        // whatever the combo box listener does.
        varianceExplainedTextField.setEnabled(displayBox);
        varianceExplainedLabel.setEnabled(displayBox);
        
        rp.leaveBlock();
    }

    protected void getFromPreprocessingPanel() {

        if (!rp.hasBlock("Preprocessor")) {
            rp.createBlock("Preprocessor", "");
        }
        rp.enterBlock("Preprocessor");
        // Index 0, 1 and 2 give "none", "PCA" and "PLS"; any other index, such as -1 for no
        // selection, keeps the default "none".
        int index = preprocessingComboBox.getSelectedIndex();
        String type = "none";
        switch (index) {
            case 0:
                type = "none";
                break;
            case 1:
                type = "PCA";
                break;
            case 2:
                type = "PLS";
                break;
        }
        rp.set("type", type);
        // performCorrelationCheck has no control on this form and is written as false on every
        // save or run.
        rp.set("performCorrelationCheck", false);
        try {
            // The entered percentage is divided by 100 to get the stored fraction: "95" is stored
            // as 0.95.
            double testInput = Double.parseDouble(varianceExplainedTextField.getText());
            rp.set("varianceExplained", testInput / 100.0);
        }
        catch (NumberFormatException ex){
            // Text that is not a number is stored as 1.0, a full 100 percent; this also applies
            // when the field is disabled and holds its initial "00" only if parsing fails.
            rp.set("varianceExplained", 1.0);            
        }

        rp.leaveBlock();
    }

    protected void fillRegressionPanel() {
    }

    /**
     * index is fixed at 0, so the Regressor block always receives the type
     * "MultilinearOrdinaryLeastSquares".
     */
    protected void getFromRegressionPanel() {

        if (!rp.hasBlock("Regressor")) {
            rp.createBlock("Regressor", "");
        }
        rp.enterBlock("Regressor");
        int index = 0;
        String type = "MultilinearOrdinaryLeastSquares";
        switch (index) {
            case 0:
                type = "MultilinearOrdinaryLeastSquares";
                break;
        }

        rp.set("type", type);

        rp.leaveBlock();
    }

    /**
     * Restores the output settings when an Output block exists; otherwise the controls keep their
     * values.
     */
    protected void fillOutputPanel() {
        if (!rp.hasBlock("Output")) {
            return;
        }
        rp.enterBlock("Output");

        // An IniFileException from any of these reads skips the remaining ones and is ignored, so
        // later controls keep their old values; leaveBlock below still runs and restores the
        // position.
        try {
            outputStatisticsCheckBox.setSelected(rp.getBoolean("outputStatistics"));
            // setSelected fires no action event, so the file controls are matched to it here.
            outputStatisticsCheckBoxActionPerformed(null);
            outputFileTextField.setText(rp.getString("fileName"));
            statisticsFileTextBox.setText(rp.getString("statisticsFileName"));
        }
        catch (iniFile.IniFileException e) {
            // Do nothing
        }
        rp.leaveBlock();
    }

    protected void getFromOutputPanel() {
        if (!rp.hasBlock("Output")) {
            // Created with type "DataDescription"; all three keys are rewritten on every call,
            // including the statistics file name while its controls are disabled.
            rp.createBlock("Output", "DataDescription");
        }
        rp.enterBlock("Output");

        rp.set("outputStatistics", outputStatisticsCheckBox.isSelected());
        rp.set("fileName", outputFileTextField.getText());
        rp.set("statisticsFileName",statisticsFileTextBox.getText());
            
        rp.leaveBlock();
    }

    /**
     * There is no fill step for the regressor, because its type has no control on this form.
     */
    protected void fillAll() {
        fillIndependentPanel();
        fillDependentPanel();
        fillPreprocessingPanel();
        fillOutputPanel();
    }

    /**
     * Each step enters and leaves its own child block, so the steps do not depend on each other,
     * but all of them need rp positioned in RegressionModel beforehand.
     */
    protected void getFromAll() {
        getFromIndependentPanel();
        getFromDependentPanel();
        getFromPreprocessingPanel();
        getFromRegressionPanel();
        getFromOutputPanel();        
    }

    /**
     * Creates a new file chooser with the given file filter, keeping the
     * current directory of the old one.
     */
    public static JFileChooser setUpFileDialog(JFileChooser jFileChooser1, String type, String... exts) {
        // A new chooser is built rather than the old one being reconfigured, so the old filter and
        // selected file are dropped and only the current directory is carried over.
        FileNameExtensionFilter filter = new FileNameExtensionFilter(type, exts);
        File curDir = jFileChooser1.getCurrentDirectory();
        // Only the parameter is reassigned, so callers must use the returned chooser.
        jFileChooser1 = new JFileChooser();
        jFileChooser1.setCurrentDirectory(curDir);
        jFileChooser1.setFileFilter(filter);
        return jFileChooser1;
    }

    /**
     * Replaces this form's file chooser with a new one using the given file
     * filter, keeping the current directory.
     */
    public JFileChooser setUpFileDialog(String type, String... exts) {
        // Storing the result in the field is what makes the handlers' showOpenDialog and
        // showSaveDialog calls use the new filter.
        jFileChooser1 = setUpFileDialog(jFileChooser1, type, exts);
        return jFileChooser1;
    }
    
    /**
     * Accepts any text that Double.parseDouble accepts, such as "12.5" or "1e2", painting the
     * field white, and paints it red on failure, which keeps focus in the field.
     */
    private class IntegerInputVerifier extends InputVerifier {
 
        @Override
        public boolean verify(JComponent input) {
            if (input instanceof JTextField) {
                JTextField field = (JTextField)input;
                
                String in = field.getText();
                try {
                    Double.parseDouble(in);
                    field.setBackground(Color.white);
                    return true;
                }
                catch (NumberFormatException ex){
                    field.setBackground(Color.red);
                    return false;
                }
                
            }
            // Components other than text fields are never accepted.
            return false;
        }
    }
}
