/*
 * Fits a binary logistic model by iteratively reweighted least squares, where rows of X are
 * samples and columns are predictors, then scores the fit as a confusion table on the same
 * training data. Callers set X and y, then call train, which fills the coefficient vector w and
 * the TP, FP, FN and TN counts; predict, apply and getModelInformation all read w, and
 * outputStatistics and getSumSquaredResiduals turn the counts into rates. The write methods store
 * every field except maxIter in an iniFile block named "NumericRegressor", and read restores them,
 * so a read model can predict without training.
 */
package Braratia.Stats;

import Braratia.BigMat;
import Braratia.CSVFile;
import Braratia.DataBase.iniFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;

/**
 * Implementation of binary logistic regression.
 *
 */
public class BinaryLogisticRegression implements Regressor {
    
    /**
     * Observed labels, one per row of X; validate counts a value below 0.5 as negative and
     * anything else as positive.
     */
    double[] y = null;
    BigMat X = null;
    /**
     * Coefficients, one per column of X; null until train or read runs, so predict needs one of
     * them first.
     */
    double[] w = null;
    /**
     * Per-sample tolerance: training stops once the summed absolute change in fitted probabilities
     * is below n times this value.
     */
    double epsilon = 1e-10;
    int maxIter = 100, TP, FP, FN, TN;
    
    public BinaryLogisticRegression() {
        
    }
    
    public boolean train(boolean stats) {
        // Returns false without changing w or the counts when either data set is missing.
        if(X == null || y == null) return false;
        
        int m = X.getWidth();
        
        int n = X.getHeight();
        
        // Per-sample weights, all equal to one.
        double[] w = new double[n];
        for(int i = 0; i < w.length; i++) w[i] = 1.0;
        
        BigMat.identity(m);
                
        // Starting every coefficient at zero makes the first pass see a probability of 0.5 for
        // each sample.
        this.w = new double[m];
        double[] oldexpy = new double[y.length];
        // Because fitted probabilities lie in (0,1), each sample differs from -1 by more than 1,
        // so the first pass never meets the tolerance.
        for(int i = 0; i < oldexpy.length; i++) oldexpy[i] = -1;
        
        // Iteratively reweighted least squares.
        boolean converged = false;
        for(int iter =0; !converged && iter < maxIter; iter++) {
            
            // Linear predictor for each sample under the current coefficients.
            double[] adjy = X.multiply(this.w);
            
            double[] expy = new double[adjy.length];
            for(int i = 0; i < expy.length; i++) {
                // Logistic link; a predictor of 0 gives 0.5 and a predictor of 2 gives about 0.88.
                expy[i] = 1 / (1 + Math.exp(-adjy[i]));
            }
            
            double[] deriv = new double[expy.length];
            for(int i = 0; i < deriv.length; i++) {
                // Slope of the logistic at each sample, p(1-p), at most 0.25 when p is 0.5.
                deriv[i] = expy[i] * (1 - expy[i]);
            }
            
            double[] wadjy = new double[deriv.length];
            for(int i = 0;i < wadjy.length; i++) {
                // Working response multiplied by its weight: deriv times (eta + (y-p)/deriv)
                // simplifies to deriv*eta + (y-p), which avoids dividing by a slope near zero.
                wadjy[i] = w[i] * (deriv[i] * adjy[i] + (y[i] - expy[i]));
            }
            
            double[] weights = new double[deriv.length];
            for(int i = 0; i < weights.length; i++) {
                weights[i] = deriv[i] * w[i];
            }
            
            BigMat wieghtedA = new BigMat(X.getWidth(), X.getHeight());
                // Scales row i of X by its weight, giving the weighted design matrix WX.
                for (int i = 0; i < weights.length; i++) {
                double row[] = X.getRowCopy(i);
                    Functions.multiplyInPlace(row, weights[i]);
                wieghtedA.setRow(i, row);
            }
            
            // With the next two steps this computes the weighted least-squares update w =
            // inverse(XᵀWX) Xᵀ(Wz); the inverse needs the columns of X to be linearly independent.
            BigMat AweightedA = X.multiplyTranspose(wieghtedA);
                    
            BigMat inv = Functions.invert(AweightedA);

            BigMat tempx = inv.multiplyOtherTranspose(X);
            
            this.w = tempx.multiply(wadjy);
            
            double sum = 0;
            // Summed absolute change in fitted probabilities since the previous pass.
            for(int i = 0; i < expy.length; i++) sum+= Math.abs(expy[i] - oldexpy[i]);
            
            // For example, with 100 samples and epsilon 1e-10 the loop stops once the total change
            // is below 1e-8.
            if(sum < n * epsilon) converged = true;
            
            oldexpy = expy;
        }
        
        // The counts are measured on the training data itself, so they describe in-sample fit.
        int[] validation = validate(X, y);
        TP = validation[0];
        FP = validation[1];
        FN = validation[2];
        TN = validation[3];
        
        return true;
    }
    
    
    /**
     * Returns one fitted probability per row of values, using the current coefficients.
     */
    public double[] predict(BigMat values) {
        double[] temp = values.multiply(w);
        double[] ret = new double[temp.length];
        for(int i = 0 ;i < ret.length; i++) {
            ret[i] = 1 / (1 +Math.exp(- temp[i]));
        }
        return ret;
    }
    
