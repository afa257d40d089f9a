package Geodesic;

import java.util.Vector;

/**
 * Holds the features of one texton as boxed floats.
 */
public class Texton {
    /** Vector containing features */
    Vector<Float> featureVect=new Vector<Float>();
}
