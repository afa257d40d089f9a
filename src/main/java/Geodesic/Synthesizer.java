package Geodesic;

// Interface for texture synthesis methods
public interface Synthesizer {
	/**
	 * Implementations return a synthesized map of w by h pixels.
	 */
	public MultiChannelFloatImage synthesize(int w, int h);
}
