package zalbefen;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;

import org.junit.Test;

public class DatReaderTest
{
	static File write(File dir, String name, int[] samples) throws Exception
	{
		byte[] b = new byte[samples.length * 2];
		for (int i = 0; i < samples.length; i++)
		{
			b[2 * i] = (byte) samples[i];
			b[2 * i + 1] = (byte) (samples[i] >> 8);
		}
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".raw")))
		{
			out.write(b);
		}
		File hdr = new File(dir, name + ".hdr");
		try (PrintWriter w = new PrintWriter(hdr))
		{
			w.println("HDR 0 0 " + samples.length + " " + name + ".raw 16");
		}
		return hdr;
	}

	/** Writes a.hdr and b.hdr with their data in dir and returns what main prints for them. */
	static String runMain(File dir, int[] a, int[] b) throws Exception
	{
		String ha = write(dir, "a", a).getPath(), hb = write(dir, "b", b).getPath();
		return Braratia.ComplexTest.run(() ->
		{
			try
			{
				DatReader.main(new String[] {ha, hb});
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
	}

	/** J4: main reads two headers and their raw data and prints the averaged spectrum. */
	@Test
	public void mainAveragesTwoSpectra() throws Exception
	{
		File dir = Files.createTempDirectory("dat").toFile();
		int[] a = new int[16], b = new int[16];
		for (int i = 0; i < 16; i++)
		{
			a[i] = 1000 + i;
			b[i] = -3 * i;
		}
		String out = runMain(dir, a, b);
		assertTrue(out.contains(" = "));
		assertEquals(-45.0, new DatReader().read(new File(dir, "b.hdr").getPath())[15], 0);
	}

	/** J4 with a silent second recording: its zero bins average to half the first, not NaN. */
	@Test
	public void mainAveragesZeroBins() throws Exception
	{
		File dir = Files.createTempDirectory("dat").toFile();
		int[] a = new int[16], b = new int[16];
		for (int i = 0; i < 16; i++)
			a[i] = 1000 + i;
		String out = runMain(dir, a, b);
		assertTrue(out.contains(" = "));
		assertFalse(out, out.contains("NaN"));
	}

	/** A header giving 8 bits per sample is read a byte a sample. */
	@Test
	public void eightBitSamples() throws Exception
	{
		File dir = Files.createTempDirectory("dat").toFile();
		Files.write(new File(dir, "e.raw").toPath(), new byte[] {5, -3, 127});
		Files.write(new File(dir, "e.hdr").toPath(), "HDR 0 0 3 e.raw 8".getBytes());
		assertArrayEquals(new double[] {5, -3, 127}, new DatReader().read(new File(dir, "e.hdr").getPath()), 0);
	}

	/** A header named without a folder finds its data beside it, in the working folder. */
	@Test
	public void bareHeaderNameFindsDataBesideIt() throws Exception
	{
		File dir = new File(System.getProperty("user.dir"));
		write(dir, "datreader-test", new int[] {1, 2, -1});
		try
		{
			assertArrayEquals(new double[] {1, 2, -1}, new DatReader().read("datreader-test.hdr"), 0);
		}
		finally
		{
			new File(dir, "datreader-test.hdr").delete();
			new File(dir, "datreader-test.raw").delete();
		}
	}
}
