/*
 * Reads an ini configuration, trains an optional data reducer and then a regressor on matrices
 * loaded from files, and saves the result. The configuration comes in one of two layouts. A
 * "RegressionForm" block describes the data files, record and variable ranges, the reducer type
 * and the regressor type. A "Model" block has the factory build both parts from their own
 * sub-blocks. read must come before run. run trains the reducer, swaps the stored matrices for
 * reduced ones, trains the regressor on them, writes statistics and saves the model, and predict
 * then sends new samples through the same reducer and regressor.
 */
package Braratia.Stats;

import Braratia.BigMat;
import Braratia.CSVFile;
import Braratia.DataBase.Batch;
import Braratia.DataBase.IniHandler;
import Braratia.DataBase.IniObjectFactory;
import Braratia.DataBase.iniFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;

/**
 * This is the model for running linear regression against testable properties.
 * This will be called using a .ini file.
 */
public class Model implements Runnable, IniHandler {
    /**
     * Each description is built from a sub-block whose block type selects the plain or image-set
     * form; an unrecognised type leaves the field null.
     */
    protected DataDescription independentVariables ;
    protected DataDescription dependentVariables ;
    protected DataDescription outputVariables ;
    /**
     * Values of the "type" variable in RecordSelection and VariableSelection blocks: "all" clears
     * a selection, "selected" reads an inclusive from/to range.
     */
    public static final String all = "all" ;
    public static final String range = "selected" ;
    
    public static final String equals = "equals" ;
    public static final String lessthan = "lessthan";
    public static final String greaterthan = "greaterthan";
    public static final String notEqual = "notequal";

    /**
     * As a Preprocessor or Regressor type, "none" sets that stage to null, so run skips it.
     */
    public static final String none = "none";

    public static final String PLS = "PLS" ;
    public static final String PCA = "PCA" ;
    /**
     * This full name, not an abbreviation, is what selects NumericRegressor in the RegressionForm
     * layout.
     */
    public static final String MOLS = "MultilinearOrdinaryLeastSquares";

    public static final String leaveOneOut = "leaveOneOut";
    public static final String kFolds = "kFolds";
    
    
    /**
     * When null, preprocess does nothing and predict hands the input to the regressor unreduced.
     */
    protected DataReducer preprocessor = null ;
    protected Regressor regressor = null ;
    
    protected boolean outputStatistics = false ;
    /**
     * Set only when outputStatistics is true and a statisticsFileName is given; outputResults
     * needs both.
     */
    protected File outputStatisticsFile = null ;

    /**
     * Kept so write adds the Model block into the same structure that read loaded; read(File)
     * replaces it.
     */
    protected iniFile iniFile = new iniFile() ;

    /**
     * Registers the model classes with the factory, so the "Model" layout can build its parts.
     */
    static
    {
	new Initialise() ;
    }

    public Model(){} ;

    

    public Model(iniFile in ) throws IOException
    {
	initialiseFromIniFile(in) ;
    }

