package Braratia.Stats;

import Braratia.DataBase.Batch;
import Braratia.FloatImage;

/**
 * A statistical model whose independent data is a batch of images rather than a matrix.
 */
public interface ImageDataHandler
{
    /**
     * The images of the batch are the independent data, one sample per record.
     */
    public void setIndependentData(Batch images);

    /**
     * Scores of an image given as its red, green and blue planes.
     */
    public double[] reduce(FloatImage r, FloatImage g, FloatImage b);

    /**
     * The image planes that a set of scores stands for.
     */
    public FloatImage[] reconstructImage(double[] in);
}
