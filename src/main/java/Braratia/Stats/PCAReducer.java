/*
 * Wraps a PCA object so it can act as an unsupervised data reducer and regressor. Training rows
 * are copied in through setIndependentData or setInputData, and train builds the PCA and
 * per-column average from them. It then turns the eigenvalues into variance fractions and sets the
 * component count by the current mode: target variance, fixed count or Kaiser-Guttman.
 * reduceIndependent projects rows onto the kept components and reconstructIndependent maps them
 * back, both using the shared average array. Dependent-side calls return their input unchanged, so
 * the data must be set and train called before reducing.
 */
package Braratia.Stats;

import Braratia.BigMat;
import Braratia.DataBase.iniFile;
import Braratia.PCA;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.Vector;

/**
 * Wraps the PCA algorithm so that it can be used as a Regressor and 
 * DataReducer interchangeably.
 */
public class PCAReducer implements DataReducer,Regressor{
    
    /**
     * Set the basis to explain a given variance in the base data.
     */
    public final static int TargetVariance = 1;
    
    /**
     * Set the basis to a specific number of components.
     */
    public final static int TargetCount = 2;
    
    /**
     * Set the basis to use the Kaiser-Guttman procedure for basis selection.
     */
    public final static int KaiserGuttman = 3;
    
    /**
     * Internal data
     */
    protected PCA pca = new PCA();
    /**
     * Allocated with one entry per input column before each build and passed to every pca call
     * that projects or reconstructs, so its length must match the data width.
     */
    double average[] = new double[0];
    /**
     * Private copy of the training rows; train reads it, so independent data must be set before
     * train is called.
     */
    BigMat data = null;
    
    /**
     * Values for target variance
     */
    double varToExplain = 1.0;
    
    /**
     * Values for target count
     */
    int targetCount = 1;
    
    /**
     * Fraction of the variance explained by each component.
     */
    double varExplained[] = null;
    
    /**
     * Internal tracker for which algorithm is used to terminate.
     */
    int mode = 1;
    
    public PCAReducer(){
    }
    
    /**
     * Return the Basis vectors of the PCA decomposition. This allows the user
     * to get the data out for reconstuction algorithms. 
     * 
     * @return the PCA components
     */
    public BigMat getBasisMatrix(){
        return this.pca.getComponents();
    }
    
