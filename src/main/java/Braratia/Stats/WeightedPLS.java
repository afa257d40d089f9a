package Braratia.Stats;

import Braratia.BigMat;
import Braratia.CSVFile;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Implements a robust version of PLS using an iteratively reweighted method.
 *
 */
public class WeightedPLS extends PLSReducer {

	/**
	 * One weight per sample row of E; build() sizes both arrays from E.getHeight(). wWeights holds
	 * the robust per-sample weights that calculateNewWeights rewrites.
	 */
	protected double[] zWeights = new double[0];
	protected double[] wWeights = new double[0];

	protected int[] mapping = new int[0];

	@Override
	public boolean train(boolean stats) {

		build();

		// Regression coefficients from the weights, the X loadings and the Y loadings.
		BigMat inv = this.P.multiplyTranspose(this.W).invertSVD(this.epsilon);
		// Computed after build(), so W, P and C hold only the kept components. The product is
		// inverted through SVD with epsilon as the tolerance.
		R = W.multiply(inv).multiplyOtherTranspose(C);

		return true;
	}

	/**
	 * Returns a new matrix whose row i is row i of mat times weights[i]. Rows are copied first, so
	 * mat is not changed.
	 */
	public BigMat reweight(BigMat mat, double[] weights) {
		BigMat ret = new BigMat(mat.getWidth(), mat.getHeight());
		for (int i = 0; i < weights.length; i++) {
			double[] temp = mat.getRowCopy(i);
			for (int j = 0; j < temp.length; j++) {
				temp[j] = temp[j] * weights[i];
			}
			ret.setRow(i, temp);

		}
		return ret;
	}

	/**
	 * Row i is scaled by weights[i] * factor, e.g. a weight of 0.5 and a factor of 0.1 scale the
	 * row by 0.05.
	 */
	public BigMat reweight(BigMat mat, double[] weights, double factor) {
		BigMat ret = new BigMat(mat.getWidth(), mat.getHeight());
		for (int i = 0; i < weights.length; i++) {
			double[] temp = mat.getRowCopy(i);
			for (int j = 0; j < temp.length; j++) {
				temp[j] = temp[j] * (weights[i] * factor);
			}
			ret.setRow(i, temp);

		}
		return ret;
	}

