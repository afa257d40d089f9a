/*
 * Fits and applies a one-dimensional regressor. train splits the stored samples by the mean of the
 * dependent values and averages each group. It then measures its own residuals by calling predict
 * on the training rows. predict and apply use only the stored averages and group means, so a model
 * filled by read can predict without any data set. The setters must be called before train, and
 * the read and write methods move the seven fitted values through an iniFile block, with the File
 * forms wrapping the iniFile and PrintStream ones.
 */
package Braratia.Stats;

import Braratia.BigMat;
import Braratia.DataBase.iniFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;

/**
 * Regressor from the difference of two averages: the samples whose dependent value lies above its
 * mean form the high group, the others the low group. A new row is projected on the line from the
 * low average to the high average, and its prediction interpolates the two groups' mean dependent
 * values along it.
 */
public class DifferenceOfAverages implements Regressor
{
    /**
     * Training data, used only by train and not saved by write.
     */
    protected BigMat X = null;
    protected double[] y = null;
    /**
     * Average independent row of each group, and their mean dependent values.
     */
    protected double[] averageLow = new double[0];
    protected double[] averageHigh = new double[0];
    protected double dependentLow = 0.0;
    protected double dependentHigh = 0.0;
    /**
     * Group sizes, kept for the statistics text and the saved file; predict does not use them.
     */
    protected int countLow = 0;
    protected int countHigh = 0;
    /**
     * Sum of squared residuals over the training rows, set by train or read.
     */
    protected double ssr = 0.0;

    public DifferenceOfAverages()
    {
    }

    public boolean train(boolean stats)
    {
        if (X == null || y == null)
        {
            return false;
        }
        // Values equal to the mean fail the strict test below and go to the low group. For
        // example, y = {1, 2, 6} has mean 3, so the high group is {6} and the low group {1, 2},
        // giving dependentHigh 6 and dependentLow 1.5.
        double threshold = Functions.mean(y);
        averageLow = new double[X.getWidth()];
        averageHigh = new double[X.getWidth()];
        dependentLow = 0.0;
        dependentHigh = 0.0;
        countLow = 0;
        countHigh = 0;
        // Rows run up to X's height and y is indexed by the same i, so y needs an entry for each
        // row; the threshold, though, is the mean of all of y.
        for (int i = 0; i < X.getHeight(); i++)
        {
            if (y[i] > threshold)
            {
                Functions.addInPlace(averageHigh, X.getRowCopy(i));
                dependentHigh += y[i];
                countHigh++;
            }
            else
            {
                Functions.addInPlace(averageLow, X.getRowCopy(i));
                dependentLow += y[i];
                countLow++;
            }
        }
        // If every y is equal, nothing exceeds the mean and train fails. If some finite y lies
        // above the mean, another must lie below it, so countLow is then nonzero too and both
        // divisions below are by positive counts.
        if (countHigh == 0)
        {
            return false;
        }
        Functions.scaleInPlace(averageHigh, 1.0 / countHigh);
        Functions.scaleInPlace(averageLow, 1.0 / countLow);
        dependentHigh /= countHigh;
        dependentLow /= countLow;

        // This has to come after the scaling above, since predict reads the finished averages and
        // group means.
        double[] e = Functions.subtract(y, predict(X));
        ssr = Functions.dotProduct(e, e);
        return true;
    }

    public double[] predict(BigMat values)
    {
        // The difference and its squared length are the same for every row, so they are computed
        // once.
        double[] difference = Functions.subtract(averageHigh, averageLow);
        double dd = Functions.dotProduct(difference, difference);
        double[] ret = new double[values.getHeight()];
        for (int i = 0; i < ret.length; i++)
        {
            double[] row = Functions.subtract(values.getRowCopy(i), averageLow);
            // 0 at the low average, 1 at the high one.
            double s = Functions.dotProduct(row, difference) / dd;
            // s is not clamped, so rows beyond either average extrapolate. With the group means
            // 1.5 and 6 from the example in train, s = 0.5 gives 3.75 and s = 2 gives 10.5.
            ret[i] = dependentLow + s * (dependentHigh - dependentLow);
        }
        return ret;
    }

