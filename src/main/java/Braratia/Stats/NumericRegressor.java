package Braratia.Stats;

import Braratia.BigMat;
import Braratia.DataBase.iniFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;

/**
 * This should provide linear regression of a data set.
 * 
 * This class will provide the experimental results of a regression task.
 * It uses singular value decomposition to enable this algorithm to track valid solutions even 
 * in the event of a singular matrix.
 */
public class NumericRegressor implements Regressor {

    /**
     * This is a flag to indicate whether or not this regression is using an intercept.
     */
    protected boolean usingIntercept = true ;
    /**
     * This flags whether or not the intercept has been manually placed in the X values.
     */
    protected boolean interceptSetup = false ;
    /**
     * The sum of squared residuals.
     */
    protected double ssr = 0.0 ;
    /**
     * This is the total sum of squares of the y values about their mean.
     */
    protected double tss = 0.0 ;
    /**
     * R square value of the regression.
     */
    protected double rs = 0.0 ;
    /**
     * Threshold for the singular value decomposition
     */
    protected double threshold = 1e-6 ;
    /**
     * This is the matrix of independent data.
     */
    protected BigMat X= new BigMat(0,0) ;
    /**
     * This is the vector of dependent data.
     */
    protected double[] y = new double[0] ;
    /**
     * This is the projection matrix.
     */
    protected BigMat ProjectionMatrix = null ;
    /**
     * This is the beta vector. this is the key output in the computations.
     */
    protected double[] b = new double[0] ;
    /**
     * Errors of the regression.
     */
    protected double[] e = new double[0] ;

    public NumericRegressor(){} ;

    /**
     * Construct a regresor from a given independent and dependent matrices.
     * @param predictors
     * @param responses
     */
    public NumericRegressor( BigMat predictors, double[] responses )
    {
	setIndependentData(predictors) ;
	setDependentData( responses ) ;
    }

    /**
     * Solves the normal equations b = (XᵀX)⁻¹Xᵀy using an SVD inverse. Singular values below
     * threshold are handled so that collinear columns still give a solution. X and y must have the
     * same number of rows. With an intercept, b[0] is the intercept.
     */
    public boolean train(boolean stats) {
	BigMat XX = X.multiplySelfTranspose(false,false) ;
	XX = XX.invertSVD(this.threshold) ;
	double[] xy = X.multiplyTranspose(y) ;
	double[] tempB = XX.multiply(xy);
	for ( int i = 0 ; i < b.length ; i++ )
	{
	    b[i] = tempB[i] ;
	}
	// Residuals are e = y − Xb, using the intercept-augmented X.
	double[] tempE = X.multiply(b) ;
	for ( int i = 0 ; i < e.length ; i++ )
	{
	    e[i] = y[i] - tempE[i]  ;
	}
	if ( stats )
	{
	    ssr = BigMat.dotProduct(e,e) ;
	    double yave = 0.0 ;
	    yave = Functions.mean( y );

	    double[] yhat = Functions.subtract( y, yave ) ;
	    tss = BigMat.dotProduct( yhat, yhat) ;
	    rs = Functions.rSqr(y,tempE) ;
	    rs *= rs ;
	}
	return true ;
    }

    public double[] predict( BigMat values )
    {
	// Prepends a 1.0 column to match the layout of the trained X. A row (2,3) becomes (1,2,3) and
	// predicts b0 + 2·b1 + 3·b2.
	if ( usingIntercept )
	{
	    BigMat newX= new BigMat( values.getWidth()+1, values.getHeight()) ;
	    for ( int j = 0  ; j < values.getHeight() ; j++ )
	    {
		newX.put(0,j,1.0) ;
		for ( int i = 0 ; i < values.getWidth() ; i++ )
		{
		    newX.put(i+1,j,values.get(i,j)) ;
		}
	    }
	    return newX.multiply(b);
	}
	return values.multiply( b ) ;
    }

    /**
     * b is sized to the raw width and then grown by one when the intercept is added. Each call
     * replaces X, so the column is added only once per data set.
     */
    public void setIndependentData( BigMat data  )
    {
	X = data ;
	b = new double[X.getWidth()] ;
	if ( usingIntercept )
	{	 
	    addInterceptColumn() ;
	}
    }   
    
    /**
     * Only the first column is used, so this regressor has a single output.
     */
    public void setDependentData( BigMat data )
    {
	y = data.getColumnCopy(0) ;
	e = new double[y.length] ;
    }
    public void setDependentData( double[] data )
    {
	// The array is kept as given, not copied.
	y = data ;
	e = new double[y.length] ;
    }
    
    /**
     * BigMat takes (width, height) and put takes (column, row). Column 0 holds the intercept, and
     * the other columns shift right by one.
     */
    protected void addInterceptColumn()
    {
	// Add the first column as the unit matrix.
	BigMat newX= new BigMat( X.getWidth()+1, X.getHeight()) ;
	for ( int j = 0  ; j < X.getHeight() ; j++ )
	{
	    newX.put(0,j,1.0) ;
	    for ( int i = 0 ; i < X.getWidth() ; i++ )
	    {
		newX.put(i+1,j,X.get(i,j)) ;
	    }
	}
	X = newX ;
	
	double[] tempB = new double[b.length+1] ;
	for ( int i = 0 ; i < b.length; i++ )
	{
	    tempB[i+1] = b[i] ;
	}
	tempB[0] = 0.0 ;
	b = tempB ;
	interceptSetup = true ;

    }

