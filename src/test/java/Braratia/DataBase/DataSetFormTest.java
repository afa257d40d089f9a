/*
 * Drives the data set window through its menus, first loading a csv list and then scanning a
 * folder. It checks the table's rows, its columns and each row's colour. It needs a display, so it
 * is skipped when headless. Dialogs presses menu items by field name and answers each modal dialog
 * in the order the window opens them; settle then waits for the event thread to catch up.
 */
package Braratia.DataBase;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * W3: Load Batch File and Scan Directory each fill the panel, one row a record, coloured by the
 * status of its files.
 */
public class DataSetFormTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loadAndScanFillThePanel() throws Exception
	{
		// A failed assumption marks the test as skipped, not failed.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		for (String name : new String[] {"f1.jpg", "f1.tem", "f2.jpg", "g1.png"})
		{
			new File(tmp.getRoot(), name).createNewFile();
		}
		File list = new File(tmp.getRoot(), "list.csv");
		// f2.tem is never created, so row 1 gets the unknown colour, while both of row 0's files
		// exist.
		Files.write(list.toPath(), "image,template,age\nf1.jpg,f1.tem,20\nf2.jpg,f2.tem,30\n".getBytes());

		DataSetForm[] form = new DataSetForm[1];
		SwingUtilities.invokeAndWait(() -> {
			form[0] = new DataSetForm();
			form[0].setVisible(true);
		});
		DataSetPanel panel = (DataSetPanel) Dialogs.field(form[0], "batchDataPanel");
		JTable table = Dialogs.find(panel, JTable.class);

		Dialogs.press(form[0], "loadMenuItem");
		Dialogs.answer(list);
		Dialogs.settle();
		assertEquals(2, table.getRowCount());
		assertEquals(3, table.getColumnCount());
		assertEquals("age", table.getColumnName(2));
		// The age column comes back as the Double 30.0, not as text.
		assertEquals(30.0, table.getValueAt(1, 2));
		assertEquals(Batch.colour_exists, cellColour(table, 0));
		assertEquals(Batch.colour_unknown, cellColour(table, 1));

		// Scan with the first choices offered: .tem templates, .jpg images, pattern *.jpg.
		Dialogs.press(form[0], "scanDirectoryMenuItem");
		// The first answer names the scan list to write; the three null answers take each pane's
		// first option or initial value.
		Dialogs.answer(new File(tmp.getRoot(), "scan.txt"));
		Dialogs.answer(null);
		Dialogs.answer(null);
		Dialogs.answer(null);
		Dialogs.settle();
		Batch scanned = panel.getBatch();
		// Only f1.jpg and f2.jpg match *.jpg, so g1.png adds no record.
		assertEquals(2, scanned.size());
		assertEquals(2, table.getRowCount());
		SwingUtilities.invokeAndWait(() -> form[0].dispose());
	}

	private static Object cellColour(JTable table, int row)
	{
		// Reads the colour from the renderer prepared for column 0, as the table would draw it.
		return table.prepareRenderer(table.getCellRenderer(row, 0), row, 0).getForeground();
	}
}