    /**
     * @param data - the data, rows are subjects, columns are variables.
     * @return - the number of components
     */
    public int setInputData(BigMat data){
        // Unlike setIndependentData, this builds the PCA at once and returns the pca result
        // instead of waiting for train.
        this.data = data.copy();
        average = new double[data.getWidth()];
        return pca.buildPCAandAverage(data,average);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public double[] reduceIndependent(double[] in) {
        double[] s = pca.analyse(in,average,this.getOutputDimensions());
        double l[] = pca.reconstruct(s, average);
        double e[] = Functions.subtract(l, in);
        Functions.divideInPlace(e, in);
        double sum = Functions.dotProduct(e, e);
        
        // Projects the row onto getOutputDimensions components, centring it with the stored
        // average.
        return pca.analyse(in,average, this.getOutputDimensions());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double[] reconstructIndependent(double[] in) {
        // The stored average is passed so the mean removed during reduction is added back.
        return this.pca.reconstruct(in, average);
    }

    /**
     * PCA is unsupervised, so no need to perform any transformations.
     * 
     * {@inheritDoc}
     */
    @Override
    public double[] reduceDependent(double[] in) {
        return in;
    }

    /**
     * PCA is unsupervised, so no need to perform any transformations.
     * 
     * {@inheritDoc}
     */
    @Override
    public double[] reconstructDependent(double[] in) {
        return in;
    }

    /**
     * The number of PCA inputs can be set after construction by calling this 
     * function.
     * 
     * {@inheritDoc}
     */
    @Override
    public void setOutputDimensions(int d) {
        if(pca != null){
            pca.setCount(d);
        }
        // Switching mode makes the next train reapply this count after rebuilding, overriding any
        // variance target.
        mode = TargetCount;
        targetCount = d;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getInputDimensions() {
        return pca.getSize();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getOutputDimensions() {
        // Returns one more than pca.getCount(), capped at the input width; e.g. a count of 2 with
        // 5 inputs gives 3, and a count of 4 with 3 inputs gives 3.
        int count = pca.getCount();
        count++;
        if(count > this.getInputDimensions()){
            count = this.getInputDimensions();
        }
        return (count);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean write(iniFile file, String name) {
        if(!file.hasBlock(name)){
            file.createBlock(name,"PCAReducer");
        }
        file.enterBlock(name);
        // Only the settings, average and variance fractions are stored here, with the PCA itself
        // written as a nested "PCA" entry; the training copy in data is not saved.
        file.set("average",this.average);
        file.set("varianceToExplain",varToExplain);
        file.set("mode",mode);
        file.set("varExplained",this.varExplained);
        file.set("targetCount",this.targetCount);
        pca.write(file, "PCA");
        file.leaveBlock();

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean read(iniFile file) {
         this.average = file.getVector("average");
         this.varToExplain = file.getDouble("varianceToExplain");
         // Missing keys fall back to TargetVariance mode, a null varExplained and a target count
         // of 0.
         this.mode = file.getInt("mode",TargetVariance);
         this.varExplained = file.getVector("varExplained",null);
         this.targetCount = file.getInt("targetCount",0);
         return pca.read(file);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setIndependentData(BigMat data) {
        // Only stores the data and sizes the average; the PCA is not built until train.
        this.average = new double[data.getWidth()];
        this.data = data.copy();
    }

    /**
     * Does not need anything.
     * {@inheritDoc}
     */
    @Override
    public void setDependentData(BigMat data) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean train(boolean stats) {
        pca.buildPCAandAverage(data,average);
        // varExplained is sized from the count right after the build, before the mode below
        // changes it.
        varExplained = new double[pca.getCount()];
        
        double sum = 0;
        for(int i=0; i<varExplained.length; i++){
            sum += pca.getD(i);
        }
        
        for(int i=0 ; i <varExplained.length; i++){
            // Each eigenvalue is divided by the sum of those counted; e.g. eigenvalues 6, 3, 1
            // give fractions 0.6, 0.3, 0.1.
            varExplained[i] = pca.getD(i) / sum;
        }
        
        switch(mode){
            case TargetVariance :
                // The float cast passes the variance target to the float form of setCount rather
                // than the int form used for a fixed count.
                pca.setCount( (float)varToExplain);
                break;
            case TargetCount:
                pca.setCount(targetCount);
                break;
            case KaiserGuttman:
                // Keeps the leading components whose fraction is above the mean fraction; for 0.6,
                // 0.3, 0.1 the mean is about 0.333, so the loop stops at n = 1.
                double mean = Functions.mean(this.varExplained);
                int n=0;
                for(n = 0; n< this.varExplained.length; n++){
                    if(varExplained[n]<=mean){
                        break;
                    }
                }
                // If every fraction is equal, the first one already meets the mean and n is 0.
                pca.setCount(n);
                break;
        }
        return true;
    }

    /**
     * Perform no operation.
     * @param var
     */
    @Override
    public void setTargetDependentVariance(double var) {
    }

    @Override
    public double getTargetDependentVariance() {
        // PCA ignores the dependent data, so there is no dependent target to report.
        return 0.0;
    }

    @Override
    public void setTargetIndependentVariance(double var) {
        varToExplain = var;
        // Mode 1 is TargetVariance, so this target takes effect at the next train.
        mode = 1;
    }

    @Override
    public double getTargetIndpendentVariance() {
        return varToExplain;
    }

    @Override
    public void setEpsilon(double e) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public double getEpsilon() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public BigMat reduceIndependent(BigMat in) {
        // One output row per input row, each as wide as the current number of kept components.
        BigMat out = new BigMat(this.getOutputDimensions(), in.getHeight());
        for(int i=0; i< in.getHeight(); i++){
            double row[] = in.getRowCopy(i);
            double reduced[] = reduceIndependent(row);
            out.setRow(i, reduced);
        }
        return out;
    }

    @Override
    public BigMat reconstructIndependent(BigMat in) {
        BigMat out = new BigMat(this.getInputDimensions(), in.getHeight());
        for(int i=0; i< in.getHeight(); i++){
            double row[] = in.getRowCopy(i);
            double reduced[] = this.reconstructIndependent(row);
            out.setRow(i, reduced);
        }
        return out;
    }

    /**
     * Since the dependent data is not set it makes no sense to perform 
     * decomposition of that data.
     * {@inheritDoc}
     */
    @Override
    public BigMat reduceDependent(BigMat in) {
        return in;
    }

    /**
     * Since the dependent data is not set it makes no sense to perform 
     * reconstruction of that data.
     * {@inheritDoc}
     */
    @Override
    public BigMat reconstructDependent(BigMat in) {
        return in;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean outputStatistics(File statsFile) {
        return true;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public StringBuffer outputStatistics() {
        StringBuffer ret = new StringBuffer();
        if(pca == null){
            ret.append("PCA model not constructed /n");
            return ret;
        }
        
        ret.append("Output from PCA.\n");
        ret.append("Number of independent variables :" + this.average.length + "\n");
        switch(mode){
            case TargetVariance:
                ret.append("Target independent variance to explain :" + this.getTargetIndpendentVariance() + "\n");
                break;
                
            case TargetCount:
                ret.append("Target component count :" + this.targetCount + "\n");
                break;
                
            case KaiserGuttman:
                ret.append("Kaiser - Guttman Stopping criteria. \n");
                
                break;
        }
        ret.append("Latent vectors :" + this.getOutputDimensions() + "\n");
        ret.append("Percentage Variance explained.\n");
        ret.append("Factor\tIndependent\n");
        double cumVarX = 0.0;
        
        String temp = new String();
        double sum = 0;
        
        // The null check covers a reducer that has not been trained, or one read from a file
        // without varExplained; each line prints the running total, e.g. 0.60, 0.90, 1.00.
        for(int i=0; varExplained != null && i<varExplained.length; i++){
            cumVarX +=  varExplained[i];
            
            temp = String.format("%d\t\t%.2f\n",i,cumVarX);
            ret.append(temp);
        }
        return ret;    
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double[] predict(BigMat values) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDependentData(double[] data) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getSumSquaredResiduals() {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public boolean read(File f) throws FileNotFoundException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean write(File s) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean write(PrintStream out) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void getModelInformation(ModelInformation mi) {
        // Reports which stopping rules the mode settings support; dependent variance is not one,
        // matching the no-op setter.
        mi.supervised = false;
        if(mi instanceof DataReducerInformation){
            DataReducerInformation dmi = (DataReducerInformation)mi;
            dmi.canTargetComponentCount = true;
            dmi.canTargetDependentVariance = false;
            dmi.canTargetIndependentVariance = true;
            dmi.canTargetKaiserGuttman = true;
        }
    }

    @Override
    public BigMat apply(BigMat in) {
        // Applying the model is the same as reducing the independent data with the current
        // component count.
        return this.reduceIndependent(in);
    }

    @Override
    public void setTargetKaiserGuttman() {
        // Only the mode changes here; the Kaiser-Guttman count is worked out at the next train.
        this.mode = KaiserGuttman;
    }

    @Override
    public void getModelInformation(ModelResults result) {
        // Component rows are named PCA0, PCA1 and so on, and columns are named w0, w1 and so on,
        // one name per variable.
        result.components = this.pca.getComponents().copy();
        
        result.componentNames = new Vector<String>();
        for(int i=0; i<result.components.getHeight(); i++){
            result.componentNames.add("PCA"+i);
        }
        
        result.variableNames = new Vector<String>();
        for(int i=0; i<result.components.getWidth(); i++){
            result.variableNames.add("w"+i);
        }
    }
}
