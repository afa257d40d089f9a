package Braratia.Stats;

import Braratia.BigMat;

/**
 * Base class for a data mining algorithm.
 * 
 */
public class DataMiner {

   /**
    * Both start as empty matrices, so subclasses never see null.
    */
   protected BigMat independent = new BigMat();
   protected BigMat dependent = new BigMat();


}
