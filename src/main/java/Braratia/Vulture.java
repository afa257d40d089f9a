package Braratia;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The upload server: accepts sockets on a port and hands each to a Connection, which serves one
 * operation (0 image upload into directory, 1 template, 2 hit counter), one at a time: it waits for
 * the Connection's notify before accepting the next.
 * usage: Vulture port directory outputDirURL
 */
public class Vulture
{
	int port;
	String directory;
	String outputDirURL;

	public Vulture(int port, String directory, String outputDirURL)
	{
		this.port = port;
		this.directory = directory;
		this.outputDirURL = outputDirURL;
	}

	public void serve() throws IOException, InterruptedException
	{
		ServerSocket server = new ServerSocket(port);
		System.out.println("Vulture listening on port " + port);
		for (int count = 0;; count++)
		{
			Socket client = server.accept();
			synchronized (this)
			{
				Connection c = new Connection(client, count, Thread.NORM_PRIORITY, this, directory, outputDirURL);
				// the Connection can't notify before this waits, as that needs this lock
				if (c.isAlive())
					wait();
			}
		}
	}

	public static void main(String[] args) throws IOException, InterruptedException
	{
		if (args.length != 3)
		{
			System.out.println("usage: Vulture port directory outputDirURL");
			return;
		}
		new Vulture(Integer.parseInt(args[0]), args[1], args[2]).serve();
	}
}
