package Braratia.Stats;

import Braratia.BigMat;
import Braratia.CSVFile;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Variant of sparse PLS. Power iteration on E·Eᵀ starts from a column of F. The sparse scores of
 * each component are written to a CSV file.
 */
public class sPLSSVD_DWH extends PLSReducer {

	/**
	 * 1. Mean center X and Y 2. M=E^{T}F 3. SVD M, take the a and b that gives
	 * the maximum covariance between X and Y (largest eigenvalue).
	 *
	 * 4. obtain a and b, systematically introduce zeros based on some threshold
	 * and soft-threshold. where a new a and b have been found, so updated a* =
	 * t is the left eigenvector of E (orthonormal to E) and b* = u is the right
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

		// X=E Y=F.
		BigMat xresid = new BigMat(this.X.getWidth(), this.X.getHeight());
		BigMat yresid = new BigMat(this.Y.getWidth(), this.Y.getHeight());

		int i = 0;
		int nonZero = 150; //i.e. selecting 150 indices of interest.
		// Rows are samples and columns are component indices, sized by the width of E.
		double[][] yresidOutput = new double[Y.getHeight()][E.getWidth()];
		// There are at most 90 components, and never more than the samples or the variables.
		for (i = 0; i < 90 && i < this.Y.getHeight() && i < E.getWidth(); i++) {
			/* Power iteration on E E^T with soft-thresholding */
			u = F.getColumnCopy(0);
			// All-zero columns of F are skipped as starting vectors, using a counter separate
			// from the component index.
			int start = 1;
			while (Functions.dotProduct(u, u) == 0.0 && start < F.getWidth()) {
				u = F.getColumnCopy(start++);
			}
			boolean converged = false;
			double[] oldT = null;
			int iter = 200;
			while (converged == false && iter > 0) {
				// t = E E^T u
				t = new double[u.length];
				for (int j = 0; j < E.getHeight(); j++) {
					double[] row = E.getRowCopy(j);
					for (int k = 0; k < E.getHeight(); k++) {
						double[] col = E.getRowCopy(k);
						double dp = Functions.dotProduct(row, col);
						dp = dp * u[k];
						t[j] += dp;
					}
				}
				Functions.normalizeInPlace(t);
				// Sparse control here
				t = this.calcG(t, nonZero);
				Functions.normalizeInPlace(t);
				double b = Functions.dotProduct(t, u);
				u = Functions.scale(t, b);
				// oldT is null on the first pass, so convergence takes at least two passes. iter
				// caps the loop at 200.
				if (oldT != null && Functions.magnitude(Functions.subtract(t, oldT)) < 0.0005) {
					converged = true;
				}
				oldT = t;
				iter--;
			}

			for (int j = 0; j < t.length; j++) {
				yresidOutput[j][i] = t[j];
			}
			p = this.E.multiplyTranspose(t);
			Functions.scaleInPlace(p, 1.0 / Functions.dotProduct(t, t));

			for (int j = 0; j < this.E.getHeight(); j++) {
				xresid.setRow(j, Functions.multiply(p, t[j]));
			}

			// E and F are the deflated X and Y matrices.
			c = this.F.multiplyTranspose(t);

			Functions.scaleInPlace(c, 1.0 / Functions.dotProduct(t, t));
			for (int j = 0; j < this.Y.getHeight(); j++) {
				yresid.setRow(j, Functions.multiply(c, t[j]));
			}
			// Deflate E and F
			System.out.print("X Before , " + this.E.sumSquares());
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
		
		// Write the sparse scores of each component
		CSVFile outputFile = new CSVFile(yresidOutput);
		// A write failure is only logged, so train still returns true.
		try {
			outputFile.write(new File("C:\\Perception\\pls\\sparseResids.csv"), ",", false, false);
		} catch (IOException ex) {
			Logger.getLogger(sPLSSVD.class.getName()).log(Level.SEVERE, null, ex);
		}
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

		// With more entries than nonZero, roughly nonZero entries keep a shrunk value and the rest
		// become 0.
		double theta = this.computeLambda(vec, nonZero);

		ret = new double[vec.length];
		for (int i = 0; i < vec.length; i++) {
			double diff = Math.abs(vec[i]) - theta;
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
	 * Same rule as in sPLSSVD: the noNonZero-th largest magnitude, or half the smallest when vec
	 * has no more than noNonZero entries.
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
