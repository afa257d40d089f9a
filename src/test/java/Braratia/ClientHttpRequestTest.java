/*
 * Posts a file with the multipart request class to a local HTTP server, then checks both the reply
 * stream and the exact body sent. The helper server copies the last request's content type and
 * body into the caller's one-element arrays. The test reads those arrays after post returns, and
 * the applet test reuses the same server.
 */
package Braratia;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ClientHttpRequestTest
{
	/* A server on 127.0.0.1 that keeps the last POST's content type and body and answers "page\ntarget" */
	static HttpServer server(String[] type, byte[][] body) throws Exception
	{
		// Port 0 lets the system choose a free port, which callers read back through getAddress.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", x ->
		{
			type[0] = x.getRequestHeaders().getFirst("Content-Type");
			body[0] = x.getRequestBody().readAllBytes();
			byte[] reply = "uploads/a.jpg\n_blank\n".getBytes();
			// The reply length is sent up front, so the response has a fixed-length body.
			x.sendResponseHeaders(200, reply.length);
			OutputStream os = x.getResponseBody();
			os.write(reply);
			os.close();
		});
		s.start();
		return s;
	}

	@Test
	public void multipartPostReadBackByAServer() throws Exception
	{
		String[] type = new String[1];
		byte[][] body = new byte[1][];
		HttpServer s = server(type, body);
		try
		{
			// The data holds CR LF, two dashes and a zero byte, which look like boundary text and
			// a string end, so the part must pass through byte for byte.
			byte[] data = { (byte) 0xff, (byte) 0xd8, '\r', '\n', '-', '-', 0, 42 };
			ClientHttpRequest chr = new ClientHttpRequest("http://127.0.0.1:" + s.getAddress().getPort() + "/save");
			chr.setParameter("userfile", "test.jpg", new ByteArrayInputStream(data));
			BufferedReader br = new BufferedReader(new InputStreamReader(chr.post()));
			assertEquals("uploads/a.jpg", br.readLine());
			assertEquals("_blank", br.readLine());

			assertTrue(type[0].startsWith("multipart/form-data; boundary="));
			String boundary = "--" + type[0].substring(type[0].indexOf('=') + 1);
			// ISO-8859-1 maps each byte to one char, so string indexes here equal byte offsets in
			// the raw body.
			String b = new String(body[0], StandardCharsets.ISO_8859_1);
			assertTrue(b.startsWith(boundary + "\r\n"));
			assertTrue(b.endsWith("\r\n" + boundary + "--\r\n"));
			// The part headers end at the first blank line, and the file data runs from there to
			// the CR LF before the closing boundary.
			int start = b.indexOf("\r\n\r\n") + 4;
			String head = b.substring(0, start);
			assertTrue(head.contains("Content-Disposition: form-data; name=\"userfile\"; filename=\"test.jpg\""));
			assertTrue(head.contains("Content-Type: image/jpeg"));
			assertArrayEquals(data, Arrays.copyOfRange(body[0], start, b.indexOf("\r\n" + boundary + "--")));
		} finally
		{
			s.stop(0);
		}
	}
}
