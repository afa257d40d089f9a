package Braratia.haar;

import java.util.ArrayList;

/**
 * The HaarStage class is a subclass of the ArrayList object, created
 * to represent a stage within the Haar detector training data.
 * It holds the stage's Trees and has a single floating-point
 * variable <B>threshold</B>, the stage threshold read by the
 * HaarReader class.
 */
public class HaarStage extends ArrayList<Tree> {

	// The threshold for the stage
	private double threshold;
	
	// An int to use as a serial version ID for serialization 
	public static final long serialVersionUID = 109077128L;
	
	/**
	 * Std. constructor - sets the stage's threshold to thresh, an
	 * initial value provided by the HaarReader class.
	 * @param thresh The value to which the stage's threshold is initially
	 * set
	 */
	public HaarStage(double thresh) {
		// HaarReader passes 0.0 here and sets the real threshold later. A stage without a
		// stage_threshold element keeps 0.0.
		this.threshold = thresh;
	}
	
	/**
	 * Accessor method for the stage's threshold.
	 * @return The stage's threshold
	 */
	public double getThreshold() {
		return threshold;
	}

	/**
	 * Set the stage's threshold to a new value.
	 * @param thresh The new value to which the stage's threshold is set
	 */
	public void setThreshold(double thresh) {
		threshold = thresh;
	}
	
}
