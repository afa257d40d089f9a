package Braratia;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

public class VultureTest
{
	/* Connection's fixed folder for templates (operation 1) */
	static final File UPLOADS = new File("/user/pseudo/morph/public_html/Transformer/uploads");

	static Socket connect(int port) throws Exception
	{
		for (int i = 0;; i++)
		{
			try
			{
				return new Socket("127.0.0.1", port);
			} catch (IOException e)
			{
				if (i == 100)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	/* Sends one operation, reads the reply ints/bytes the caller asks for, then waits for the close */
	static DataInputStream send(int port, int op, Object... parts) throws Exception
	{
		Socket s = connect(port);
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		out.writeInt(op);
		for (Object p : parts)
		{
			if (p instanceof Integer)
				out.writeInt((Integer) p);
			else
				out.write((byte[]) p);
		}
		out.flush();
		return new DataInputStream(s.getInputStream());
	}

	@Test
	public void uploadTemplateAndHitCounterOverASocket() throws Exception
	{
		File dir = Files.createTempDirectory("vulture").toFile();
		File made = UPLOADS;
		while (!made.getParentFile().exists())
			made = made.getParentFile();
		UPLOADS.mkdirs();
		int port;
		try (ServerSocket ss = new ServerSocket(0))
		{
			port = ss.getLocalPort();
		}
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "Braratia.Vulture", "" + port, dir + "/",
				"http://127.0.0.1/up/").redirectErrorStream(true).redirectOutput(new File(dir, "log")).start();
		String name = "/vultureTest" + System.nanoTime() + ".tem";
		try
		{
			// 0: an image upload, answered with its URL
			DataInputStream in = send(port, 0, ".jpg".getBytes(), 4, new byte[] { 1, 2, 3, (byte) 255 });
			byte[] url = new byte[in.readInt()];
			in.readFully(url);
			assertEquals("http://127.0.0.1/up/tmp0.jpg", new String(url));
			assertArrayEquals(new byte[] { 1, 2, 3, (byte) 255 }, Files.readAllBytes(new File(dir, "tmp0.jpg").toPath()));

			// 1: a template under the fixed folder
			byte[] tem = "1\n2 3\n".getBytes();
			assertEquals(-1, send(port, 1, name.length(), name.getBytes(), tem.length, tem).read());
			assertEquals("1\n2 3\n", new String(Files.readAllBytes(new File(UPLOADS, name).toPath())));

			// 2: the hit counter counts on from the file
			String hits = new File(dir, "hits").getPath();
			assertEquals(1, send(port, 2, hits.length(), hits.getBytes()).readInt());
			assertEquals(2, send(port, 2, hits.length(), hits.getBytes()).readInt());
			// an empty counter file counts from 0
			File empty = new File(dir, "empty");
			empty.createNewFile();
			assertEquals(1, send(port, 2, empty.getPath().length(), empty.getPath().getBytes()).readInt());

			// a file that isn't an image is not stored, nor is a counter outside the folder bumped
			send(port, 0, ".txt".getBytes(), 4, new byte[] {1, 2, 3, 4});
			File outside = File.createTempFile("hits", null);
			outside.deleteOnExit();
			assertEquals(-1, send(port, 2, outside.getPath().length(), outside.getPath().getBytes()).read());
			assertEquals(0, outside.length());
			assertEquals(0, dir.list((d, n) -> n.endsWith(".txt")).length);
		} finally
		{
			p.destroy();
			new File(UPLOADS, name).delete();
			for (File f = UPLOADS; made.exists() && f.delete() && !f.equals(made);)
				f = f.getParentFile();
		}
	}
}
