package Braratia.Stats;

import Braratia.BigMat;

/**
 * Implements a robust version of PLS using an iteratively reweighted method.
 *
 */
public class WeightedPLS2 extends WeightedPLS {

	/**
	 * Reweighting wraps the whole component extraction. Each pass extracts all components from the
	 * weighted matrices, then updates the sample weights from the final Y residual.
	 */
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

		int noSamples = this.E.getHeight();
		double grad = Double.MAX_VALUE;
		double currentResid = -1.0;
		int minSamples = 2;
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

			if (currentResid < 0.0) {
				currentResid = Fw.sumSquares();
			}
			// The stopping state is reset because the component loop restarts at i = 0 on every
			// pass.
			lastVarX = 1.0;
			lastVarY = 1.0;
			cumVarX = 0.0;
			cumVarY = 0.0;
			// Recomputed from the weighted matrices, so varX and varY are fractions of the
			// weighted data of this pass.
			sumSqE = Ew.sumSquares();
			sumSqF = Fw.sumSquares();
			for (i = 0; i < E.getWidth() && lastVarY > this.epsilon && lastVarX > this.epsilon && cumVarX < this.targetIndependentVariance && cumVarY < this.targetDependentVariance; i++) {

				// Rebuild the values with reweighted initial variables.
				this.iterate(Ew, Fw);

				double b = Functions.dotProduct(t, u);

				// Ew and Fw are the deflated, reweighted X and Y matrices.
				// Take the descriptor matrix to form the loadings.
				p = Ew.multiplyTranspose(t);

				// Subtract the outer product, accumulate and inspect the residual
				// variance for the X matrix.
				for (int j = 0; j < this.X.getHeight(); j++) {
					xresid.setRow(j, Functions.multiply(p, t[j]));
				}
				Ew.subtractInPlace(xresid);
				lastVarX = this.varX[i] = (xresid.sumSquares() / this.sumSqE);
				cumVarX = cumVarX + lastVarX;

				// Calculate Y residuals and subtract
				for (int j = 0; j < this.Y.getHeight(); j++) {
					yresid.setRow(j, Functions.scale(c, t[j] * b));
				}
				Fw.subtractInPlace(yresid);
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

			// Has the residual decreased?
			double updatedResid = Fw.sumSquares();

			grad = currentResid - updatedResid;
			System.out.print("Current Iteration : " + i + " , Current Resid :" + currentResid + " , starting Resid : " + sumSqF + ", Updated Resid : " + updatedResid + " , variance explained X:" + cumVarX + " , variance explained Y: " + cumVarY);
			// Component matrices are taken only on an improving pass. After the loop they hold the
			// components of the last pass that lowered the residual.
			if (grad > 0.0005) {
				// Residual still improving: update the robust weights.
				double[] resids = Fw.getColumnCopy(0);
				calculateNewWeights(Fw, preRemoved, resids, preRemoved);
				currentResid = updatedResid;
				// Construct matrices with only significant components
				T = Ttemp.subMat(0, i, 0, this.E.getHeight());
				U = Utemp.subMat(0, i, 0, this.E.getHeight());
				W = Wtemp.subMat(0, i, 0, this.E.getWidth());
				C = Ctemp.subMat(0, i, 0, this.F.getWidth());
				P = Ptemp.subMat(0, i, 0, this.E.getWidth());
				B = Btemp.subMat(0, i, 0, i);
				noComponents = i;
			}

			System.out.println("");
		}
		return noComponents;
	}
}