	@Override
	public int build() {
		center();
		initialise();


		zWeights = new double[E.getHeight()];
		wWeights = new double[E.getHeight()];
		for (int i = 0; i < zWeights.length; i++) {
			zWeights[i] = 1.0 / (double) (E.getHeight());
		}
		for (int i = 0; i < wWeights.length; i++) {
			wWeights[i] = 1.0;
		}

		BigMat Ew = reweight(E, wWeights, 1.0 / (double) E.getHeight());
		BigMat Fw = reweight(F, wWeights, 1.0 / (double) E.getHeight());

		double lastVarX = 1.0;
		double lastVarY = 1.0;
		double cumVarX = 0.0;
		double cumVarY = 0.0;
		BigMat xresid = new BigMat(X.getWidth(), X.getHeight());
		BigMat yresid = new BigMat(Y.getWidth(), Y.getHeight());

		BigMat origE = Ew.copy();
		BigMat origF = Fw.copy();
		BigMat originalX = new BigMat(Y.getWidth(), Y.getHeight());

		noComponents = 0;
		int i = 0;
		for (i = 0; i < E.getWidth() && lastVarY > this.epsilon && lastVarX > this.epsilon && cumVarX < this.targetIndependentVariance && cumVarY < this.targetDependentVariance; i++) {

			int noSamples = this.E.getHeight();
			double grad = Double.MAX_VALUE;
			double currentResid = -1.0;
			int minSamples = 2;
			// Weights restart at 1.0 for every component, so each component's robust fit starts
			// unweighted.
			for (int j = 0; j < wWeights.length; j++) {
				wWeights[j] = 1.0;
			}
			boolean[] preRemoved = new boolean[E.getHeight()];
			for (int j = 0; j < preRemoved.length; j++) {
				preRemoved[j] = false;
			}

			while (noSamples > minSamples && grad > 0.0005) {

				Ew = reweight(E, wWeights, 1.0 / (double) E.getWidth());
				Fw = reweight(F, wWeights, 1.0);

				// A negative value marks the first pass. The baseline is Fw's sum of squares
				// before any prediction is subtracted.
				if (currentResid < 0.0) {
					currentResid = Fw.sumSquares();
				}

				// Rebuild the values with reweighted initial variables.
				this.iterate(Ew, Fw);

				double b = Functions.dotProduct(t, u);

				// Calculate Y residuals and subtract
				for (int j = 0; j < this.Y.getHeight(); j++) {
					yresid.setRow(j, Functions.scale(c, t[j] * b));
				}
				// Only the weighted copy Fw is deflated here. F itself is deflated once, after the
				// weights settle.
				Fw.subtractInPlace(yresid);
				double updatedResid = Fw.sumSquares();

				// Has the residual decreased?
				grad = currentResid - updatedResid;
				System.out.print("Current Iteration : " + i + " , Current Resid :" + currentResid + " , Updated Resid : " + updatedResid + " , ");
				// This uses the same threshold as the while condition, so weights change only
				// while the loop will run again.
				if (grad > 0.0005) {
					// Residual still improving: update the robust weights.
					double[] resids = Fw.getColumnCopy(0);
					calculateNewWeights(Fw, preRemoved, resids, preRemoved);
					currentResid = updatedResid;
				}
				System.out.println("");
			}
			// Reweight the original matrices
			Ew = reweight(E, wWeights, 1.0 / (double) E.getWidth());
			Fw = reweight(F, wWeights, 1.0);

			// t, u, w and c are those from the last iterate call of the reweighting loop.
			double b = Functions.dotProduct(t, u);
			// E and F are the deflated X and Y matrices.
			// Take the descriptor matrix to form the loadings.
			p = E.multiplyTranspose(t);

			// Subtract the outer product, accumulate and inspect the residual
			// variance for the X matrix.
			for (int j = 0; j < this.X.getHeight(); j++) {
				xresid.setRow(j, Functions.multiply(p, t[j]));
			}
			E.subtractInPlace(xresid);
			// This is the share of the total X sum of squares removed by this component. The outer
			// loop stops once a share falls to epsilon or the running total reaches its target.
			lastVarX = this.varX[i] = (xresid.sumSquares() / this.sumSqE);
			cumVarX = cumVarX + lastVarX;

			// Calculate Y residuals and subtract
			for (int j = 0; j < this.Y.getHeight(); j++) 
			{
				yresid.setRow(j, Functions.scale(c, t[j] * b));
			}
			F.subtractInPlace(yresid);
			lastVarY = this.varY[i] = (yresid.sumSquares() / this.sumSqF);
			cumVarY = cumVarY + lastVarY;
			// Scale p by 1 / <t, t>.
			Functions.scaleInPlace(p, 1.0 / Functions.dotProduct(t, t));
			// Store in Temp matrix for now, then persist later.
			Ttemp.setColumn(i, t);
			Utemp.setColumn(i, u);
			Wtemp.setColumn(i, w);
			Ctemp.setColumn(i, c);
			Ptemp.setColumn(i, p);
			Btemp.put(i, i, b);
		}

		// Construct matrices with only significant components
		T = Ttemp.subMat(0, i, 0, this.E.getHeight());
		U = Utemp.subMat(0, i, 0, this.E.getHeight());
		W = Wtemp.subMat(0, i, 0, this.E.getWidth());
		C = Ctemp.subMat(0, i, 0, this.F.getWidth());
		P = Ptemp.subMat(0, i, 0, this.E.getWidth());
		B = Btemp.subMat(0, i, 0, i);


		// Reset the number of components to equal i
		noComponents = i;
		return noComponents;
	}

