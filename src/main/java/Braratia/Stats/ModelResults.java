package Braratia.Stats;

import Braratia.BigMat;

import java.util.Vector;

/**
 * This is the class that describes the information captured by a given analysis on a particular
 * dataset.
 */
public class ModelResults {
    /**
     * NumericRegressor fills these with "B" names, "Beta" and one coefficient row.
     */
    public Vector<String> variableNames = new Vector<String>() ;
    public Vector<String> componentNames = new Vector<String>() ;
    public BigMat components = null ;
}
