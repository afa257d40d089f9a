package Braratia.Stats;

import Braratia.BigMat;

import java.util.Random;

/**
 * Class is meant to implement some core commonly used internal cross validation models.
 */
public class CrossValidation {
    
    /**
     * Runs k fold internal cross validation on the regressor. The regressor must be able to
     * be passed repeated data sets without being entirely re-initialized.
     * 
     * WARNING : Might modify the contents of the regressor.
     * 
     * @return the square root of the summed squared residuals over all folds
     */
    public static double kFold(Regressor r, BigMat independent, double[] dependent, int k) {
        // Requires 0 < k <= sample count, so every fold has a test set.
        if(k <= 0) throw new CrossValidationException("Too few (or negative) folds.");
        
        int sampleSize = independent.getHeight();
        
        if(sampleSize < k) throw new CrossValidationException("Sample size to small for selected folds.");
        if(sampleSize != dependent.length) throw new CrossValidationException("Number of independent variable must match dependent variables.");
        
        /*
         * First thing to do is construct a vector randomly chosen from the number of folds.
         * Do this by random selection with repeats.
         */
        
        int[] randoms = new int[sampleSize];
        // The seed is unseeded, so the splits differ on every run.
        Random generator = new Random();
        for(int i = 0; i < randoms.length; i++) {
            randoms[i] = generator.nextInt(k);
        }
        
        
        // Test set sizes are fixed. With 10 samples and k = 3, fold 0 tests 4 and trains 6, while
        // folds 1 and 2 test 3 and train 7.
        int samplesPerFold = sampleSize / k;
        int leftOverSize = sampleSize % k;
        double[] ssr = new double[k];
        
        for(int i = 0; i < k; i++) {
            int[] trainingSet = new int[i == 0?sampleSize-samplesPerFold-leftOverSize:sampleSize-samplesPerFold];
            int[] testSet = new int[i == 0?samplesPerFold + leftOverSize : samplesPerFold];
            
            int j = 0, l = 0, m = 0;
            // Samples drawn for fold i fill the test set first. Any extra ones spill into
            // training.
            for(; j < sampleSize; j++) {
                if(randoms[j] == i) {
                    if(l < testSet.length) {
                        testSet[l++] = j;
                    } else {
                        trainingSet[m++] = j;
                    }
                }
            }
            
            // The other samples fill training until it is full, and the rest top up the test set.
            // Both arrays end up exactly full.
            for(j = 0; j < sampleSize; j++) {
                if(randoms[j] != i) {
                    if(m < trainingSet.length) {
                        trainingSet[m++] = j;
                    } else {
                        testSet[l++] = j;
                    }
                }
            }
            
            BigMat trainingSetIndependent = independent.subMatRows(trainingSet);
            double[] trainingSetDependent = new double[trainingSet.length];
            for(j = 0; j < trainingSet.length; j++) trainingSetDependent[j] = dependent[trainingSet[j]];
            
            r.setIndependentData(trainingSetIndependent);
            r.setDependentData(trainingSetDependent);
            // The same regressor is retrained every fold and its data replaced. The return value
            // is not checked.
            r.train(true);
            
            BigMat testSetIndependent = independent.subMatRows(testSet);
            double[] results = r.predict(testSetIndependent);
            double[] testSetDependent = new double[testSet.length];
            for(j = 0; j < testSetDependent.length; j++) testSetDependent[j] = dependent[testSet[j]];
            for(j = 0; j < results.length; j++) results[j] -= testSetDependent[j];
            
            // Squared error over this fold's test set.
            ssr[i] = Functions.dotProduct(results, results);
            double[] trainingSetResults = r.predict(trainingSetIndependent);
            for(j =0 ; j < trainingSetResults.length; j++) {
                // Prints index, prediction and actual value, comma separated, for each training
                // sample.
                System.out.println(j + "," + trainingSetResults[j] + "," + trainingSetDependent[j]);
            }
            for(j =0 ; j < trainingSetResults.length; j++) {
                trainingSetResults[j] -= trainingSetDependent[j];
            }
        }
        
        
        double sum = 0;
        for(int i = 0; i < k; i++) {
            sum += ssr[i];
        }
        // The total is not averaged. Fold errors of 1, 2 and 1 give sqrt(4) = 2.
        return Math.sqrt(sum);
    }
    
    public static class CrossValidationException extends RuntimeException {
        public CrossValidationException(String ex) {
            super(ex);
        }
    }
}
