package Braratia.tensor;

import static org.junit.Assert.*;

import Braratia.DataBase.Dialogs;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * W4: every menu of TensorGUI on a 4 x 3 x 2 tensor (vectors of 4, 3 poses, 2 identities) and
 * two small vector sets, its dialogs answered in turn.
 */
public class TensorGUITest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File dir;

	File write(String name, String text) throws Exception
	{
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	File file(String name)
	{
		return new File(dir, name);
	}

	double[][] read(File f) throws Exception
	{
		List<String> lines = Files.readAllLines(f.toPath());
		double[][] rows = new double[lines.size()][];
		for (int i = 0; i < rows.length; i++)
		{
			String[] v = lines.get(i).trim().split("[\\s,]+");
			rows[i] = new double[v.length];
			for (int j = 0; j < v.length; j++)
				rows[i][j] = Double.parseDouble(v[j]);
		}
		return rows;
	}

	/** Clicks a menu item and answers its file and option dialogs in turn (Dialogs.answer). */
	void menu(TensorGUI gui, String item, File... files) throws Exception
	{
		Dialogs.press(gui, item);
		for (File f : files)
			Dialogs.answer(f);
		Dialogs.settle();
	}

	/** Types text into the showing TypeInDialog and presses Enter, which is OK. */
	void typeIn(String text) throws Exception
	{
		for (int tries = 0; tries < 400; tries++)
		{
			for (Window w : Window.getWindows())
				if (w instanceof Braratia.aam.TypeInDialog && w.isShowing())
				{
					JTextField field = findField(w);
					SwingUtilities.invokeAndWait(() -> {
						field.setText(text);
						field.postActionEvent();
					});
					return;
				}
			Thread.sleep(50);
		}
		fail("No TypeInDialog was shown");
	}

	static JTextField findField(Component c)
	{
		if (c instanceof JTextField)
			return (JTextField) c;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				if (findField(child) != null)
					return findField(child);
		return null;
	}

	@Test
	public void everyMenuRunsOnSmallFiles() throws Exception
	{
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		dir = tmp.getRoot();
		// x[k] at pose p, identity q: k + 2p + 3q(k%2) + 0.5pq, one row a sample, poses fastest
		StringBuilder ten = new StringBuilder("3\n4 3 2\n4 6\n"), data = new StringBuilder();
		for (int q = 0; q < 2; q++)
			for (int p = 0; p < 3; p++)
			{
				for (int k = 0; k < 4; k++)
				{
					double x = k + 2 * p + 3 * q * (k % 2) + 0.5 * p * q;
					ten.append(x + " ");
					data.append(x + ", ");
				}
				ten.append("\n");
				data.append("\n");
			}
		File tensor = write("tensor.txt", ten.toString());
		File samples = write("samples.csv", data.toString());
		TensorGUI gui = new TensorGUI();
		SwingUtilities.invokeAndWait(() -> gui.setVisible(true));

		// File: load the text tensor and save it back unchanged
		menu(gui, "loadMenuItem", tensor);
		assertArrayEquals(new int[] { 4, 3, 2 }, gui.t.dims);
		menu(gui, "saveMenuItem", file("saved.txt"));
		assertArrayEquals(read(tensor)[3], read(file("saved.txt"))[3], 0);

		// Operation: build, save and load the model, analyse the samples and reconstruct them
		menu(gui, "buildTensorMenuItem");
		assertEquals(2, gui.Umats.length);
		menu(gui, "saveMenuItem", file("model.ten"));
		double[][] W = gui.W;
		menu(gui, "loadMenuItem", file("model.ten"));
		for (int i = 0; i < W.length; i++)
			assertArrayEquals(W[i], gui.W[i], 1e-12);
		menu(gui, "analyseMenuItem", samples, file("params.txt"));
		menu(gui, "reconstructMenuItem", file("params.txt"), file("recon.csv"));
		double[][] in = read(samples), out = read(file("recon.csv"));
		for (int i = 0; i < in.length; i++)
			assertArrayEquals(in[i], out[i], 1e-6);

		// Split: the split matrix of two sets, then one set through it
		write("setA.csv", "1, 2, 0, 1\n2, 3, 1, 1\n0, 1, 2, 2\n");
		write("setB.csv", "5, 1, 1, 0\n6, 2, 0, 1\n4, 0, 3, 2\n");
		File sets = write("sets.txt", "setA.csv\nsetB.csv\n");
		menu(gui, "buildSplitMenuItem", sets, file("split.txt"));
		menu(gui, "analyseSplitMenuItem", file("setA.csv"), file("splitres.csv"), file("split.txt"));
		assertEquals(3, read(file("splitres.csv")).length);

		// AR: one subject moving at a steady pose speed, window 1 and an estimated constant
		StringBuilder seq = new StringBuilder();
		for (int t = 0; t < 6; t++)
			seq.append(t + ", " + 2 * t + ", 1, 1, 0\n");
		File subject = write("s1.csv", seq.toString());
		File list = write("list.txt", "s1.csv\n");
		Dialogs.press(gui, "trainARMenuItem");
		Dialogs.answer(list);
		Dialogs.answer(file("model.ar"));
		Dialogs.answer(null);
		typeIn("1");
		Dialogs.settle();
		menu(gui, "transformARMenuItem", subject, file("model.ar"), file("model.ar"), file("moved.csv"));
		double[][] moved = read(file("moved.csv")), orig = read(subject);
		for (int i = 0; i < orig.length; i++)
			assertArrayEquals(orig[i], moved[i], 1e-6);
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try
		{
			menu(gui, "testARMenuItem", list, file("model.ar"));
		}
		finally
		{
			System.setOut(stdout);
		}
		String[] lines = printed.toString().trim().split("\n");
		for (int i = lines.length - 5; i < lines.length; i++)
			for (String v : lines[i].split(",\\s*"))
				assertEquals(0, Double.parseDouble(v), 1e-6);

		// Operation: the matching sets become a 4 x 3 x 2 tensor with its model
		menu(gui, "makeMatchingSetsMenuItem", sets, file("matched.txt"));
		assertArrayEquals(new int[] { 4, 3, 2 }, gui.t.dims);
		assertEquals(1, gui.Umats.length);
		SwingUtilities.invokeAndWait(gui::dispose);
	}
}
