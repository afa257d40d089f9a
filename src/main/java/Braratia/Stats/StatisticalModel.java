package Braratia.Stats;

import Braratia.BigMat;
import Braratia.DataBase.IniHandler;

import java.io.File;

/*
 * A model that can be trained on independent and dependent variables,
 * applied to data and can output its statistics.
 */

public interface StatisticalModel extends IniHandler
{
    /**
     * Build a model from the currently loaded data
     */
    public boolean train (boolean optimise);

    /**
     * Apply the model to some data
     * @param in
     * @return
     */
    public BigMat apply(BigMat in);

        /**
     * Set the independent data of the model
     * @param in
     */
    public void setIndependentData(BigMat in);

    /**
     * One row per sample and one column per dependent variable.
     */
    public void setDependentData( BigMat in);

    /**
     * Overload for a single dependent variable, one value per sample.
     */
    public void setDependentData( double[] in);

    /**
     * Width of the data expected by apply.
     */
    public int getInputDimensions();


    /**
     * Width of the data produced by apply.
     */
    public int getOutputDimensions();

    /**
     * Writes the same report as outputStatistics() to a file.
     */
    public boolean outputStatistics(File statsFile);

    /**
     * Returns a readable string describing the model.
     * Such as would be written to a file.
     */
    public StringBuffer outputStatistics();

    /**
     * Describe the model in the ModelInformation object
     * @param mi
     */
    public void getModelInformation(ModelInformation mi);

    /**
     * Create a ModelResults object that represents the internal contents of the model
     * @param result
     */
    public void getModelInformation(ModelResults result);
}