    public BigMat apply(BigMat in)
    {
        double[] vect = predict(in);
        // Width 1 and one row per input row, because BigMat is indexed column then row.
        BigMat ret = new BigMat(1, vect.length);
        ret.setColumn(0, vect);
        return ret;
    }

    public void setIndependentData(BigMat data)
    {
        X = data;
    }

    /**
     * Only the first column is used.
     */
    public void setDependentData(BigMat data)
    {
        y = data.getColumnCopy(0);
    }

    public void setDependentData(double[] data)
    {
        // The array itself is kept, so later changes to it change what train sees.
        y = data;
    }

    public double getSumSquaredResiduals()
    {
        return ssr;
    }

    public int getInputDimensions()
    {
        // This is 0 until train or read has set the averages.
        return averageLow.length;
    }

    public int getOutputDimensions()
    {
        return 1;
    }

    public boolean outputStatistics(File statsFile)
    {
        try
        {
            // The file is created or truncated; on failure the exception is printed and false is
            // returned.
            PrintStream ps = new PrintStream(statsFile, "US-ASCII");
            ps.print(outputStatistics());
            ps.flush();
            ps.close();
            return true;
        }
        catch (IOException ex)
        {
            System.out.println(ex);
            return false;
        }
    }

    public StringBuffer outputStatistics()
    {
        StringBuffer ret = new StringBuffer();
        ret.append("Statistics output from Difference of Averages.\n");
        ret.append("Size of independent variable : " + averageLow.length + "\n");
        ret.append("Low group : " + countLow + " subjects, mean dependent " + dependentLow + "\n");
        ret.append("High group : " + countHigh + " subjects, mean dependent " + dependentHigh + "\n");
        ret.append("Sum of Squared Error of Residuals : " + ssr + "\n");
        return ret;
    }

    public void getModelInformation(ModelInformation mi)
    {
    }

    /**
     * One component, the difference of the averages, with a name per variable.
     */
    public void getModelInformation(ModelResults result)
    {
        double[] difference = Functions.subtract(averageHigh, averageLow);
        result.componentNames = new Vector<String>();
        result.componentNames.add("Difference");
        result.variableNames = new Vector<String>();
        for (int i = 0; i < difference.length; i++)
        {
            result.variableNames.add("w" + i);
        }
        // Width difference.length and height 1, so row 0 holds the single component, one entry per
        // named variable.
        result.components = new BigMat(difference.length, 1);
        result.components.setRow(0, difference);
    }

    /**
     * Reads the file that write(File) makes, from its DifferenceOfAverages block.
     */
    public boolean read(File f) throws FileNotFoundException
    {
        iniFile file = new iniFile(f);
        file.enterBlock("DifferenceOfAverages");
        // X and y stay as they were, so predict works after reading, but train needs data set
        // again.
        return read(file);
    }

    public boolean write(File s)
    {
        try
        {
            PrintStream ps = new PrintStream(s, "US-ASCII");
            write(ps);
            ps.flush();
            ps.close();
            return true;
        }
        catch (IOException ex)
        {
            System.out.println(ex);
            return false;
        }
    }

    public boolean write(PrintStream out)
    {
        iniFile file = new iniFile();
        write(file, "DifferenceOfAverages");
        return file.write(out);
    }

    /**
     * Reads from the block the caller has entered.
     */
    public boolean read(iniFile in)
    {
        // These key names must match the ones write(iniFile, String) sets.
        averageLow = in.getVector("averageLow");
        averageHigh = in.getVector("averageHigh");
        dependentLow = in.getDouble("dependentLow");
        dependentHigh = in.getDouble("dependentHigh");
        countLow = in.getInt("countLow");
        countHigh = in.getInt("countHigh");
        ssr = in.getDouble("ssr");
        return true;
    }

    public boolean write(iniFile file, String name)
    {
        // An existing block of that name is reused, and its keys are overwritten.
        if (!file.hasBlock(name))
        {
            file.createBlock(name, "DifferenceOfAverages");
        }
        file.enterBlock(name);
        file.set("averageLow", averageLow);
        file.set("averageHigh", averageHigh);
        file.set("dependentLow", dependentLow);
        file.set("dependentHigh", dependentHigh);
        file.set("countLow", countLow);
        file.set("countHigh", countHigh);
        file.set("ssr", ssr);
        file.leaveBlock();
        return true;
    }
}
