/*
 * Drives two RegressionForm windows with the Dialogs helpers. For each file, the browse button is
 * pressed and the chooser that opens is answered with a file. PLS and 95 are set directly on their
 * fields. Run, Save and Open are then pressed in turn, and every setting loaded into the second
 * form is compared with the first form's.
 */
package Braratia.Stats;

import static org.junit.Assert.*;

import Braratia.DataBase.Dialogs;

import java.awt.GraphicsEnvironment;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * W2: choose the two CSVs, PLS at 95 %, a model file and a statistics file, Run, Save the .prm and
 * Open it in a new form: every setting comes back.
 */
public class RegressionFormTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void runSaveAndOpenKeepEverySetting() throws Exception
	{
		// The forms need a display, so on a headless AWT the test is skipped rather than failed.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		File dir = tmp.getRoot();
		File x = StatsTestData.write(dir, "x.csv", StatsTestData.X);
		File y = StatsTestData.write(dir, "y.csv", StatsTestData.Y);
		File model = new File(dir, "model.prm");
		File stats = new File(dir, "stats.txt");
		File saved = new File(dir, "saved.prm");

		RegressionForm form = show();
		Dialogs.press(form, "independentFileBrowseButton");
		Dialogs.answer(x);
		Dialogs.press(form, "dependentFileBrowseButton");
		Dialogs.answer(y);
		// The field changes run through invokeAndWait, so they happen on the event thread and
		// finish before the next button press. The Runnable cannot throw checked exceptions from
		// the field lookups, so they are rethrown wrapped.
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				((JComboBox<?>) Dialogs.field(form, "preprocessingComboBox")).setSelectedIndex(2);
				((JTextField) Dialogs.field(form, "varianceExplainedTextField")).setText("95");
			}
			catch (Exception ex)
			{
				throw new RuntimeException(ex);
			}
		});
		Dialogs.press(form, "outputFileBrowseButton");
		Dialogs.answer(model);
		Dialogs.press(form, "outputStatisticsCheckBox");
		Dialogs.press(form, "statisticsFileBrowseButton");
		Dialogs.answer(stats);

		Dialogs.press(form, "runButton");
		String shown = Dialogs.answer(null);
		assertTrue(shown, shown.startsWith("Output from PLS."));
		assertTrue(shown, shown.contains("Target dependent variance to explain :0.95"));
		assertTrue(model.exists() && stats.exists());

		Dialogs.press(form, "saveButton");
		Dialogs.answer(saved);

		RegressionForm opened = show();
		Dialogs.press(opened, "openButton");
		Dialogs.answer(saved);
		Dialogs.settle();
		for (String name : new String[] {"independentFileTextBox", "dependentFileTextBox", "varianceExplainedTextField",
		  "outputFileTextField", "statisticsFileTextBox"})
		{
			JTextField field = (JTextField) Dialogs.field(opened, name);
			String expected = ((JTextField) Dialogs.field(form, name)).getText();
			// The variance is read back as a number, so the 95 typed into the first form shows as
			// 95.0 in the second. Every other text must match exactly.
			assertEquals(name, expected.equals("95") ? "95.0" : expected, field.getText());
			assertTrue(name, field.isEnabled());
		}
		assertEquals(2, ((JComboBox<?>) Dialogs.field(opened, "preprocessingComboBox")).getSelectedIndex());
		assertTrue(((JCheckBox) Dialogs.field(opened, "outputStatisticsCheckBox")).isSelected());
		SwingUtilities.invokeAndWait(() -> {
			form.dispose();
			opened.dispose();
		});
	}

	private static RegressionForm show() throws Exception
	{
		// The one-element array lets the lambda hand back the form it builds on the event thread.
		RegressionForm[] form = new RegressionForm[1];
		SwingUtilities.invokeAndWait(() -> {
			form[0] = new RegressionForm();
			form[0].setVisible(true);
		});
		return form[0];
	}
}
