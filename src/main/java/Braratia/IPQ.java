package Braratia;

/**
 *   Indexable Priority Queue Interface <br>
 *   Interface for Indexable Priority Queues
 */
public interface IPQ
{
   /**
    * Elements must be Comparable; each implementation decides the ordering.
    */
   public void add (Comparable o);
   public Comparable removeLeast ();
   public Comparable inspectLeast ();
   public boolean isEmpty ();
   public int size ();
   public void clear ();
}
