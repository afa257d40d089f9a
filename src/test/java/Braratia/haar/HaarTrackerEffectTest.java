/*
 * Packs a synthetic face into a JMF byte buffer and passes it through HaarTrackerEffect. The
 * formats are negotiated in the order a processor uses: input check, then output formats, then
 * setInputFormat and setOutputFormat, then process. The output is turned back into an image, and
 * the bounding box of its pure red pixels must match the face.
 */
package Braratia.haar;

import static org.junit.Assert.*;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.media.Buffer;
import javax.media.Effect;
import javax.media.Format;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;
import javax.media.util.BufferToImage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * P1: the effect as a JMF processor drives it, on a frame of a synthetic face in the packed,
 * bottom-up BGR layout of an uncompressed AVI.
 */
public class HaarTrackerEffectTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void processBoxesTheFace() throws Exception
	{
		int w = 320, h = 240;
		BufferedImage img = HaarTestData.faceImage(w, h, 100, 110, 70);
		byte[] data = new byte[w * h * 3];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				for (int c = 0; c < 3; c++)
					data[(h - 1 - y) * w * 3 + x * 3 + c] = (byte) (img.getRGB(x, y) >> (8 * c));
		// The red, green and blue masks 3, 2 and 1 give byte positions in the pixel, with a 3-byte
		// pixel stride, a w * 3 line stride and the flipped flag set.
		RGBFormat in = new RGBFormat(new Dimension(w, h), data.length, Format.byteArray, 10f, 24, 3, 2, 1, 3, w * 3, RGBFormat.TRUE, Format.NOT_SPECIFIED);
		Buffer input = new Buffer(), output = new Buffer();
		input.setFormat(in);
		input.setData(data);
		input.setLength(data.length);

		HaarTrackerEffect effect = new HaarTrackerEffect(null, new HaarReader(HaarTestData.writeFaceCascade(tmp.newFile("face.xml")).getPath(), false));
		assertTrue(in.matches(effect.getSupportedInputFormats()[0]));
		// the processor builds its graph on the output format: its size must be known
		Format out = effect.getSupportedOutputFormats(in)[0];
		assertEquals(new Dimension(w, h), ((VideoFormat) out).getSize());
		effect.setInputFormat(in);
		effect.setOutputFormat(out);
		assertEquals(Effect.BUFFER_PROCESSED_OK, effect.process(input, output));

		BufferedImage res = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		res.getGraphics().drawImage(new BufferToImage((VideoFormat) output.getFormat()).createImage(output), 0, 0, null);
		// The box starts inverted, so the first red pixel sets all four sides.
		int[] box = { w, h, -1, -1 };
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				if ((res.getRGB(x, y) & 0xffffff) == 0xff0000)
				{
					box[0] = Math.min(box[0], x);
					box[1] = Math.min(box[1], y);
					box[2] = Math.max(box[2], x);
					box[3] = Math.max(box[3], y);
				}
		// The face's corner is at (110, 70) and its side is 100, so the box runs to (210, 170),
		// within 12 pixels.
		assertNear(new int[] { 110, 70, 210, 170 }, box, 12);
		// The pixel (135, 105) falls on cell (5, 7) of the face grid, inside the dark eye on the
		// image's left, so a frame turned upside down or mirrored would not match here.
		assertEquals(img.getRGB(135, 105), res.getRGB(135, 105));	// the frame passes through, the right way up
	}

	static void assertNear(int[] expected, int[] actual, int tolerance)
	{
		// Each coordinate is checked on its own, and the message shows the whole box.
		for (int i = 0; i < expected.length; i++)
			assertEquals("box " + java.util.Arrays.toString(actual), expected[i], actual[i], tolerance);
	}
}
