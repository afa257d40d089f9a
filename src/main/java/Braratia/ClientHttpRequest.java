package Braratia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * A multipart/form-data POST to a URL: each setParameter adds a file part, post() ends the body,
 * sends it and returns the reply. HttpURLConnection does the HTTP.
 */
public class ClientHttpRequest
{
	HttpURLConnection connection;
	OutputStream os;
	String boundary = "----BraratiaBoundary" + Long.toHexString(System.nanoTime());

	public ClientHttpRequest(String url) throws IOException
	{
		connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
	}

	void write(String s) throws IOException
	{
		if (os == null)
			os = connection.getOutputStream();
		os.write(s.getBytes("UTF-8"));
	}

	/** Adds the bytes of is as the file fileName in the field name. */
	public void setParameter(String name, String fileName, InputStream is) throws IOException
	{
		String type = URLConnection.guessContentTypeFromName(fileName);
		write("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: " + (type == null ? "application/octet-stream" : type) + "\r\n\r\n");
		is.transferTo(os);
		write("\r\n");
	}

	public InputStream post() throws IOException
	{
		write("--" + boundary + "--\r\n");
		os.close();
		return connection.getInputStream();
	}
}
