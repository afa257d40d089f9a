/*
 * Checks how Batch reads lists of image and template files from a temporary folder. It covers
 * whitespace-separated .txt lines with quoted names, and .csv lists with an optional header and
 * typed extra columns. The helper write creates a file with the given text and returns it. Files
 * are created empty only so that they exist, which gives them the exists status.
 */
package Braratia.DataBase;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reading .txt and .csv lists. Bare list names are read by the image PLS jobs (ImagePLSTest).
 */
public class BatchTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, String text) throws Exception
	{
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	@Test
	public void txtListSkipsBlankLinesAndFindsFiles() throws Exception
	{
		write("a.jpg", "");
		write("a.tem", "");
		// Quotes let a name hold a space, and the blank last line adds no record. Only a.jpg and
		// a.tem are written, so record 1 stays unknown.
		Batch batch = new Batch(write("list.txt", "a.jpg a.tem\n\"b c.jpg\" \"b c.tem\"\n\n"));
		assertEquals(2, batch.size());
		// The base directory is the list's folder with a trailing separator.
		assertEquals(tmp.getRoot() + File.separator, batch.getBaseDirectory());
		assertEquals("b c.jpg", batch.getImageFileName(1));
		assertEquals("a.tem", batch.getTemplateFileName(0));
		assertEquals(Batch.status_exists, batch.getImageFileStatus(0));
		assertEquals(Batch.status_exists, batch.getTemplateFileStatus(0));
		assertEquals(Batch.status_unknown, batch.getImageFileStatus(1));
	}

	@Test
	public void csvListSkipsBlankLinesAndTypesColumns() throws Exception
	{
		write("a.jpg", "");
		// The age column holds 20 and 30.5, so it reads as Number, while name holds quoted text.
		// a.tem is never written, so record 0's template is unknown.
		Batch batch = new Batch(write("list.csv", "image,template,age,name\na.jpg,a.tem,20,\"x\"\nb.jpg,b.tem,30.5,\"y\"\n\n"));
		assertEquals(2, batch.size());
		assertEquals(Batch.Type.Number, batch.getColumnType(batch.getColumnIndex("age")));
		assertEquals(Batch.Type.Text, batch.getColumnType(batch.getColumnIndex("name")));
		assertEquals(30.5, batch.getNumber(1, "age"), 0);
		assertEquals("y", batch.getString(1, "name"));
		assertEquals(Batch.status_exists, batch.getImageFileStatus(0));
		assertEquals(Batch.status_unknown, batch.getTemplateFileStatus(0));
	}

	@Test
	public void csvListWithoutHeaderKeepsFirstLine() throws Exception
	{
		// With no header line, the first line is kept as record 0.
		Batch batch = new Batch(write("list.csv", "a.jpg,a.tem\nb.jpg,b.tem\n"));
		assertEquals(2, batch.size());
		assertEquals("a.jpg", batch.getImageFileName(0));
		assertEquals("b.tem", batch.getTemplateFileName(1));
	}
}
