package Braratia;

/** Implementation of priority queue */

public class PQ implements IPQ {
  /**
   * Binary min-heap: the children of slot i are 2i+1 and 2i+2, and slots from size onward hold
   * null.
   */
  private Comparable heap[];
  private int        size;  // Size of heap

  // By default we start with a std size
  public PQ() {
    heap = new Comparable[5];
    size = 0;
  }

  /**
   * maxsize must be positive: expand doubles the length, so a zero-length heap never grows and add
   * then indexes past the end.
   */
  public PQ(int maxsize) {
    heap = new Comparable[maxsize];
    size = 0;
  }

  /** Increase the size of the heap. */
  private void expand() {
    System.out.println("Expanding");
    int newmax = heap.length*2;
    Comparable newHeap[] = new Comparable[newmax];
    System.arraycopy(heap,0,newHeap,0,heap.length);
    heap = newHeap;
  }

  /** Examine least element without removing it.
   * @return null if empty
   */
  public Comparable inspectLeast() {
    if (size > 0)
      return heap[0];
    else
      return null; // None
  }

  public void clear() {
    // Nulling the used slots drops the references the queue held.
    for (int i=0; i<size; i++) heap[i]=null;
    size = 0;
  }

  public boolean isEmpty() {
    return size == 0;
  }

  public int size() {
    return size;
  }

  // Remove least element from queue.
  public Comparable removeLeast() {
    if (size == 0)
      return null;

    // The last element is taken out and sifted down from the root into the hole. Smaller children
    // move up instead of being swapped.
    size --;

    Comparable least = heap[0]; // Return this one eventually

    // Start pulling bottom value towards top
    Comparable last = heap[size];
    heap[size]      = null;
    if (size == 0) // Was the only element
      return least;

    int curr = 0;
    int left,right,smallest;

    boolean finished = false;
    while (!finished) {
      left = curr*2 + 1;
      right = left+1;

      if (left >= size) { // First or only child greater than size, so can't be swapped with it.  Thus last is in final spot.
        heap[curr] = last;
        finished = true;
      } else {
        // If left < size
        if (right >= size)
          smallest = left;
        else {
          // On a tie the left child is taken.
          if (heap[left].compareTo(heap[right]) <= 0)
            smallest = left;
          else
            smallest = right;
        }

        // Compare last with smallest
        if (last.compareTo(heap[smallest]) <= 0){
          // last is smaller than the smallest child (left or right)
          heap[curr] = last;
          finished = true;
        } else {
          // Copy smaller child upwards
          heap[curr] = heap[smallest];
          curr = smallest;
        }
      }
    } // While not finished

    return least;
  }

  // Add element to queue
  public void add(Comparable c) {
    // size rises before the capacity check, so expand runs once the new slot would not fit.
    size ++;
    if (size > heap.length)
      expand();

    int curr = size - 1;

    // Integer division floors, so slots 3 and 4 both have parent 1.
    int parent = (curr-1)/2;
    int comp;
    boolean finished = false;
    while (!finished) {
      if (curr == 0){
        heap[curr] = c;
        finished = true;
      } else {
        // Stopping on equal keeps an equal parent in place, so ties end the climb early.
        comp = heap[parent].compareTo(c);
        if (comp <= 0){ // if equals or correct way round in tree
          heap[curr] = c;
          finished = true;
        } else {
          // Move parent down, and try again
          heap[curr] = heap[parent];
          curr = parent;
          parent = (parent-1)/2; // Take floor
        }
      } // Else (curr != 0)
    } // while not finished
  } // add

  public static void main(String[] args){
    Integer i;
    PQ pq = new PQ();

    System.out.println("Adding");
    for (int k = 0; k < 10; k++){
      i = new Integer((int)(100.0*Math.random()));
      System.out.print(i+", ");
      pq.add(i);
    }

    System.out.println("Removing");
    for (int k = 0; k < 10; k++){
      i = (Integer)pq.removeLeast();
      System.out.print(i+", ");
    }

    System.out.println("Adding");
    for (int k = 0; k < 10; k++){
      i = new Integer((int)(100.0*Math.random()));
      System.out.print(i+", ");
      pq.add(i);
    }

    System.out.println("Removing");
    for (int k = 0; k < 5; k++){
      i = (Integer)pq.removeLeast();
      System.out.print(i+", ");
    }

    System.out.println("Adding");
    for (int k = 0; k < 5; k++){
      i = new Integer((int)(100.0*Math.random()));
      System.out.print(i+", ");
      pq.add(i);
    }

    System.out.println("Removing");
    for (int k = 0; k < 10; k++){
      i = (Integer)pq.removeLeast();
      System.out.print(i+", ");
    }
  } // main()

} // class PQ
