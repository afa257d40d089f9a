package Braratia.Stats;

import Braratia.BigMat;

/**
 * Interface for a data reducing model. It must be able to reduce and reconstruct
 * both (or one) the independent and dependent data sets and be able to calculate
 * the reconstruction error.
 * 
 */
public interface DataReducer extends StatisticalModel {

    /**
     * Each reduce has a matching reconstruct that maps back to the original space, for single
     * vectors and for matrices.
     */
    public double[] reduceIndependent(double[] values);
    public double[] reconstructIndependent(double[] values);
    public double[] reduceDependent(double[] values);
    public double[] reconstructDependent(double[] values);

    public BigMat reduceIndependent(BigMat values);
    public BigMat reconstructIndependent(BigMat values);
    public BigMat reduceDependent(BigMat values);
    public BigMat reconstructDependent(BigMat values);

    /**
     * These set alternative rules for how many components are kept.
     */
    public void setOutputDimensions(int dimensions);
    public void setTargetDependentVariance(double variance);
    public double getTargetDependentVariance();
    public void setTargetIndependentVariance(double variance);
    public double getTargetIndpendentVariance();
    public void setTargetKaiserGuttman();

    public void setEpsilon(double epsilon);
    public double getEpsilon();

    /**
     * By default only a component count can be targeted. Subclasses set the other flags when they
     * support them.
     */
    class DataReducerInformation extends ModelInformation {
        public boolean canTargetIndependentVariance = false;
        public boolean canTargetDependentVariance = false;
        public boolean canTargetComponentCount = true;
        public boolean canTargetKaiserGuttman = false;
    }

}