    /**
     * Parses the block the caller has already entered, chosen by its block type, and returns false
     * for any other type. Every enterBlock here is paired with leaveBlock, so the caller is left
     * in the same block.
     */
    public boolean initialiseFromIniFile( iniFile in ) throws IOException
    {
	if ( in.getBlockType().equals("RegressionForm") )
	{
	    // If this sub-block is absent, the field keeps whatever value it had before.
	    if ( in.hasBlock("IndependentVariables" ) )
	    {
		in.enterBlock("IndependentVariables") ;
		String type = in.getBlockType() ;
		independentVariables = null ;
		if ( type.equals("DataDescription") )
		{
		    independentVariables = new DataDescription( in  ) ;
		}
		else if ( type.equals("ImageSetDescription") )
		{
		    independentVariables = new ImageSetDescription( in  ) ;
		} 
		in.leaveBlock();
	    }

	    if ( in.hasBlock("DependentVariables" ) )
	    {
		in.enterBlock("DependentVariables") ;
		String type = in.getBlockType() ;
		dependentVariables = null  ;
		if ( type.equals("DataDescription") )
		{
		    dependentVariables = new DataDescription( in  ) ;
		}
		else if ( type.equals("ImageSetDescription") )
		{
		    dependentVariables = new ImageSetDescription( in  ) ;
		}
		in.leaveBlock();
	    }

	    if ( in.hasBlock("Output") )
	    {
		in.enterBlock("Output");

		String type = in.getBlockType() ;
		outputVariables = null ;
		if ( type.equals("DataDescription") )
		{
		    outputVariables = new DataDescription( in  ) ;
		}
		else if ( type.equals("ImageSetDescription") )
		{
		    outputVariables = new ImageSetDescription( in  ) ;
		}

		// A true flag without statisticsFileName is reset to false, so no statistics file is
		// written. A false flag leaves any earlier file unchanged.
		if ( in.hasVariable("outputStatistics") )
		{

		    outputStatistics = in.getBoolean("outputStatistics") ;
		    if ( in.getBoolean("outputStatistics") )
		    {
			if ( in.hasVariable("statisticsFileName") )
			{
			    String fileName = in.getString("statisticsFileName") ;
			    outputStatisticsFile = new File( fileName ) ;
			    outputStatistics = true ;
			}
			else
			{
			    outputStatistics = false ;
			    outputStatisticsFile = null ;
			}
		    }
		}   
		in.leaveBlock() ;
	    }


	    // Data is loaded here, before the preprocessor is configured. The output description is
	    // only parsed, never loaded, because run uses only its file name.
	    if ( independentVariables != null )
	    {
		independentVariables.loadFileData() ;
	    }
	    if ( dependentVariables != null )
	    {
		dependentVariables.loadFileData() ;
	    }

	    if ( in.hasBlock("Preprocessor") )
	    {
		in.enterBlock( "Preprocessor" ) ;

		// An unrecognised type keeps the previous preprocessor.
		if ( in.hasVariable("type") )
		{
		    String type = in.getString("type") ;
		    if ( type.equals(none) ) {
			preprocessor = null ;
		    }
		    else if ( type.equals(PCA) )
		    {
			preprocessor = new PCAReducer() ;
		    }
		    else if ( type.equals(PLS) )
		    {
			preprocessor = new PLSReducer() ;
		    }
		    if ( preprocessor != null )
		    {
			if ( in.hasVariable("varianceExplained") )
			{
			    preprocessor.setTargetIndependentVariance( in.getDouble("varianceExplained") ) ;
			}
			else
			{
			    // Without varianceExplained the reducer targets all of the independent variance.
			    preprocessor.setTargetIndependentVariance( 1.0 );
			}
		    }
		}
		in.leaveBlock() ;
	    }

	    if ( in.hasBlock("Regressor") )
	    {
		in.enterBlock( "Regressor" ) ;

		// Only "none" and the MOLS name are recognised; any other value keeps the previous
		// regressor.
		if ( in.hasVariable("type") )
		{
		    String type = in.getString("type") ;
		    if ( type.equals(none) ) 
		    {
			regressor = null ;
		    }
		    else if ( type.equals( this.MOLS ) )
		    {
			regressor = new NumericRegressor() ;
		    }
		}
		
		in.leaveBlock() ;
	    }
	    
	    return true ;
	}
	else if ( in.getBlockType().equals("Model") )
	{

	    // Model layout: the factory builds each part from its sub-block using the classes the
	    // static initialiser registered. The data descriptions are not touched here.
	    if ( in.hasBlock("Preprocessor" ) )
	    {
		in.enterBlock("Preprocessor") ;
		try 
		{
		    // If instantiation fails, the exception is printed, the field keeps its previous value
		    // and parsing continues.
		    preprocessor = (DataReducer)IniObjectFactory.instantiate(in) ;
		}
		catch ( InstantiationException ex )
		{
		    System.out.println( ex.toString() );
		    ex.printStackTrace();
		}
		catch ( IllegalAccessException ex )
		{
		    System.out.println( ex.toString() );
		    ex.printStackTrace();
		}
		in.leaveBlock();
	    }
	    if ( in.hasBlock("Regressor" ) )
	    {
		
		in.enterBlock("Regressor") ;
		try 
		{
		    regressor = (Regressor)IniObjectFactory.instantiate(in) ;
		}
		catch ( InstantiationException ex )
		{
		    System.out.println( ex.toString() );
		    ex.printStackTrace();
		}
		catch ( IllegalAccessException ex )
		{
		    System.out.println( ex.toString() );
		    ex.printStackTrace();
		}
		in.leaveBlock();
		
	    }
	    return true ;
	}
	
	return false ;
    }

    
    /**
     * Creates the block with type "Model", so reading it back takes the factory branch of
     * initialiseFromIniFile. Each part writes its own Preprocessor or Regressor sub-block.
     */
    protected boolean fillIniFile( iniFile in, String name )
    {
	if ( !in.hasBlock( name ) )
	{
	    in.createBlock( name, "Model") ;
	}
	in.enterBlock( name ) ;
	
	if ( preprocessor != null )
	{
	    preprocessor.write( in, "Preprocessor" ) ;
	}
	if ( regressor != null )
	{
	    regressor.write( in, "Regressor" ) ;
	}
	in.leaveBlock() ;
	return true ;
    }