    public boolean outputStatistics(File statsFile)
    {
	PrintStream ps ;
	try
	{
	    ps = new PrintStream( statsFile, "US-ASCII" ) ;
	    ps.print( outputStatistics() );
	    ps.flush();
	    ps.close();
	}
	catch ( IOException ex )
	{
	    System.out.println( ex );
	    return false ;
	}
	return true ;
    }

    public StringBuffer outputStatistics()
    {
	StringBuffer ret = new StringBuffer() ;
	ret.append("Statistics output from Regression.\n") ;
	ret.append("Input:\n") ;
	ret.append("Number of subjects :" + y.length + "\n") ;
	ret.append("Size of independent variable : " + (this.X.getWidth() -1) + "\n") ;
	ret.append("\n") ;
	ret.append("Sum of Squared Error of Residuals : " + this.ssr + "\n") ;
	ret.append("Sum of Total Sum of Squares (dependent) : " + this.tss + "\n") ;
	ret.append("R Squared : " + this.rs + "\n") ;
	return ret ;
    }
    
    public double getSumSquaredResiduals ()
    {
	return ssr ;
    }

    /**
     * Excludes the intercept column, so this is the column count that predict expects.
     */
    public int getInputDimensions () 
    {
	if ( X == null )
	{
	    return 0 ;
	}
	if ( usingIntercept )
	{
	    return X.getWidth() - 1 ;
	}
	else
	{
	    return X.getWidth() ;
	}
    }

    public boolean read (File f) throws FileNotFoundException 
    {
	iniFile file = new iniFile( f );
	// write(PrintStream) puts the values in a NumericRegressor block.
	file.enterBlock( "NumericRegressor" ) ;
	return read( file ) ;
    }

    /**
     * Restores the full training state, including X, y and e, so statistics and predictions work
     * without retraining. Every key is read, with no defaults.
     */
    public boolean read( iniFile in )
    {
	ssr = in.getDouble("ssr");
	tss = in.getDouble("tss");
	rs = in.getDouble("rs");
	threshold = in.getDouble("threshold");
	usingIntercept = in.getBoolean("usingIntercept");
	interceptSetup = in.getBoolean("interceptSetup");
	X = in.getBigMat("X");
	y = in.getVector("y");
	ProjectionMatrix= in.getBigMat("ProjectionMatrix");
	b = in.getVector("b");
	e = in.getVector("e");
	
	return true ;
    }

    public boolean write (File s) 
    {
	PrintStream ps ;
	try
	{
	    ps = new PrintStream( s, "US-ASCII" ) ;
	    write ( ps ) ;
	    ps.flush();
	    ps.close();
	}
	catch ( IOException ex )
	{
	    System.out.println( ex );
	    return false ;
	}

	return true ;
    }
    
    public boolean write (PrintStream out) 
    {
	iniFile file = new iniFile();
	
	if ( ! write(file,"NumericRegressor") )
	{
	    return false ;
	}
	return file.write( out ) ;	
    }

    /**
     * An existing block of this name is reused. Otherwise it is created with type
     * "NumericRegressor".
     */
    public boolean write( iniFile file, String name )
    {
	if ( !file.hasBlock( name ) )
	{
	    file.createBlock( name, "NumericRegressor" ) ;
	}
	file.enterBlock( name ) ;

	file.set("usingIntercept", usingIntercept);
	file.set("interceptSetup", interceptSetup);
	file.set("ssr", ssr);
	file.set("tss", tss);
	file.set("rs", rs);
	file.set("threshold", threshold);
	file.set("usingIntercept", usingIntercept);
	file.set("interceptSetup", interceptSetup);
	file.set("X", X);
	file.set("y", y);
	file.set("ProjectionMatrix", ProjectionMatrix);
	file.set("b", b);
	file.set("e", e );
	file.leaveBlock() ;
	return true ;
    }

    public void getModelInformation (ModelInformation mi) 
    {

    }

    /**
     * Returns a single-column matrix with one row per sample in the input.
     */
    public BigMat apply( BigMat in ) 
    {
	double[] vect = predict(in) ;
	BigMat ret = new BigMat( 1, vect.length ) ;
	ret.setColumn( 0, vect ) ;
	return ret ;
    }

    public int getOutputDimensions ()
    {
	return 1 ;
    }

    /**
     * With an intercept, B0 is the intercept and B1 onwards match the input columns. components
     * has width b.length and height 1.
     */
    public void getModelInformation(ModelResults result ) 
    {
	result.componentNames = new Vector<String>() ;
	result.componentNames.add("Beta") ;
	result.variableNames = new Vector<String>() ;
	for ( int i = 0 ; i < b.length ; i++ )
	{
	    result.variableNames.add("B" + i ) ;
	}	
	result.components = new BigMat( b.length, 1 ) ;
	result.components.setRow( 0, b );
    }

}