	// Recomputes wWeights from the residuals in the first column of Fw using
	// the median absolute deviation; samples flagged in preRemoved stay removed.
	public void calculateNewWeights(BigMat Fw, boolean[] preRemoved, double[] newWeights, boolean[] newRemoved) {

		// Retrieve the sorted residual error
		double[] resids = Fw.getColumnCopy(0);
		int count = 0;
		for (int j = 0; j < resids.length; j++) {
			if (preRemoved[j] == false) {
				count++;
			}
		}
		double[] temp = new double[count];

		int i = 0;
		for (int j = 0; j < resids.length; j++) {
			if (preRemoved[j] == false) {
				temp[i++] = resids[j];
			}
		}
		Arrays.sort(temp);

		// Calculate the MAD
		int off = temp.length / 2;
		double mad = temp[off];
		for (int j = 0; j < temp.length; j++) {
			temp[j] = Math.abs(temp[j] - mad);
		}
		Arrays.sort(temp);
		mad = temp[off];

		// Now calculate the weights based upon the mad
		resids = Fw.getColumn(0);
		double sum = 0.0;
		int nonZeroCount = 0;
		for (int j = 0; j < resids.length; j++) {
			double absR = Math.abs(resids[j]);
			// Samples removed before stay removed.
			if (preRemoved[j] == false) {
				// |r| below 2·MAD gives weight 1. From 2 to 4 MAD the weight falls linearly to 0,
				// e.g. MAD 1 and |r| 3 give 2 - 1.5 = 0.5. At 4·MAD or more the weight is 0 and
				// the sample is removed. A MAD of 0 gives no scale to judge by, so every sample
				// keeps weight 1.
				if (mad == 0.0 || absR < (2.0 * mad)) {
					wWeights[j] = 1.0;
					newRemoved[j] = false;
					nonZeroCount++;
				} else if (absR < (4.0 * mad)) {
					double tempd = 2.0 - (absR / (2.0 * mad));
					wWeights[j] = tempd;
					newRemoved[j] = false;
					nonZeroCount++;
				} else {
					wWeights[j] = 0.0;
					newRemoved[j] = true;
				}
			} else {
				wWeights[j] = 0.0;
				newRemoved[j] = true;
			}
			sum += wWeights[j];
		}
		// Rescales so the weights sum to nonZeroCount. For example, 1, 1, 0.5, 0 sum to 2.5 and
		// become 1.2, 1.2, 0.6, 0.
		for (int j = 0; j < resids.length; j++) {
			wWeights[j] = wWeights[j] / sum;
			wWeights[j] = wWeights[j] * (double) nonZeroCount;
		}
		System.out.print(" , nonZeroCount : " + nonZeroCount);
	}

	/**
	 * Reads X from args[0] and Y from args[1] as comma-separated files without headers. It trains,
	 * then reduces and reconstructs X, and prints the sums of squares with the reconstruction
	 * error.
	 */
	public static void main(String[] args) throws IOException {
		PLSReducer preprocessor = new PLSReducer();
		CSVFile independentVariables = new CSVFile(new File(args[0]), ",", false);
		CSVFile dependentVariables = new CSVFile(new File(args[1]), ",", false);

		preprocessor.setIndependentData(independentVariables.getAsBigMat());
		preprocessor.setDependentData(dependentVariables.getAsBigMat());

		// Test the training of the preprocessor
		preprocessor.train(true);

		BigMat independent = independentVariables.getAsBigMat();
		BigMat reduced = preprocessor.reduceIndependent(independent);

		BigMat reconstruct = preprocessor.reconstructIndependent(reduced);
		System.out.print("Independent Sum of Squares :" + independent.sumSquares() + "\n");
		System.out.print("Reconstructed Sum of Squares :" + reconstruct.sumSquares() + "\n");
		reconstruct.subtractInPlace(independent);
		System.out.print("Residual Sum of Squares :" + reconstruct.sumSquares() + "\n");
	}
}