    /**
     * The order matters: preprocess replaces the processed matrices with reduced ones, so regress
     * trains on reduced data. A results file that cannot be opened is reported.
     */
    public void run()
    {
	// Preprocess
	preprocess() ;
	regress() ;
	postProcess() ;
	outputResults() ;
	// The saved model goes to the output description's fileName, so that entry names the model
	// file rather than a file of predictions.
	if ( outputVariables != null && outputVariables.fileName != null )
	{
	    try
	    {
		this.write( this.outputVariables.fileName) ;
	    }
	    catch ( FileNotFoundException e )
	    {
		System.out.println( e ) ;
		
	    }
	}
    }

    /**
     * Uses the preprocessor to reduce the data.
     * Currently this expects numerical data.
     */
    protected boolean preprocess()
    {
	// Returns false when there is no reducer, leaving the loaded matrices unchanged for regress.
	if ( preprocessor == null )
	{
	    return false ;
	}
	BigMat independent = independentVariables == null ? null : independentVariables.getProcessedDataMatrix() ;
	if ( independent == null )
	{
	    throw new ModelException("Independent variables not properly defined.") ;
	}
	BigMat dependent = dependentVariables == null ? null : dependentVariables.getProcessedDataMatrix() ;
	if ( dependent == null )
	{
	    throw new ModelException("Dependent variables not properly defined") ;	    
	}
	// Height is the number of samples (rows), so each independent row must pair with one dependent
	// row.
	if ( independent.getHeight() != dependent.getHeight() )
	{
	    throw new ModelException ("Both dependent and independent must have the same number of samples. Independent : " + independent.getHeight() + ", Dependent : " + dependent.getHeight() + "samples")  ;
	}

	preprocessor.setIndependentData( independent ) ;
	preprocessor.setDependentData( dependent ) ;
	// Training must come before the reduce calls below, which use the trained projection.
	preprocessor.train( true /* output stats */) ;

	// Overwriting the processed matrices is how regress comes to train on the reduced data rather
	// than the raw data.
	independentVariables.processedDataMatrix = preprocessor.reduceIndependent( independentVariables.processedDataMatrix ) ;
	dependentVariables.processedDataMatrix = preprocessor.reduceDependent( dependentVariables.processedDataMatrix ) ;
	return true ;
    }

    
    protected boolean regress()
    {
	if ( regressor == null )
	{
	    return false ;
	}
	// An ImageSetDescription never fills processedDataMatrix, so using one here ends in this
	// ModelException.
	BigMat independent = independentVariables.getProcessedDataMatrix() ;
	if ( independent == null )
	{
	    throw new ModelException("Independent variables not properly defined.") ;
	}
	BigMat dependent = dependentVariables.getProcessedDataMatrix() ;
	if ( dependent == null )
	{
	    throw new ModelException("Dependent variables not properly defined") ;	    
	}
	if ( independent.getHeight() != dependent.getHeight() )
	{
	    throw new ModelException ("Both dependent and independent must have the same number of samples. Independent : " + independent.getHeight() + ", Dependent : " + dependent.getHeight() + "samples")  ;
	}
	regressor.setIndependentData( independent ) ;
	regressor.setDependentData( dependent ) ;
	regressor.train( true /* output stats */ ) ;
	return true ;
    }

    protected boolean postProcess()
    {
	// Returns false; run ignores the results of every stage.
	return false ;
    }

    /**
     * Applies the trained pipeline to new samples, one per row. Example: trained on 10 variables
     * reduced to 3 components, a 10-column input passes the first check, is reduced to 3 columns,
     * matches the regressor's 3 inputs, and its predictions are mapped back through
     * reconstructDependent.
     */
    public double[] predict( BigMat values )
    {
	BigMat independent = null ;
	if ( preprocessor != null )
	{
	    if ( preprocessor.getInputDimensions() != values.getWidth() )
	    {
		throw new ModelException( "Number of variables in test set must match training set. Input set : " 
					  + values.getWidth() + " Model: " + 
					  preprocessor.getInputDimensions() );
	    }
	    independent = preprocessor.reduceIndependent( values ) ;
	}
	else 
	{
	    independent = values.copy() ;
	}
	if ( regressor == null )
	{
	    throw new ModelException( "Invalid model no built regression model found" ) ;
	}

	// For NumericRegressor, getInputDimensions excludes the added intercept column, so it compares
	// directly with the column count of the data.
	if (regressor.getInputDimensions() != independent.getWidth() )
	{
	    throw new ModelException( "Number of variables in test set must match training set. Input set : " 
				      + independent.getWidth() + " Model: " + 
				      regressor.getInputDimensions() );
	}
	double[] results =regressor.predict(independent) ;
	if ( preprocessor != null )
	{
	    results = preprocessor.reconstructDependent( results ) ;
	}
	return results ;
    }
    
