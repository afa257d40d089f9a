/*
 * Reports whether a model is supervised; true unless a subclass changes it.
 */
package Braratia.Stats;

public class ModelInformation {
  protected boolean supervised = true ;
  public boolean isSupervised(){
      return supervised ;
  }  
}
