package Braratia.psychomorph;

import static org.junit.Assert.*;

import Braratia.DataBase.Dialogs;
import Braratia.FloatImage;
import Braratia.PCA;
import Braratia.Template;
import Braratia.mdl.FaceTestData;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * W7: each plug-in run from PsychoMorphForm's menus through its batch loop over three small faces
 * (pairs.txt: image and template a line), and a Plugin loaded and unloaded by class name.
 */
public class PsychoMorphFormTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File dir, list;
	PsychoMorphForm form;

	@Before
	public void setUp() throws Exception
	{
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		dir = tmp.getRoot();
		FaceTestData.write(dir, 64, 64, 3);
		list = new File(dir, "pairs.txt");
		SwingUtilities.invokeAndWait(() -> {
			form = new PsychoMorphForm();
			form.setVisible(true);
		});
	}

	@After
	public void tearDown() throws Exception
	{
		if (form != null)
			SwingUtilities.invokeAndWait(() -> form.dispose());
	}

	/** Presses a menu item and answers its dialogs: a File for a chooser, a String for an input, null for the first choice. */
	void run(String item, Object... answers) throws Exception
	{
		Dialogs.press(form, item);
		for (Object a : answers)
		{
			if (a instanceof String)
				type((String) a);
			else
				Dialogs.answer((File) a);
		}
		Dialogs.settle();
	}

	/** Waits for the batch started last to finish. */
	void join() throws Exception
	{
		Thread t = form.batchThread;
		t.join(60000);
		assertFalse(t.isAlive());
	}

	/** Answers the next input dialog with value. */
	public static void type(String value) throws Exception
	{
		for (int tries = 0; tries < 400; tries++)
		{
			for (Window w : Window.getWindows())
			{
				JOptionPane pane = w instanceof JDialog && w.isShowing() ? findPane(w) : null;
				if (pane != null)
				{
					SwingUtilities.invokeAndWait(() -> {
						pane.setInputValue(value);
						pane.setValue(JOptionPane.OK_OPTION);
					});
					while (w.isShowing())
						Thread.sleep(20);
					return;
				}
			}
			Thread.sleep(50);
		}
		fail("No input dialog was shown");
	}

	static JOptionPane findPane(Window w)
	{
		for (java.awt.Component c : ((JDialog) w).getContentPane().getComponents())
			if (c instanceof JOptionPane)
				return (JOptionPane) c;
		return null;
	}

	static List<String> lines(File f) throws Exception
	{
		return Files.readAllLines(f.toPath());
	}

	/** The showing dialog of the given type. */
	static <T> T dialog(Class<T> type) throws Exception
	{
		for (int tries = 0; tries < 400; tries++)
		{
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					return type.cast(w);
			Thread.sleep(50);
		}
		throw new AssertionError("No " + type.getSimpleName());
	}

	/** Presses button of the plug-in's dialog, once process has taken the press before it. */
	static void pressWhenWaiting(Object plugin, String button) throws Exception
	{
		while ((Boolean) Dialogs.field(plugin, "next"))
			Thread.sleep(20);
		Dialogs.press(plugin, button);
		Dialogs.settle();
	}

	@Test
	public void vectoriseWritesOneRowPerImage() throws Exception
	{
		File csv = new File(dir, "vectors.csv");
		run("vectoriseItem", list, null, csv);	// the first choice: images only
		join();
		List<String> rows = lines(csv);
		assertEquals(3, rows.size());
		assertEquals(64 * 64 * 3, rows.get(2).split(",").length);
	}

	@Test
	public void categoriseAndCorrectWaitForTheirButtons() throws Exception
	{
		File labels = new File(dir, "labels.txt");
		run("categoriseItem", list, labels);
		Object cat = dialog(Braratia.psychomorph.batchable.BatchCategoriseImage.class);
		for (String b : new String[] {"leftButton", "centreButton", "rightButton"})
			pressWhenWaiting(cat, b);
		join();
		assertEquals(List.of("left", "centre", "right"), lines(labels));

		Template before = new Template();
		before.read(new File(dir, "face0.tem").getPath());
		run("correctTemplateItem", list);
		Object corr = dialog(Braratia.psychomorph.batchable.BatchCorrectTemplate.class);
		while (form.getLeftImagePanel().getTemplate() == null)
			Thread.sleep(20);
		ImageZoomPanel panel = form.getLeftImagePanel();
		double zoom = panel.getZoom();
		Point2D.Float eye = panel.getTemplate().getPoint(0);
		SwingUtilities.invokeAndWait(() -> {	// the edit made in the panel: point 0 dragged 3 pixels right
			for (int[] at : new int[][] {{MouseEvent.MOUSE_PRESSED, 0}, {MouseEvent.MOUSE_DRAGGED, 3}})
				panel.dispatchEvent(new MouseEvent(panel, at[0], 0, MouseEvent.BUTTON1_DOWN_MASK,
					(int) Math.round((eye.x + at[1]) * zoom), (int) Math.round(eye.y * zoom), 1, false, MouseEvent.BUTTON1));
		});
		for (int i = 0; i < 3; i++)
			pressWhenWaiting(corr, "nextButton");
		join();
		Template after = new Template(), kept = new Template();
		assertTrue(after.read(new File(dir, "face0.tem").getPath()));
		assertTrue(kept.read(new File(dir, "face0.tem.bak").getPath()));
		assertEquals(before.getPoint(0).x + 3, after.getPoint(0).x, 1 / zoom);
		assertEquals(before.getPoint(0).x, kept.getPoint(0).x, 1e-4);
		assertEquals(before.getPoint(5).y, after.getPoint(5).y, 1e-4);

		// closing either dialog by its close box ends the batch instead of waiting for ever
		File fewer = new File(dir, "fewer.txt");
		run("categoriseItem", list, fewer);
		cat = dialog(Braratia.psychomorph.batchable.BatchCategoriseImage.class);
		pressWhenWaiting(cat, "leftButton");
		closeBox((Window) cat);
		assertEquals(List.of("left"), lines(fewer));
		run("correctTemplateItem", list);
		closeBox(dialog(Braratia.psychomorph.batchable.BatchCorrectTemplate.class));
	}

	/** Closes w by its close box, then waits for the batch to end. */
	void closeBox(Window w) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
		join();
	}

	/** ImagePCA writes images.pci; ImagePCAAnalyse reads it back and the faces are rebuilt from their weights. */
	@Test
	public void imagePCAThenAnalyse() throws Exception
	{
		run("openRightItem", new File(dir, "face0.jpg"), new File(dir, "face0.tem"));	// output size 64 x 64
		File out = tmp.newFolder("pca");
		run("imagePCAItem", list, out, "0.999", null);	// no mask
		join();
		List<String> pci = lines(new File(out, "images.pci"));
		assertEquals("Version 1", pci.get(0));
		assertEquals("2", pci.get(5));	// three faces span two components
		assertEquals(6 + 2 * 4, pci.size());
		assertTrue(new File(out, "pcaB1.fimg").exists());
		assertFalse(new File(out, "tmp_0_0.fimg").exists());

		form.pcaSaveResidualsItem.setSelected(true);
		File weights = new File(out, "weights.csv");
		run("imagePCAAnalyseItem", list, new File(out, "images.pci"), null, weights);
		join();
		List<String> rows = lines(weights);
		assertEquals(3, rows.size());
		double sum = 0;
		for (String row : rows)
		{
			String[] w = row.split(",");
			assertEquals(3, w.length);	// two weights, each followed by ", "
			sum += Double.parseDouble(w[0]);
			assertTrue(Math.abs(Double.parseDouble(w[0])) > 1);
		}
		assertEquals(0, sum, 1);	// about the average
		for (int k = 0; k < 3; k++)
		{
			FloatImage res = new FloatImage();
			assertTrue(res.read(new File(out, "pcaResidual1_" + k + ".fimg").getPath()));
			assertEquals(64, res.getWidth());
			for (float v : res.getData())
				assertEquals(0, v, 0.05);
		}
		// The warped image is saved, and the input kept beside it.
		assertTrue(new File(dir, "face1.jpg.bak").exists());
	}

	@Test
	public void shapePCAAnalyseWritesPoseAndWeights() throws Exception
	{
		ArrayList<Template> tems = new ArrayList<>();
		for (int i = 0; i < 6; i++)
			tems.add(FaceTestData.template(64, 64, i));
		PCA pca = new PCA();
		Template av = pca.build(tems, 2, null);
		av.write(new File(dir, "model.tem").getPath());
		pca.writeBinary(new File(dir, "model.pca").getPath());
		try (PrintWriter pw = new PrintWriter(new File(dir, "model.asm")))
		{
			pw.println("template model.tem\npca model.pca\nnormalisation 2\nnormpoints 0 1");
		}
		File out = new File(dir, "shape.csv");
		run("shapePCAAnalyseItem", list, new File(dir, "model.asm"), "0.99", out);
		join();
		List<String> rows = lines(out);
		assertEquals(3, rows.size());
		float[] expected = FaceTestData.template(64, 64, 1).getPCAandNormParameters(pca, av, 2, null);
		String[] got = rows.get(1).split(",");
		assertTrue(got.length - 1 > 4);	// pose, then the shape weights
		for (int i = 0; i < got.length - 1; i++)
			assertEquals(expected[i], Double.parseDouble(got[i]), 1e-3);
	}

	/** An Options item only changes its setting: it starts no batch and opens no dialog. */
	@Test
	public void optionItemsOnlySetTheirOption() throws Exception
	{
		SwingUtilities.invokeLater(() -> {
			form.pcaSaveResidualsItem.doClick();
			form.warpItems[2].doClick();
		});
		Dialogs.settle();
		Thread.sleep(300);
		for (Window w : Window.getWindows())
			assertFalse(w instanceof JDialog && w.isShowing());
		assertTrue(form.getPCASaveResiduals());
		assertEquals(2, form.getWarpType());
	}

	@Test
	public void pluginAddsAndRemovesItsMenu() throws Exception
	{
		JMenuBar bar = form.getJMenuBar();
		int menus = bar.getMenuCount();
		run("loadPluginItem", "Braratia.psychomorph.batchable.AddMenuTest");
		assertEquals(menus + 1, bar.getMenuCount());
		assertEquals("Boo!", bar.getMenu(menus).getText());
		run("unloadPluginItem", (Object) null);	// the first (only) plug-in
		assertEquals(menus, bar.getMenuCount());
	}
}
