/*
 * Drives an EnhancedBatchable over each row of a Batch: initialise with the row count, one process
 * call per row, then finish. Each row gets a new BatchProcessData holding the next image and
 * template, if the function asks for them, and the chosen numeric columns. Either callback
 * returning false stops the loop early. The class is Runnable, so run can execute a whole batch on
 * its own thread using the values stored by the constructor.
 */
package Braratia.DataBase;

import Braratia.Template;

public class EnhancedBatchProcess implements Runnable {

	public EnhancedBatchProcess()
	{}
    public EnhancedBatchProcess(EnhancedBatchable batchFunction, Batch file, int[] numberIndices)
	{
		this.batchFunction = batchFunction;
		this.batchFile = file;
		this.numberIndices = numberIndices;
	}

	public static void process(EnhancedBatchable batchFunction, Batch file, int[] numberIndices, boolean threaded)
	{
		if (file == null) return;
		if (batchFunction == null) return;

		ImageIterator imIter = null;
		TemplateIterator temIter = null;

		if(batchFunction.readImage())
		{
			imIter = file.getImageIterator();
			// Gray-scale and non-interleaved mode gives three separate planes per standard image,
			// or one for a .fimg file.
			imIter.setInterleave(false);
			imIter.setGrayScale(true);
		}
		if(batchFunction.readTemplate())
		{
			temIter = file.getTemplateIterator();
		}

		boolean bail = false;

		bail = !batchFunction.initialise(file.size());

		// Stops as soon as bail is true, so a false from initialise means process is never called.
		for (int rowNumber = 0; rowNumber < file.size() && !bail; rowNumber++)
		{
			BatchProcessData data = new BatchProcessData();

			if(imIter != null)
			{
				// The iterators advance once per row, in step with rowNumber; an entry is null
				// when its file is missing or unreadable.
				data.imageIn = imIter.next();
			}

			if(temIter != null)
			{
				data.templateIn = (Template)temIter.next();
			}

			// Copy the numeric elements
			if(numberIndices != null)
			{
				data.numericIn = new double[numberIndices.length];
				for (int i = 0; i < numberIndices.length; i++)
				{
					// Each entry is the integer in column numberIndices[i] of this row, stored as
					// a double.
					data.numericIn[i] = file.getInteger(rowNumber, numberIndices[i]);
				}
			}

			data.name = file.getImageFileName(rowNumber);
			data.currentCount = rowNumber;
			data.totalCount = file.size();

			bail = !batchFunction.process(data);

		}

		// Runs even when initialise or process returned false.
		batchFunction.finish();
    }

	public  void run()
	{
		// With the no-argument constructor the fields are null, so process returns at once.
		process(batchFunction, batchFile, numberIndices, true);
	}

	private int[] numberIndices = null;
	EnhancedBatchable batchFunction = null;
	Batch batchFile = null;

}