    /**
     * Thresholds both labels and predictions at 0.5 and returns the counts ordered TP, FP, FN, TN;
     * an actual 1 predicted at 0.3 adds to index 2.
     */
    public int[] validate(BigMat ind, double[] dep) {
        double[] res = predict(ind);
        
        boolean[] b_act = new boolean[dep.length];
        boolean[] b_res = new boolean[res.length];
        for(int i = 0; i < b_act.length; i++) {
            if(dep[i] < 0.5) b_act[i] = false;
            else b_act[i] = true;
        }
        for(int i = 0; i < b_res.length; i++) {
            if(res[i] < 0.5) b_res[i] = false;
            else b_res[i] = true;
        }
        
        int[] ret = new int[4];
        for(int i = 0; i < ret.length; i++) ret[i] = 0;
        for(int i = 0; i < b_act.length; i++) {
            if(b_act[i] == b_res[i]) {
                if(b_act[i]) ret[0]++;
                else ret[3]++;
            } else {
                if(b_act[i]) ret[2]++;
                else ret[1]++;
                
            }
        }
        
        return ret;
    }
    
    public void setIndependentData(BigMat data) {
        X = data;
    }
    
    public void setDependentData(BigMat data) {
        if(data != null) y = data.getColumnCopy(0);
        else y = null;
    }

    public void setDependentData(double[] data) {
        y = data;
    }
    
    /**
     * Returns the misclassification rate rather than a residual sum; 10 wrong out of 100 gives
     * 0.1, and all counts at zero give NaN.
     */
    public double getSumSquaredResiduals() {
        int l = TP + TN + FP + FN;
        double error = (double) (FP+FN) / l;
        return error;
    }
    
    public int getInputDimensions() {
        return X.getWidth();  
    }
    
    /**
     * Writes the statistics report as ASCII; an IOException is printed and reported by returning
     * false.
     */
    public boolean outputStatistics(File statsFile) {
        try {
            PrintStream ps = new PrintStream(statsFile, "US-ASCII");
            ps.print(outputStatistics());
            ps.flush();
            ps.close();
            return true;
        } catch(IOException ex) {
            System.out.println(ex);
            return false;
        }
    }
    
    public StringBuffer outputStatistics() {
        StringBuffer ret = new StringBuffer();
        ret.append("Statistics output from Binary Linear Regression.\n");
        ret.append("Input:\n");
        ret.append("Number of subjects :" + y.length + "\n");
        ret.append("Size of independent variable : " + X.getWidth() + "\n");
        ret.append("\n");
        ret.append("TP|FP    " + TP + " | " + FP + "\n");
        ret.append("FN|TN    " + FN + " | " + TN + "\n");
        ret.append("\n");
        
        /*Accuracy => (TP + TN) / (TP + TN + FP + FN)
        * Error => 1 - Accuracy, or (FP+FN) / (TP+TN+FP+FN)
        * Precision(P) => TP / (TP + FP)
        * Recall(R) => TP / (TP + FN)
        * Sensitivity => P(+|1) => TP / (TP + FN) => positive test iff have feature
        * Specificity => P(+|0) => TN / (TN + FP) => positive test iff don't have feature
        * PositiveLikelihood => P(feature|positive test) => Sensitivity/(1 - Specificity)
        * NegativeLikelihood => P (No feature| Negative Test)=> Specificity / (1 - Sensitivity)
        *
        * Here TP is predicts true and is true, FP is predicts true and is false.
        * FN is predicts false and is true, TN is predicts false and is false.
        *
        * F-measure => 2 * (P*R) / (P + R)
        * Coorelation coefficent => (TP*TN - FP*FN)/Math.sqrt((TP+FP)*(TP+FN)*(TN+FP)(TN+FN));
        */
        
        
        int l = TP + TN + FP + FN;
        
        // Casting to double means an empty denominator yields NaN or Infinity instead of throwing,
        // so a model with TP+FP of zero reports NaN precision.
        double accuracy = (double) (TP+TN) / l;
        ret.append("Classification accuracy :  " + accuracy + "\n");
        
        double errorRate = (double) (FP+FN) / l;
        ret.append("Error rate : " + errorRate + "\n");
        
        double precision = (double) TP / (TP + FP);
        ret.append("Precision (or Positive predictive rate) : " + precision + "\n");
        
        double recall = (double) TP / (TP + FN);
        ret.append("Recall :" + recall + "\n");
        
        double sensitivity = (double) TP / (TP + FN);
        double specificity = (double) TN / (TN + FP);
        
        // When specificity is exactly 1 the positive likelihood divides by zero and prints
        // Infinity.
        ret.append("Positive likelihood : " + (sensitivity / (1 - specificity)) + "\n");
        ret.append("Negative likelihood : " + (specificity / (1 - sensitivity)) + "\n");
        
        ret.append("\n");
        
        ret.append("F-measure : " + 2 * ((precision * recall) / (precision + recall)) + "\n");
        // Both the numerator and the product are computed in double, so large counts do not wrap.
        ret.append("Matthews correlation : " + ((double) TP*TN - (double) FP*FN)/Math.sqrt((double) (TP+FP)*(TP+FN)*(TN+FP)*(TN+FN)) + "\n");
        return ret;
    }
    
