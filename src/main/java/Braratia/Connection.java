package Braratia;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;

import javax.imageio.ImageIO;

class Connection extends Thread 
{
        protected Socket client;
        protected Vulture vulture;
        protected DataInputStream in;
        protected DataOutputStream dout;
	protected FileOutputStream out;
	String directory;
	String outputDirURL;
        int count; 
        /** The largest length field a client may send, for a name or for data: 64 MB. */
        static final int MAX_LENGTH = 64 << 20;
        /**
         * Creates a new Connection thread given the clientSocket, the count,  and the vulture object
         * @param client_socket
         * @param number
         * @param priority
         * @param owner
         */
        public Connection (Socket client_socket,int number,int priority, Vulture owner,String directory,String outputDirURL)
        {	
        	this.directory = directory;
        	this.outputDirURL = outputDirURL;
            setPriority(priority); 
            // Keep track of which connection this is
            count=number;
            // This is the socket
            client = client_socket;
            // This allows us to notify when the message is parsed.
            vulture = owner;
            try 
            {
            	// Prepare the connection for input, and for output
                in = new DataInputStream(client.getInputStream());
                dout = new DataOutputStream(client.getOutputStream());
                
            }
            catch (IOException e) 
            {
                System.err.println("Exception while getting socket streams: " +e);
                try 
                { 
                    client.close();
                }
                catch (IOException e2) 
                { 
                	System.err.println("Exception while getting socket streams: "
                            +e); 
                }
                return;
            }
            this.start(); // Starting thread
        }//Connection

        public void run() 
        {    
        	String fileName="";
        	String outputURL="";
        	String imageName;
        	int dataLength=0;
        	byte [] imageData;
        	int operation =0;
        	int rcount;
        	int nameLength;
        	byte [] templateName;
        	byte[] dataBuffer;
        	try{
        		operation = in.readInt();
        		System.out.println("Operation = " + operation);
        		switch (operation)
        		{
        		case(0):
        			
        			int requestID = count;
        			imageName = directory + "tmp";
        			// Get the extension
        			byte [] extByte = new byte[4];
        			System.out.println("Reading extension");
        			in.readFully(extByte,0,4);
        			String extension = new String(extByte);
        			System.out.println("Extension = " + extension);
        			// The folder is served on the web, so only an image extension is stored there.
        			if (!extension.startsWith(".") || !Arrays.asList(ImageIO.getReaderFileSuffixes()).contains(extension.substring(1).toLowerCase()))
        			{
        				throw new IOException("Not an image extension: " + extension);
        			}
        			dataLength = readLength();
        			imageData = new byte[dataLength];
        			in.readFully(imageData,0,dataLength);
        			out = new FileOutputStream(imageName + requestID + extension);
        			out.write(imageData);
        			outputURL = outputDirURL + "tmp" + requestID + extension;
        		    // Tell the client where the file has been uploaded (as a URL)
        			dout.writeInt(outputURL.length());
        			dout.writeBytes(outputURL);
        			out.close();
        		    break;
        		case(1):
        			nameLength = readLength();
        			// Make a byte buffer to read the template file name 
        			templateName = new byte[nameLength];
        			// Read a known number of bytes from the stream
        			in.readFully(templateName,0,nameLength);
        			String uploadBase = "/user/pseudo/morph/public_html/Transformer/uploads";
        			fileName = uploadBase;
        			for (int i=0;i<nameLength;i++)
        			{
        				fileName=fileName+(char)templateName[i];
        			}
        			if (!inside(uploadBase, fileName))
        			{
        				throw new IOException("Template path outside upload folder: " + fileName);
        			}
        			out = new FileOutputStream(fileName);
        			// Read the template data length
        			System.out.println("Writing template to file " + fileName);
        			dataLength = readLength();
        			// Creat byte buffer
                            dataBuffer = new byte[dataLength];
                            // Data
                            in.readFully(dataBuffer,0,dataLength);
                            out.write(dataBuffer);
                            out.close();
        			break;
        		case(2):
        			// Get the name of the hit counter file
        			nameLength = readLength();
        			// Make a byte buffer to read the file name
        			byte [] fileNameBytes = new byte[nameLength];
        			in.readFully(fileNameBytes,0,nameLength);
        			fileName = "";
        			fileName = fileName + new String(fileNameBytes);
        			// The counter must lie inside the server's folder, as a template must in case 1.
        			if (!inside(directory, fileName))
        			{
        				throw new IOException("Hit counter outside " + directory + ": " + fileName);
        			}
        			DataInputStream hcin = null;
        			try
        			{
	        			hcin = new DataInputStream(new FileInputStream(fileName));
	        			
	        			rcount = hcin.readInt();
        			}catch(IOException e)
        			{
        				System.out.println(e);
        				rcount = 0;
        			}finally
        			{
        				if (hcin != null) hcin.close();
        			}
        			rcount++;
        			dout.writeInt(rcount);
        			// Write the counter back to the file
        			try
        			{
        			DataOutputStream hcout = new DataOutputStream(new FileOutputStream(fileName));
        			hcout.writeInt(rcount);
        			hcout.close();
        			
        			}catch(Exception e)
        			{
        				System.out.println(e);
        			}
        			break;
        	}
        	}catch (IOException e) 
        	{	
                System.out.println("Connection IO Error in run: "
                                    +e);
                
            }
            finally {
	            try 
	            {
	            	// This in and out are not strings, but integers / bytes etc ...
	                if (out != null) out.close();
	                in.close();
	                dout.close();
	                // Close the socket after transaction
	                client.close();
	                // Notify that we're finished.
	                synchronized (vulture)
	                {
	                	vulture.notify();
	                }
	            }
            catch (IOException e) 
            {
                System.out.println("Connection Error closing thread: " +e);
            }
            }
            
        }// run

        /** True when the file named lies inside the folder, once both paths are made canonical. */
        static boolean inside(String folder, String fileName) throws IOException
        {
        	return new File(fileName).getCanonicalPath().startsWith(new File(folder).getCanonicalPath() + File.separator);
        }

        /** Reads a length field; one that is negative or over MAX_LENGTH ends the connection. */
        int readLength() throws IOException
        {
        	int length = in.readInt();
        	if (length < 0 || length > MAX_LENGTH)
        	{
        		throw new IOException("Length out of range: " + length);
        	}
        	return length;
        }
}// class
