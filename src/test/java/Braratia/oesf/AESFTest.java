package Braratia.oesf;

import static org.junit.Assert.*;

import Braratia.aam.CLMTest;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class AESFTest
{
	/** J29, run in its data folder (it reads the templates and writes errorsAESF2.txt there). */
	@Test
	public void j29BuildsAndTestsTheFilter() throws Exception
	{
		File dir = Files.createTempDirectory("aesf").toFile();
		Random r = new Random(5);
		try (PrintWriter train = new PrintWriter(new File(dir, "train.txt")); PrintWriter test = new PrintWriter(new File(dir, "test.txt")))
		{
			for (int i = 0; i < 12; i++)
			{
				CLMTest.writeFace(dir, "f" + i, r, true);
				(i < 10 ? train : test).println("f" + i + ".png f" + i + ".tem");
			}
		}
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp",
				System.getProperty("java.class.path"), "Braratia.oesf.AESF", "train.txt", "test.txt")
				.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "log.txt")).start();
		assertEquals(0, p.waitFor());
		assertTrue(new File(dir, "filterAESF.fimg").isFile());
		assertTrue(new File(dir, "resultAESF1.fimg").isFile());
		assertTrue(new File(dir, "resultAESF1.jpg").isFile());
		List<String> errors = Files.readAllLines(new File(dir, "errorsAESF2.txt").toPath());
		assertEquals(2, errors.size());
		// the peak lies within a tenth of the eye corners' distance of point 0
		for (String e : errors)
			assertTrue(e, Double.parseDouble(e.split(",")[1]) < 0.1);
	}
}
