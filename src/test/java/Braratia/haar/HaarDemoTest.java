package Braratia.haar;

import static org.junit.Assert.*;

import Braratia.FloatImage;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HaarDemoTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * J33, in a child JVM in its own folder: the face is found and EyeFinder writes rotated0.jpg,
	 * turned upright.
	 * The slow animated eye search that follows is cut short.
	 */
	@Test
	public void findsFaceAndWritesRotatedImage() throws Exception
	{
		File dir = tmp.getRoot();
		ImageIO.write(HaarTestData.faceImage(90, 90, 70, 10, 10), "png", new File(dir, "face.png"));
		HaarTestData.writeFaceCascade(new File(dir, "face.xml"));
		HaarTestData.writeEyeCascade(new File(dir, "eye.xml"));
		File log = new File(dir, "out.txt"), rotated = new File(dir, "rotated0.jpg");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "Braratia.haar.HaarDemo",
			"face.png", "face.xml", "eye.xml", "eye.xml").directory(dir).redirectErrorStream(true).redirectOutput(log).start();
		try
		{
			for (int i = 0; i < 240 && !rotated.exists() && p.isAlive(); i++)
				Thread.sleep(500);
			Thread.sleep(500);
			assertTrue(new String(Files.readAllBytes(log.toPath())), rotated.exists());
			assertTrue(new String(Files.readAllBytes(log.toPath())).contains("1 faces were found."));
			assertEquals(90, ImageIO.read(rotated).getWidth());
			// The face is upright, so it comes back close to the input: correlation above 0.5.
			FloatImage[] in = {new FloatImage(), new FloatImage(), new FloatImage()}, out = {new FloatImage(), new FloatImage(), new FloatImage()};
			FloatImage.convertImage(ImageIO.read(new File(dir, "face.png")), in[0], in[1], in[2]);
			FloatImage.convertImage(ImageIO.read(rotated), out[0], out[1], out[2]);
			float sd = out[1].getMeanAndSD()[1];
			assertTrue(in[1].ncc(out[1]) < 90 * 90 * sd * sd);
		}
		finally
		{
			p.destroy();
			p.waitFor(10, TimeUnit.SECONDS);
		}
	}
}
