package Braratia.Stats;

import Braratia.BigMat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;

/**
 * A model that predicts dependent values from independent data. It also reads and writes itself
 * from files or streams.
 */
public interface Regressor extends StatisticalModel
{
    /**
     * Perform an independant prediction of values
     * @param values data to derive predicitons for
     */
    double [] predict(BigMat values);
    /**
     * Calculate the sum of the squares of the residuals remaining after regression
     */
    double getSumSquaredResiduals();
    /**
     * Read the model from a data file.
     * @param f The asci file to read
     * @return The success of reading
     */
    public boolean read (File f) throws FileNotFoundException;
    /**
     * Write the model to a file
     * @param s The file
     * @return The success of writing
     */
    public boolean write (File s);
    /**
     * Write the model to an asci ostream
     * @param out The ostream
     * @return The success of writing
     */
    public boolean write(PrintStream out);

    /**
     * Unchecked, so callers need not declare it.
     */
    public static class RegressorException extends RuntimeException
    {
        public RegressorException(String ex){
        super(ex);
        }
    }
}
