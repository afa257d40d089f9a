package Braratia.Stats;

import Braratia.DataBase.ObjectFactory;

public class Initialise {
	/**
	 * Pairs each statistics model class with a string name through
	 * ObjectFactory.DefaultFactoryMeme, one field per class. Each name equals the class's simple
	 * name.
	 */
	ObjectFactory.DefaultFactoryMeme Model = new ObjectFactory.DefaultFactoryMeme(Model.class, "Model");
	/**
	 * Classes nested in Model are named without the Model prefix.
	 */
	ObjectFactory.DefaultFactoryMeme DataDescription = new ObjectFactory.DefaultFactoryMeme(Model.DataDescription.class,
			"DataDescription");
	ObjectFactory.DefaultFactoryMeme ImageSetDescription = new ObjectFactory.DefaultFactoryMeme(Model.ImageSetDescription.class,
			"ImageSetDescription");
	ObjectFactory.DefaultFactoryMeme PLSReducer = new ObjectFactory.DefaultFactoryMeme(PLSReducer.class, "PLSReducer");
	ObjectFactory.DefaultFactoryMeme NumericRegressor = new ObjectFactory.DefaultFactoryMeme(NumericRegressor.class,
			"NumericRegressor");
	ObjectFactory.DefaultFactoryMeme DifferenceOfAverages = new ObjectFactory.DefaultFactoryMeme(DifferenceOfAverages.class,
			"DifferenceOfAverages");
	ObjectFactory.DefaultFactoryMeme PCAReducer = new ObjectFactory.DefaultFactoryMeme(PCAReducer.class, "PCAReducer");
	ObjectFactory.DefaultFactoryMeme BinaryLogisticRegression = new ObjectFactory.DefaultFactoryMeme(BinaryLogisticRegression.class,
			"BinaryLogisticRegression");
}
