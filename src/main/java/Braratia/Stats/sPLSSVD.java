package Braratia.Stats;

import Braratia.BigMat;

import java.util.Arrays;

/**
 * Sparse PLS. A start from the SVD of the cross product is followed by alternating
 * soft-thresholded updates, then deflation of E and F.
 */
public class sPLSSVD extends PLSReducer {

	/**
	 * 1. Mean center X and Y 2. M=E^{T}F 3. SVD M, take the a and b that gives
	 * the maximum covariance between X and Y (largest eigenvalue) 4. obtain a
	 * and b, systematically introduce zeros based on some threshold and
	 * soft-threshold. where a new a and b have been found, so updated a* = t is
	 * the left eigenvector of E (orthonormal to E) and b* = u is the right
	 * eigenvector of F (orthonormal to Y). 5. p-loadings i.e. <t, t> = 1, then
	 * p= E^{T}t 6. q-loadings i.e. <u, u> = 1, then q= F^{T}u 7. E_1=E - t t^T
	 * E = E - t p, F_1 = F - (t <t,t>) u^T = F - t q, next component use E_1
	 * and F_1.
	 *
	 */
	@Override
	public boolean train(boolean stats) {
		center();
		initialise();

		// X=E Y=F
		BigMat xresid = new BigMat(X.getWidth(), X.getHeight());
		BigMat yresid = new BigMat(Y.getWidth(), Y.getHeight());
		int i = 0;
		// computeLambda sets the threshold so each loading keeps roughly this many non-zero
		// entries. If a vector is shorter than this, all entries are kept.
		int nonZero = 150; //i.e. selecting 150 indices of interest.

		// There are at most 90 components, and never more than the columns of E.
		for (i = 0; i < 90 && i < E.getWidth(); i++) {
			/* M=E^{T}F */
			BigMat M = this.E.multiplyTranspose(this.F);
			BigMat V = new BigMat(M.getWidth(), M.getWidth());
			double[] d = new double[M.getHeight()];
			M = M.transposeCopy();
			/* SVD M, take the a and b that gives the maximum covariance between X
			 * and Y (largest eigenvalue)
			 */
			M.svdcmp(V, d);
			double[] aold = M.getRowCopy(0);
			double[] bold = V.getRowCopy(0);

			t = this.E.multiply(aold);
			Functions.normalizeInPlace(t);
			u = this.F.multiply(bold);
			Functions.normalizeInPlace(u);
			boolean converged = false;
			int iter = 2000;

			// Stops when a moves by less than 0.0005 in norm, or after 2000 passes.
			while (converged == false && iter-- > 0) {
				/**
				 * obtain a and b, systematically introduce zeros based on some
				 * threshold.
				 */
				double[] a = this.calcG(this.E.multiplyTranspose(u), nonZero); // Soft-threshold
				Functions.normalizeInPlace(a);
				double[] b = this.calcG(this.F.multiplyTranspose(t), nonZero); // Soft-threshold
				Functions.normalizeInPlace(b);
				t = this.E.multiply(a);
				Functions.normalizeInPlace(t);
				u = this.F.multiply(b);

				// Rescale and normalise u
				Functions.scaleInPlace(u, 1.0 / Functions.dotProduct(u, u));
				Functions.normalizeInPlace(u);

				if (Functions.magnitude(Functions.subtract(a, aold)) < 0.0005) {
					converged = true;
				}
				aold = a;
			}

			// t is unit length here, so the division by <t,t> only matters if t is zero.
			p = this.E.multiplyTranspose(t);
			Functions.scaleInPlace(p, 1.0 / Functions.dotProduct(t, t));

			for (int j = 0; j < this.E.getHeight(); j++) {
				xresid.setRow(j, Functions.multiply(p, t[j]));
			}

			// E and F are the deflated X and Y matrices.
			c = this.F.multiplyTranspose(t);

			Functions.scaleInPlace(c, 1.0 / Functions.dotProduct(t, t));


			for (int j = 0; j < this.F.getHeight(); j++) {
				yresid.setRow(j, Functions.multiply(c, t[j]));
			}

			// Deflate E and F
			System.out.print("X Before , " + this.E.sumSquares());
			// Removing t·pᵀ and t·cᵀ leaves the next component only the variance not yet
			// explained.
			this.E.subtractInPlace(xresid);
			System.out.print(" ,X After , " + this.E.sumSquares());
			System.out.print(" ,Before , " + this.F.sumSquares());
			this.F.subtractInPlace(yresid);
			System.out.println(" ,After , " + this.F.sumSquares());
			Ttemp.setColumn(i, t);
			Utemp.setColumn(i, u);
			Ctemp.setColumn(i, c);
			Ptemp.setColumn(i, p);
		}
		T = Ttemp.subMat(0, i, 0, this.E.getHeight());
		U = Utemp.subMat(0, i, 0, this.E.getHeight());
		C = Ctemp.subMat(0, i, 0, this.F.getWidth());
		P = Ptemp.subMat(0, i, 0, this.E.getWidth());
		noComponents = i;
		return true;
	}

	/**
	 * Soft-thresholds vec so that roughly nonZero entries stay non-zero.
	 *
	 * @param vec
	 * @param nonZero
	 */
	protected double[] calcG(double[] vec, int nonZero) {
		double[] ret;

		double theta = this.computeLambda(vec, nonZero);

		ret = new double[vec.length];
		for (int i = 0; i < vec.length; i++) {
			double diff = Math.abs(vec[i]) - theta;
			// An entry exactly equal to theta becomes 0, because diff is 0.
			if (diff >= 0.0) {
				double sign = (vec[i] >= 0.0) ? 1.0 : -1.0;
				ret[i] = sign * diff;
			} else {
				ret[i] = 0.0;
			}
		}

		return ret;
	}

	/**
	 * The threshold is the noNonZero-th largest magnitude. For |vec| = 1..5 and noNonZero 2, it is
	 * 4, so only 5 stays non-zero after calcG. Otherwise, half the smallest magnitude keeps every
	 * entry, only shrunk.
	 */
	protected double computeLambda(double[] vec, int noNonZero) {
		double ret = 0.0;

		double[] copyVec = (double[]) vec.clone();
		for (int i = 0; i < copyVec.length; i++) {
			copyVec[i] = Math.abs(copyVec[i]);
		}
		Arrays.sort(copyVec);
		if (noNonZero < vec.length) {
			ret = copyVec[vec.length - noNonZero];
		} else {
			ret = copyVec[0] / 2.0;
		}
		return ret;
	}
}
