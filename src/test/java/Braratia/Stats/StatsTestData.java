package Braratia.Stats;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Small data files for the statistics tests, and a runner for mains that read fixed names from
 * their working folder.
 */
public class StatsTestData
{
	/** Eight samples of four independent variables, and two dependent ones. */
	public static final String X = "7,7,13,7\n4,3,14,7\n10,5,12,5\n16,7,11,3\n13,3,10,3\n9,6,12,6\n11,4,13,4\n5,8,9,6\n";
	public static final String Y = "14,7\n10,7\n8,5\n2,4\n6,2\n9,6\n7,3\n12,8\n";

	public static File write(File dir, String name, String text) throws IOException
	{
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.US_ASCII));
		return f;
	}

	/** Six 16x12 colour JPEGs, face1.jpg to face6.jpg, each a different noisy colour. */
	public static void writeFaces(File dir) throws IOException
	{
		java.util.Random random = new java.util.Random(1);
		for (int i = 1; i <= 6; i++)
		{
			BufferedImage img = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 16; x++)
			{
				for (int y = 0; y < 12; y++)
				{
					int r = Math.min(255, i * 30 + random.nextInt(60));
					int g = Math.min(255, 200 - i * 20 + random.nextInt(50));
					int b = Math.min(255, i * 15 + random.nextInt(80));
					img.setRGB(x, y, (r << 16) | (g << 8) | b);
				}
			}
			ImageIO.write(img, "jpg", new File(dir, "face" + i + ".jpg"));
		}
	}

	/** Runs a main in a child JVM with dir as its working folder; returns its output. */
	public static String run(File dir, String mainClass, String... args) throws Exception
	{
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), mainClass));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0)
		{
			throw new AssertionError(mainClass + " failed:\n" + out);
		}
		return out;
	}
}
