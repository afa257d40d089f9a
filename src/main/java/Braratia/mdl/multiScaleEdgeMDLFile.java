/*
 * Saves and loads one MultiscaleWarp per file by Java object serialisation, so readWarp gives back
 * an object of the same class that writeWarp stored.
 */
package Braratia.mdl;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import Braratia.MultiscaleWarp;

/**
 * The warp files of the file-based registration: each warp<i>.warp holds one serialised
 * MultiscaleWarp.
 */
public class multiScaleEdgeMDLFile
{
	public static void writeWarp(MultiscaleWarp warp, String fileName) throws IOException
	{
		// The stream closes here even when writing fails.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(fileName)))
		{
			out.writeObject(warp);
		}
	}

	public static MultiscaleWarp readWarp(String fileName) throws IOException, ClassNotFoundException
	{
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(fileName)))
		{
			// Throws ClassCastException if the file holds some other object.
			return (MultiscaleWarp) in.readObject();
		}
	}
}
