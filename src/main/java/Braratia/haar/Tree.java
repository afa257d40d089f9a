package Braratia.haar;

/**
 * The Tree class contains Feature information for XML HAAR classifier
 * data; it forms the basis of a Stage object for a HaarClassifier file 
 */ 
public class Tree {
	
	/**
	 * Values are set once in the constructor and never changed here. getFeature returns the stored
	 * object itself, so HaarReader.calcHidRects and flipHorizontal change the feature this tree
	 * sees.
	 */
	private Feature feature;
	private double threshold; 
	private double left_val;
	private double right_val;

	/**
     * The constructor for a Tree object, which accepts Feature and a
     * few doubles as arguments
     * @param feature The feature to be set for this Tree
     * @param threshold The threshold to be set for this Tree
     * @param leftVal The left value to be set for this Tree
     * @param r_val The right value to be set for this Tree
     */
	public Tree (Feature feature, double threshold, double leftVal, double r_val) {
		this.feature = feature;
		this.threshold = threshold;
		this.left_val = leftVal;
		this.right_val = r_val;
	}
	
	/**
     * Accessor method for the Tree's feature
     * @return The feature of this Tree
     */
	public Feature getFeature() {
		return feature;
	}

	/**
     * Accessor method for the Tree's threshold value
     * @return The threshold value of this Tree
     */
	public double getThreshold() {
		return threshold;
	}

	/**
     * Accessor method for the Tree's left value
     * @return The left val of this Tree
     */
	public double getLeft_val() {
		return left_val;
	}

	/**
     * Accessor method for the Tree's right value
     * @return The right val of this Tree
     */
	public double getRight_val() {
		return right_val;
	}
	
	@Override
	public String toString() {
		// feature must be non-null here.
		return "\nFeature: " + feature.toString()
			+ "\nThreshold: " + threshold
			+ "\nLeft Value: " + left_val
			+ "\nRight Value: " + right_val;
	}
	
}