    /**
     * This should import all the data required to read in a data file and the parameters for how the 
     *  model should process that data..
     * @param f the .ini file to read
     */
    public  void read(File f) throws FileNotFoundException, IOException
    {
	// Expects a top-level block named RegressionModel, whose block type picks the layout in
	// initialiseFromIniFile.
	iniFile = new iniFile(f);
	iniFile.enterBlock("RegressionModel") ;

	initialiseFromIniFile( iniFile ) ;
	iniFile.leaveBlock() ;
    }

    protected boolean outputResults()
    {
	// Both the flag and the file must be set. Returns false only when the file cannot be written,
	// in which case the error is printed.
	if ( outputStatistics && outputStatisticsFile != null )
	{
	    StringBuffer text = outputStatistics() ;
	    PrintStream ps ;
	    try
	    {
		ps = new PrintStream( outputStatisticsFile, "US-ASCII" ) ;
		ps.print( text );
		ps.flush();
		ps.close();
	    }
	    catch ( IOException ex )
	    {
		System.out.println( ex );
		return false ;
	    }
	}
	return true ;
    }

    public StringBuffer outputStatistics()
    {
	StringBuffer text = new StringBuffer() ;
	// Preprocessor text comes first, then regressor text; absent parts add nothing.
	if ( preprocessor != null )
	{
	    text.append(preprocessor.outputStatistics()) ;
	}
	if ( regressor != null )
	{
	    text.append(regressor.outputStatistics()) ;
	}
	return text ;
    }

    
    public void write(File f) throws FileNotFoundException
    {
	if ( iniFile == null )
	{
	    return ;
	}
	// Always uses the block name "Model" inside the stored ini, then writes the whole structure,
	// including any blocks read earlier.
	fillIniFile( iniFile, "Model" ) ;
	iniFile.write(f) ;
    }


    public boolean read(iniFile in)
    {
	try
	{
	    // An IOException, for example from loading a data file, is turned into a false return.
	    return initialiseFromIniFile( in ) ;
	}
	catch ( IOException ex )
	{
	    return false ;
	}
    }

    public boolean write(iniFile file , String name )
    {
	// We write only the inidividual pieces.
	fillIniFile(file,name) ;
	return false ;
    }

    /**
     * Describes one CSV data source together with optional record and variable index ranges; once
     * loaded, its processed matrix is what the model trains on.
     */
    protected class DataDescription {
	public DataDescription(){} ;

	public DataDescription( iniFile in )
	{
	    read( in ) ;
	}

	public File fileName = null ;
	public int[] selectedVariables ;
	public int[] selectedRecords ;

	public boolean usingImageSet()
	{
	    return false ;
	}
	
	public boolean usingSubset()
	{
	    // True when either selection holds at least one index.
	    return ( selectedVariables != null && selectedVariables.length > 0 )
		|| ( selectedRecords != null && selectedRecords.length > 0 ) ;
	}

	public BigMat processedDataMatrix = null ;
	public double[] processedDataVector = null ;

	public BigMat getProcessedDataMatrix(){
	    return processedDataMatrix ;
	}

	public boolean largeData()
	{
	    return false ;
	}

	/**
	 * Loads the whole comma-separated file into the processed matrix; the selected ranges are not
	 * applied here.
	 */
	public boolean loadFileData() throws IOException
	{	
	    CSVFile ratingData  = new CSVFile( fileName, ",", false) ;
	    processedDataMatrix = ratingData.getAsBigMat() ;
	    return true ;
	}
	
