/*
 * Drives the regression Model end to end. prm writes the shared x.csv and y.csv plus a run.prm
 * naming them, with PCA or PLS preprocessing at 0.95 and an ordinary least squares regressor. The
 * tests run that file through main, or through read and run, and then rebuild the written Model
 * block through IniObjectFactory and compare its predictions. Each regressor kind is also written
 * and read back directly, once under the default locale and once under a comma-decimal locale, and
 * DifferenceOfAverages is checked against hand-worked predictions.
 */
package Braratia.Stats;

import static org.junit.Assert.*;

import Braratia.BigMat;
import Braratia.CSVFile;
import Braratia.DataBase.IniObjectFactory;
import Braratia.DataBase.iniFile;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModelTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A run.prm as RegressionForm saves it, with the given preprocessing. */
	private File prm(String type) throws Exception
	{
		File dir = tmp.getRoot();
		File x = StatsTestData.write(dir, "x.csv", StatsTestData.X);
		File y = StatsTestData.write(dir, "y.csv", StatsTestData.Y);
		// Each preprocessing type gets its own prm, model and statistics file names, so the PCA
		// and PLS passes of one test keep separate outputs. The paths are written inside quotes.
		return StatsTestData.write(dir, "run" + type + ".prm", "[RegressionModel:RegressionForm]\n"
		  + "[RegressionModel.IndependentVariables:DataDescription]\nfileName=\"" + x + "\"\n"
		  + "[RegressionModel.DependentVariables:DataDescription]\nfileName=\"" + y + "\"\n"
		  + "[RegressionModel.Preprocessor]\ntype=\"" + type + "\"\nvarianceExplained=0.95\n"
		  + "[RegressionModel.Regressor]\ntype=\"MultilinearOrdinaryLeastSquares\"\n"
		  + "[RegressionModel.Output:DataDescription]\nfileName=\"" + new File(dir, "model" + type + ".prm") + "\"\n"
		  + "outputStatistics=\"true\"\nstatisticsFileName=\"" + new File(dir, "stats" + type + ".txt") + "\"\n");
	}

	/** J12: the model file and the statistics file, with PCA and with PLS preprocessing. */
	@Test
	public void mainWritesModelAndStatistics() throws Exception
	{
		for (String type : new String[] {"PCA", "PLS"})
		{
			Model.main(new String[] {prm(type).getPath()});
			String model = new String(Files.readAllBytes(new File(tmp.getRoot(), "model" + type + ".prm").toPath()));
			String stats = new String(Files.readAllBytes(new File(tmp.getRoot(), "stats" + type + ".txt").toPath()));
			assertTrue(model, model.contains("[Model.Preprocessor:" + type + "Reducer]"));
			assertTrue(model, model.contains("[Model.Regressor:NumericRegressor]"));
			assertTrue(stats, stats.startsWith("Output from " + type + "."));
			assertTrue(stats, stats.contains("R Squared : 0.8"));
		}
	}

	/** The "Model" block that a run writes is read back through the factory into the same model. */
	@Test
	public void modelFileReadsBackToSamePredictions() throws Exception
	{
		// prm is called twice in this test, and the second call rewrites the same files with the
		// same text, so X and the trained model come from one data set.
		BigMat X = new CSVFile(new File(prm("PLS").getParent(), "x.csv"), ",", false).getAsBigMat();
		Model model = new Model();
		model.read(prm("PLS"));
		model.run();

		iniFile file = new iniFile(new File(tmp.getRoot(), "modelPLS.prm"));
		// The model is stored under a block named Model. The file must be positioned in that block
		// before instantiate builds the object from it.
		file.enterBlock("Model");
		Model back = (Model) IniObjectFactory.instantiate(file);
		assertArrayEquals(model.predict(X), back.predict(X), 1e-4);
	}

	/** write(File) puts a regressor in a block; read(File) must find it there. */
	@Test
	public void regressorFilesReadBack() throws Exception
	{
		BigMat X = new CSVFile(StatsTestData.write(tmp.getRoot(), "x.csv", StatsTestData.X), ",", false).getAsBigMat();
		double[] y = {1, 1, 0, 0, 0, 1, 0, 1};
		Regressor[][] pairs = {{new NumericRegressor(), new NumericRegressor()},
		  {new BinaryLogisticRegression(), new BinaryLogisticRegression()}, {new DifferenceOfAverages(), new DifferenceOfAverages()}};
		for (Regressor[] pair : pairs)
		{
			pair[0].setIndependentData(X);
			pair[0].setDependentData(y);
			pair[0].train(true);
			File f = tmp.newFile();
			assertTrue(pair[0].write(f));
			assertTrue(pair[1].read(f));
			assertArrayEquals(pair[0].predict(X), pair[1].predict(X), 1e-4);
		}
	}

	/** Where the decimal separator is a comma, written regressors still read back. */
	@Test
	public void regressorFilesReadBackUnderCommaLocale() throws Exception
	{
		Locale old = Locale.getDefault();
		// Under Locale.GERMANY, locale-aware formatting writes 0.5 as 0,5. The finally block
		// restores the old default even when an assertion fails, so later tests are unaffected.
		Locale.setDefault(Locale.GERMANY);
		try
		{
			regressorFilesReadBack();
		}
		finally
		{
			Locale.setDefault(old);
		}
	}

	/** Rows at the low and high averages predict the groups' mean dependent values. */
	@Test
	public void differenceOfAveragesInterpolatesGroupMeans()
	{
		BigMat X = new BigMat(2, 4);
		X.setRow(0, new double[] {0, 0});
		X.setRow(1, new double[] {2, 0});
		X.setRow(2, new double[] {4, 4});
		X.setRow(3, new double[] {6, 4});
		DifferenceOfAverages d = new DifferenceOfAverages();
		d.setIndependentData(X);
		d.setDependentData(new double[] {1, 3, 7, 9});
		d.train(true);

		BigMat at = new BigMat(2, 3);
		at.setRow(0, new double[] {1, 0});
		at.setRow(1, new double[] {5, 4});
		at.setRow(2, new double[] {3, 2});
		// The low group (rows 0 and 1, y 1 and 3) averages to x (1,0) with mean y 2. The high
		// group (rows 2 and 3, y 7 and 9) averages to (5,4) with mean y 8. Those two rows give 2
		// and 8, and (3,2), halfway between them, gives 5.
		assertArrayEquals(new double[] {2, 8, 5}, d.predict(at), 1e-12);
	}
}
