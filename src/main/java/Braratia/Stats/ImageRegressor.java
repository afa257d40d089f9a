/*
 * Declares a Regressor whose every method throws UnsupportedOperationException, so any call to
 * train, predict, the data setters, persistence or the model queries fails at run time. It holds
 * no fields and no state.
 */
package Braratia.Stats;

import Braratia.BigMat;
import Braratia.DataBase.iniFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;

public class ImageRegressor implements Regressor {



	@Override
	public boolean train(boolean stats) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public double[] predict(BigMat values) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * Only the BigMat and double[] data setters exist here, with no image Batch setter, and both
	 * throw.
	 */
	@Override
	public void setIndependentData(BigMat data) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setDependentData(BigMat data) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setDependentData(double[] data) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public double getSumSquaredResiduals() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean outputStatistics(File statsFile) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public StringBuffer outputStatistics() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * Reading and writing through a File, PrintStream or iniFile all throw, so an instance can be
	 * neither saved nor restored.
	 */
	@Override
	public boolean read(File f) throws FileNotFoundException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean write(File s) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean write(PrintStream out) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean read(iniFile in) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean write(iniFile file, String name) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * Throws here, whereas ImagePLS takes this value from its average image.
	 */
	@Override
	public int getInputDimensions() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void getModelInformation(ModelInformation mi) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public BigMat apply(BigMat in) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public int getOutputDimensions() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void getModelInformation(ModelResults result) {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