	public boolean read(iniFile in)
	{
	    if ( in == null )
	    {
		return false ;
	    }

	    if ( in.hasVariable("fileName") )
	    {
		String file = in.getString("fileName") ;
		fileName = new File(file) ;
	    }

	    if ( in.hasBlock("RecordSelection") )
	    {
		in.enterBlock("RecordSelection") ;

		if ( in.hasVariable("type")  )
		{
		    String type = in.getString("type");
		    // "all" in RecordSelection also clears the variable selection, which the
		    // VariableSelection block parsed next can set again.
		    if ( type.equals( Model.all ) )
		    {
			selectedVariables = null ;
			selectedRecords = null ;
		    }
		    else if  ( type.equals ( Model.range ) )
		    {
			if ( in.hasVariable( "from" ) && in.hasVariable("to") )
			{
			    int from = in.getInt("from") ;
			    int to = in.getInt("to") ;
			    // Swapping makes the range order-free: from=5, to=2 becomes 2..5, giving
			    // selectedRecords [2, 3, 4, 5].
			    if ( to < from )
			    {
				int temp = to ;
				to = from ;
				from = temp ;
			    }
			    // The range is inclusive at both ends, hence to - from + 1 entries.
			    selectedRecords = new int[to - from + 1] ;
			    for ( int i = from, j= 0 ; i <= to ; i++,j++)
			    {
				selectedRecords[j] = i ;
			    }
			}
		    }
		}
		in.leaveBlock() ;
	    }

	    if ( in.hasBlock("VariableSelection") )
	    {
		in.enterBlock("VariableSelection") ;

		if ( in.hasVariable("type") )
		{
		    String type = in.getString("type");
		    if ( type.equals(Model.all ) )
		    {
			selectedVariables = null ;
		    }
		    else if  ( type.equals ( Model.range ) )
		    {
			if ( in.hasVariable( "from" ) && in.hasVariable("to") )
			{
			    int from = in.getInt("from") ;
			    int to = in.getInt("to") ;
			    if ( to < from )
			    {
				int temp = to ;
				to = from ;
				from = temp ;
			    }
			    selectedVariables = new int[to - from + 1] ;
			    for ( int i = from, j= 0 ; i <= to ; i++,j++)
			    {
				selectedVariables[j] = i ;
			    }
			}
		    }
		}
		in.leaveBlock() ;
	    }

	    return false ;
	}
    }

    /**
     * Image-based source: only fileName is read, and loading fills a Batch instead of
     * processedDataMatrix.
     */
    protected class ImageSetDescription extends DataDescription
    {
	public ImageSetDescription(){
	    super() ;
	}

	public ImageSetDescription( iniFile in )
	{
	    super() ;
	    read( in ) ;
	}

	public boolean usingImageSet()
	{
	    return true ;
	}

	public Batch batch = new Batch() ;
	public boolean usingTemplateSet = false ;
	public boolean threePointAligned = false ;
	public boolean imageWarp = false ;	
	public File averageImageFile  = null ;
	public File averageTemplateFile = null ;

	/**
	 * True when either file is unset, or when both are set and exist; false when both are set but
	 * one is missing.
	 */
	public boolean computeAverage()
	{
	    if ( averageImageFile != null && averageTemplateFile != null )
	    {
		if ( averageImageFile.exists() && averageTemplateFile.exists() )
		{
		    return true ;
		}
		else
		{
		    return false ;
		}
	    }
	    return true ;
	}
	
	public File maskFile = null ;

	public boolean usingSubset()
	{
	    // For image sets, a subset means a mask file has been set.
	    return maskFile != null ;
	}

	public boolean largeData() 
	{
	    return true ;
	}

	/**
	 * Replaces the parent parser, so RecordSelection and VariableSelection blocks are ignored.
	 * Returns true only if fileName was present.
	 */
	public boolean read(iniFile in)
	{
	    if ( in.hasVariable("fileName") )
	    {
		String name = in.getString("fileName");
		fileName = new File(name);
		return true ;
	    }
	    return false ;
	}

	public boolean loadFileData()
	{
	    try
	    {
		// A fresh Batch is made before each read; an IOException makes the method return false
		// instead of throwing.
		batch = new Batch() ;
		batch.read( fileName ) ;
		return true ;
	    }
	    catch ( IOException ex )
	    {
		return false ;
	    }

	}

    }


    /**
     * args[0] is the path of the ini file. IO errors other than a missing file are printed.
     */
    public static void main(String[] args) {
	// Create the model pass it the file.
	Model model = new Model() ;
	try {
	    model.read( new File(args[0]) ) ;
	    // run is reached only after read succeeds. A ModelException from run is unchecked and is
	    // not caught here.
	    model.run() ;
	}
	catch ( FileNotFoundException ex )
	{
	    System.out.println( "File not found:" + ex ) ;
	}
	catch ( IOException e )
	{
	    System.out.println( e ) ;
	    
	}
    }


    /**
     * Unchecked, so callers need not declare it. It is thrown for missing data, mismatched sample
     * counts or widths, and a missing regressor.
     */
    public class ModelException extends RuntimeException {
	public ModelException( String ex )
	{
	    super(ex) ;
	}
    }
}