    public boolean read(File f) throws FileNotFoundException {
        iniFile file = new iniFile(f);
        // write(PrintStream) puts the values in a NumericRegressor block.
        file.enterBlock("NumericRegressor");
        return read(file);    
    }
    
    public boolean write(File s) {
        try {
            PrintStream ps = new PrintStream(s, "US-ASCII");
            write(ps);
            ps.flush();
            ps.close();
            return true;
        } catch(IOException ex) {
            System.out.println(ex);
            return false;
        }
    }
    
    public boolean write(PrintStream out) {
        iniFile file = new iniFile();
        if(!write(file, "NumericRegressor")) return false;
        return file.write(out);
    }
    
    /**
     * Reads keys from whichever block the iniFile has entered; maxIter is not stored, so it keeps
     * its default of 100.
     */
    public boolean read(iniFile in) {
        y = in.getVector("y");
        X = in.getBigMat("X");
        w = in.getVector("w");
        epsilon  = in.getDouble("epsilon");
        TP = in.getInt("TP");
        FP = in.getInt("FP");
        FN = in.getInt("FN");
        TN = in.getInt("TN");
        return true;
    }
    
    /**
     * The block and its type tag are created only when absent, so writing twice under one name
     * overwrites the same keys.
     */
    public boolean write(iniFile file, String name) {
        if(!file.hasBlock(name))
            file.createBlock(name, "BinaryLogisticRegression");
        file.enterBlock(name);
        file.set("y", y);
        file.set("X", X);
        file.set("w", w);
        file.set("epsilon", epsilon);
        file.set("TP", TP);
        file.set("FP", FP);
        file.set("FN", FN);
        file.set("TN", TN);
        file.leaveBlock();
        return true;
    }
      
    /**
     * Main method for testing logistic regression.
     */
    public static void main(String[] args) {
        BinaryLogisticRegression blr = new BinaryLogisticRegression();
        
        try {
            CSVFile wCSV = new CSVFile(new File("w.csv"), ",", false);
            BigMat w = wCSV.getAsBigMat();
            BigMat invW =  Functions.invert(w);
        
            w.display("w");
            invW.display("invW");
        
            CSVFile aCSV = new CSVFile(new File("a.csv"), ",", false);
            CSVFile yCSV = new CSVFile(new File("y.csv"), ",", false);
        
            BigMat a = aCSV.getAsBigMat();
            double[] y = yCSV.getAsBigMat().getColumnCopy(0);
        
            blr.setIndependentData(a);
            blr.setDependentData(y);
        
            blr.train(true);
            
            a.display("a");
            Functions.display(y, "y");
        
            double[] ret = blr.predict(a);
            Functions.display(ret, "ret");

        } catch(IOException ex) {
            System.out.println(ex.getMessage());
            ex.printStackTrace();
        }
    }

    public void getModelInformation(ModelInformation mi) {
        
    }

    /**
     * Wraps predict as a single-column matrix with one row per input row.
     */
    public BigMat apply(BigMat in) {
        double[] vect = predict(in);
        BigMat ret = new BigMat(1,vect.length);
        ret.setColumn(0, vect);
        return ret;
    }

    public int getOutputDimensions() {
        return 1;
    }

    /**
     * Reports one component named beta, with variables B0 up to B(m-1), as a matrix one row high
     * holding the coefficients.
     */
    public void getModelInformation(ModelResults result) {
        result.componentNames = new Vector<String>();
        result.componentNames.add("beta");
        
        result.variableNames = new Vector<String>();
        for(int i = 0; i < w.length; i++) 
            result.variableNames.add("B" + i);
        
        result.components = new BigMat(w.length,1);
        result.components.setRow(0, w);
    }
    
    
}
