import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the applets' web server, on 127.0.0.1 only: GET serves the files of a folder (the
 * applet's page folder); a POST to any path (the applet's saveURL) stores the file part of its
 * multipart/form-data body as uploads/uploadN.jpg in that folder and replies with the two lines
 * the applets read: the page to show, relative to the code base, and the frame to show it in.
 * usage: UploadServer port folder
 */
public class UploadServer
{
	public static void main(String[] args) throws IOException
	{
		File folder = new File(args[1]);
		int[] count = { 0 };
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", (HttpExchange x) ->
		{
			byte[] reply;
			int status = 200;
			if (x.getRequestMethod().equals("POST"))
			{
				String type = x.getRequestHeaders().getFirst("Content-Type");
				String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
				byte[] body = x.getRequestBody().readAllBytes();
				String s = new String(body, StandardCharsets.ISO_8859_1);
				int start = s.indexOf("\r\n\r\n", s.indexOf("filename=")) + 4;
				int end = s.indexOf("\r\n" + boundary, start);
				String page = "uploads/upload" + (count[0]++) + ".jpg";
				new File(folder, "uploads").mkdirs();
				Files.write(new File(folder, page).toPath(), java.util.Arrays.copyOfRange(body, start, end));
				System.out.println("stored " + (end - start) + " bytes as " + page);
				reply = (page + "\n_blank\n").getBytes(StandardCharsets.UTF_8);
			} else
			{
				File f = new File(folder, x.getRequestURI().getPath());
				if (f.isFile())
					reply = Files.readAllBytes(f.toPath());
				else
				{
					status = 404;
					reply = "not found".getBytes(StandardCharsets.UTF_8);
				}
			}
			x.sendResponseHeaders(status, reply.length);
			OutputStream os = x.getResponseBody();
			os.write(reply);
			os.close();
		});
		server.start();
		System.out.println("serving " + folder + " on http://127.0.0.1:" + args[0] + "/");
	}
}
