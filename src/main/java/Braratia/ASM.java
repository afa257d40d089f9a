package Braratia;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * A shape model: the average template, the PCA of the shapes normalised onto it, and that
 * normalisation (0 none, 1 the two normalisation points, 2 rigid body; see Template.average).
 * <p>
 * The .asm file is text, one part a line, named by its first word; file names are relative to
 * the .asm's folder:
 * <pre>
 * template average.tem
 * pca shape.pca
 * normalisation 2
 * normpoints 0 1
 * </pre>
 * The .pca file is in the binary form of PCA.writeBinary.
 */
public class ASM
{
	Template template;
	PCA pca;
	int normalisation = 0;
	int[] normPoints = { 0, 1 };

	public ASM()
	{
	}

	public PCA getPCA()
	{
		return pca;
	}

	public Template getTemplate()
	{
		return template;
	}

	public int getNormalisation()
	{
		return normalisation;
	}

	public int[] getNormalisationPoints()
	{
		return normPoints;
	}

	/**
	 * Reads a .asm file, using the components that explain the fraction variance of the total;
	 * false if its template or PCA is missing or bad.
	 */
	public boolean read(String fileName, double variance) throws IOException
	{
		String dir = new File(fileName).getAbsoluteFile().getParent() + File.separator;
		template = null;
		pca = null;
		BufferedReader br = new BufferedReader(new FileReader(fileName));
		try
		{
			String line;
			while ((line = br.readLine()) != null)
			{
				String[] part = line.trim().split("\\s+");
				if (part[0].equals("template"))
				{
					template = new Template();
					if (!template.read(dir + part[1]))
						return false;
				}
				else if (part[0].equals("pca"))
				{
					pca = new PCA();
					if (!pca.readBinary(dir + part[1], variance))
						return false;
				}
				else if (part[0].equals("normalisation"))
					normalisation = Integer.parseInt(part[1]);
				else if (part[0].equals("normpoints"))
					normPoints = new int[] { Integer.parseInt(part[1]), Integer.parseInt(part[2]) };
			}
		}
		finally
		{
			br.close();
		}
		return template != null && pca != null;
	}

	/**
	 * Makes tem the average; with normalise it is first normalised onto the old average, so
	 * that it lies in the model's frame.
	 */
	public void replaceMean(Template tem, boolean normalise)
	{
		Template t = tem.clone();
		if (normalise)
			t.transform(t.normalisationMatrix(template, normalisation, normPoints));
		template = t;
	}
}
