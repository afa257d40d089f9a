package Braratia.Stats;

import Braratia.BigMat;
import Braratia.DataBase.iniFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;

/**
 * Partial least squares data reducer and regressor.
 */
public class PLSReducer implements DataReducer, Regressor{

    /**
     * Convergence and cut-off threshold, used four ways: the NIPALS loop stops once u moves less
     * than this. A column with a smaller standard deviation is treated as constant. It is the
     * tolerance for the SVD inverses. Component extraction stops when a component explains no more
     * than this fraction of either data set.
     */
    protected  double epsilon             = 0.0001;
    /**
     * Caps the inner loop of iterate for each component. It is held as a double and is written and
     * read back as a double.
     */
    protected  double maxIter             = 2000;
    /**
     * Fraction of the total dependent sum of squares at which build stops adding components. The
     * check runs before each new component, so the final total can overshoot, e.g. 0.6 + 0.3 + 0.1
     * gives three components.
     */
    protected double targetDependentVariance=0.95;
    /**
     * With the default of 1.0 this target only stops build once every bit of independent variance
     * is explained. In practice the other limits stop it first.
     */
    protected double targetIndependentVariance=1.0;
    
    //Source data
    /**
     * The source data. Independent vars
     */
    protected BigMat X = new BigMat();  // data to be used to create predictor
    /**
     * The source dependent vars
     */
    protected BigMat Y = new BigMat();
    /**
     * The normalised copy of the source independent data
     */
    protected BigMat E = null;  // zscore of the data
    /**
     * The normalised copy of the source dependent data
     */
    protected BigMat F = null;  // zscore of the dependencies
    /**
     * The sum of the squares of the residual for the independent data
     */
    double sumSqE;
    /**
     * The sum of the squares of the residual for the dependent data
     */
    double sumSqF;
    /**
     * Dependent score vector
     */
    protected double[] u= new double[0];
    /**
     * Independent score vector
     */
    protected double[] t = new double[0];
    /**
     * Independent saliance
     */
    protected double[] w = new double[0];
    /**
     * Loadings vector
     */
    protected double[] p = new double[0];
    /**

     * Dependent saliance
     */
    protected double[] c = new double[0];
    /**
     *Loading
     */
    protected double q[] = new double[0];
    /**
     * Variance explained in the indepent data for this fraction.
     * independent varaince explained by t.
     */
    protected double [] varX=new double[0];
    /**
     * Variance explained in the dependent data for this fraction.
     * dependent varaince explained by t.
     */
    protected double [] varY=new double[0];
    /**
    A column vector containing the mean values of X.
     */
    protected double[] meanX= new double[0];
    /**
     * Per-column means and standard deviations from center(). Every later z-score and un-z-score
     * uses these training values.
     */
    protected double[] meanY= new double[0];

    /**
     * A zero-variance column has its entry replaced by 1.0, so its z-score is just the centred
     * value, which is all zeros.
     */
    protected double[] stdX= new double[0];
    protected double[] stdY= new double[0];
    /**
     * Scores matrix. Independent
     */
    protected BigMat T = new BigMat();
    /**
     * Loadings matrix. Independent
     */
    protected BigMat P = new BigMat();
    /**
     * Scores matrix. Dependent
     */
    protected BigMat U = new BigMat();
    /**
     * Saliance matrix. Independent
     */
    protected BigMat W = new BigMat();
    /**
     * Saliance matrix. Dependent
     */
    protected BigMat C = new BigMat();

    /**
     * InnerExplnatory Model
     */
    protected BigMat B = new BigMat();
    /**
     * Independent regressor
     */
    protected BigMat R = new BigMat();

    /**
     * Number of latent vectors that build kept. It is also the output dimension of
     * reduceIndependent.
     */
    protected int noComponents;
    /**
     * A negative value means "one component per independent variable". build overwrites it with
     * that count, so the cap then stays for later training runs unless setOutputDimensions resets
     * it.
     */
    protected int maxComponents=-1;
    /**
     * Work matrices with room for one column per possible component. build fills them and then
     * trims them to the components it actually found.
     */
    BigMat Ttemp=null;
    BigMat Utemp=null;
    BigMat Wtemp=null;
    BigMat Ctemp=null;
    BigMat Ptemp=null;
    BigMat Btemp=null;

    //**********************************Accessors***************************

    /**
     * Set the target variance to be explained in the dependent variables
     */
    public void setTargetDependentVariance(double var){targetDependentVariance=var;}
    /**
     * Get the target variance to be explained in the dependent variables
     */
    public double getTargetDependentVariance(){return targetDependentVariance;}
    /**
     * Set the target variance to be explained in the indpendent variables
     */
    public void setTargetIndependentVariance(double var){ targetIndependentVariance=var;}
    /**
     * Get the target variance to be explained in the indpendent variables
     */
    public double getTargetIndpendentVariance(){ return targetIndependentVariance;}
    /**
     * Set the desired degree of convergence
     */
    public  void setEpsilon(double e){ epsilon = e;}
    /**
     * Get the desired degree of convergence
     */
    public double getEpsilon() { return epsilon;}
    public void setIndependentData(BigMat data){X=data;}
    public void setDependentData(BigMat data){Y=data;}
    /**
     * Stores a single dependent variable as a one-column matrix, with one row per sample.
     */
    public void setDependentData(double[] data){
        Y=new BigMat(1, data.length);
        Y.setColumn(0, data);
    }

    /**
     * Train.
     * <ol>
     *  <li> Center the data</li>
     *  <li> Iterate</li>
     *  <li> Perform the regression on the reduced data</li>
     * </ol>
     * @param doStats Not used
     * @return boolean - success
     */
    public boolean train(boolean doStats) {
        // Regression coefficients in z-score space, R = (inverse of P transposed) transposed times
        // B times C transposed. predict depends on R, so train must run before predict. doStats is
        // ignored and the result is always true.
        build();
        BigMat inv = P.transposeCopy().invertSVD(epsilon);
        R = inv.transposeCopy().multiply(B);
        R = R.multiply(C.transposeCopy());
        return true;
    }

    /**
     * Builds E and F as z-scored copies of X and Y. Every call restarts from the raw data, so
     * repeated training does not reuse deflated residuals.
     */
    public void center(){
        meanX=Functions.mean(X);
        meanY=Functions.mean(Y);
        stdX=Functions.std(X);
        stdY=Functions.std(Y);
        for(int i=0;i<stdX.length;i++){
            if(Math.abs(stdX[i])<epsilon){
                System.out.println("Warning variable "+i+" in Independent variables of PLS has zero variance, fixing values to mean...");
                stdX[i]=1.0;
            }
        }
        for(int i=0;i<stdY.length;i++){
            if(Math.abs(stdY[i])<epsilon){
                System.out.println("Warning variable "+i+" in dependent variables of PLS has zero variance, fixing values to mean...");
                stdY[i]=1.0;
            }
        }
        E=Functions.ZScore(X, meanX, stdX);
        F=Functions.ZScore(Y, meanY, stdY);
    }

    /**
     * Must follow center(), because it reads E and F. varX and varY get one slot per independent
     * variable. Slots beyond the components found stay zero.
     */
    public void initialise(){
        sumSqE=E.sumSquares();
        sumSqF=F.sumSquares();
        Ttemp=new BigMat(E.getWidth(), E.getHeight());
        Utemp=new BigMat(E.getWidth(), E.getHeight());
        Wtemp=new BigMat(E.getWidth(), E.getWidth());
        Ctemp=new BigMat(E.getWidth(), F.getWidth());
        Ptemp=new BigMat(E.getWidth(), E.getWidth());
        Btemp=new BigMat(E.getWidth(), E.getHeight());
        varX= new double[E.getWidth()];
        varY= new double[E.getWidth()];
    }

    /**
     * One NIPALS pass on the current residuals, Ew for X and Fw for Y. It leaves the component's
     * w, t, c and u in the fields.
     */
    public void iterate(BigMat Ew, BigMat Fw) {
        // Initialise with the first non-zero column of Ew
        double[] newU=Ew.getColumnCopy(0);
        int i=0;
        // The first pass re-reads column 0. If every column is zero, newU stays the zero vector.
        while(Functions.dotProduct(newU, newU)==0 && i< Ew.getWidth()){
            newU = Ew.getColumnCopy(i++);
        }
        boolean loop2=true;
        // newU and u must be separate arrays, because convergence compares the new estimate
        // against the previous one.
        u=(double[]) newU.clone();
        for(int j=0;j<maxIter && loop2;j++){
            // Calculate X weights
            w = Ew.multiplyTranspose(newU );
            // Normalise the X weights
            Functions.normalizeInPlace(w);
            t = Ew.multiply(w);
            // t has unit length, so later t·t equals 1 and b is simply the projection of u onto t.
            Functions.normalizeInPlace(t);

            //Calculate the Y weights.
            c = Fw.multiplyTranspose( t);
            // Normalise
            Functions.normalizeInPlace(c);
            //Generate new estimate of U
            newU = Fw.multiply( c);
            if(Functions.magnitude(Functions.subtract(newU, u))< epsilon){loop2=false;}
            u =(double[]) newU.clone();
        }
    }
    /**
     * Extract latent vectors until a stopping criterion is met.
     * @return the number of components found
     */
    public int build() {
        // center must come before initialise, because initialise sizes its buffers from E and F.
        this.center();
        this.initialise();
        int i;
        // Starting both at 1.0 lets the first component pass the epsilon guards.
        double lastVarX=1.0;
        double lastVarY=1.0;
        double cumVarX=0.0;
        double cumVarY=0.0;
        double b;

        BigMat xresid=new BigMat(X.getWidth(), X.getHeight());
        BigMat yresid=new BigMat(Y.getWidth(), Y.getHeight());
        double tt;
        double uu;

        noComponents=0;

        if(maxComponents<0){
            maxComponents=E.getWidth();
        }
        // Stops at the component cap, when the last component explained at most epsilon of X or Y,
        // or when a cumulative target is reached.
        for (i = 0; i < maxComponents && lastVarY>epsilon && lastVarX>epsilon && cumVarX<targetIndependentVariance && cumVarY<targetDependentVariance; i++) {
            iterate(E,F);
            uu=Math.sqrt(Functions.dotProduct(u, u));
            // Inner-relation coefficient linking the X score t to the Y score u. It goes on the
            // diagonal of B.
            b=Functions.dotProduct(t, u);
            //Calculate X LV
            p = E.multiplyTranspose(t);
            tt=Math.sqrt(Functions.dotProduct(p, p));

            //map the score of fA on to X, store it below
            for(int j=0;j<X.getHeight(); j++){
                // Row j becomes t[j]·p, so xresid is the rank-one X part t pᵀ.
                xresid.setRow(j, Functions.multiply(p, t[j]));
            }
            //subtract residual from E
            E.subtractInPlace(xresid);
            // Fraction of the original X sum of squares removed by this component. For example,
            // sumSqE = 20 with xresid sum of squares 5 gives 0.25.
            lastVarX=varX[i]=xresid.sumSquares()/sumSqE;
            cumVarX+=lastVarX;
                                    
            //for each score vector map y score vector on to y
            for(int j=0;j<Y.getHeight(); j++){
                // The predicted Y part, b·t·cᵀ, is removed from F.
                yresid.setRow(j, Functions.scale(c, t[j]*b));
            }
            F.subtractInPlace(yresid);
            lastVarY=varY[i]=yresid.sumSquares()/sumSqF;  //Naively correct! doesn't include residual dependent.
            cumVarY+=lastVarY;
            // Scale p by 1/(t.t)
            Functions.scaleInPlace(p, 1/Functions.dotProduct(t, t));

            Ttemp.setColumn(i,t);
            Utemp.setColumn(i,u);
            Wtemp.setColumn(i,w);
            Ctemp.setColumn(i,c);
            Ptemp.setColumn(i,p);
            Btemp.put(i, i, b);
            
        }
        // trim off the number of components
        T=Ttemp.subMat(0, i, 0, E.getHeight());
        U=Utemp.subMat(0, i, 0, E.getHeight());
        W=Wtemp.subMat(0, i, 0, E.getWidth());
        C=Ctemp.subMat(0, i, 0, F.getWidth());
        P=Ptemp.subMat(0, i, 0, E.getWidth());
        B=Btemp.subMat(0, i, 0, i);
        // Record how many vectors there are
        noComponents=i;
        return noComponents;
    }

    public void iterate(){

    }
    //******************************Interfaces*****************************
    /**
     *
     * @param in vector to be converted to scores
     * @return the scores of the vector
     */
   public double[] reduceIndependent(double[] in){
        // Uses the training mean and standard deviation. The result has one entry per component.
        double[] zscore=Functions.subtract(in, meanX);
        Functions.divideInPlace(zscore, stdX);

        BigMat subP;
        if(this.noComponents<P.getWidth()){
            subP=P.subMat(noComponents, P.getHeight());
        }
        else{
            subP=P;
        }
        // Project the vector into the subspace
        BigMat PP=P.multiplySelfTranspose(false, false);
        PP=PP.invertSVD(epsilon);
        double[] pi=P.multiplyTranspose(zscore);
        
        return PP.multiply(pi);
    }

   /**
    * Maps scores back through P into z-score space, then undoes the z-score with the training mean
    * and standard deviation.
    */
   public double [] reconstructIndependent(double[] in){
       double[] pi=P.multiply(in);
       
       // Multiply by the dispersion
       Functions.multiplyInPlace(pi, stdX);
       
       Functions.addInPlace(pi, meanX);
       return pi;
    }

    /**
     * Only z-scores the values and does not project them, so the output has the same length as the
     * input.
     */
    public double[] reduceDependent(double[] in){
       double[] zscore=Functions.subtract(in, meanY);
       Functions.divideInPlace(zscore, stdY);
       return zscore;
    }

    /**
     * Every element is scaled with the first dependent variable's standard deviation and mean.
     * This undoes reduceDependent only when there is a single dependent variable.
     */
    public double[] reconstructDependent(double[] in){
       double[] ret=new double[in.length];
       
       //Restore the mean and sd
       for(int i=0; i<in.length;i++){
            ret[i]=in[i];
       }
       Functions.scaleInPlace(ret, stdY[0]);
       Functions.addInPlace(ret, meanY[0]);
        return ret;
    }

    /**
     * Create a set of scores transformed according to a set of weightings.
     * @param in nxm array
     * @return nxsize filtered array
     */
    public BigMat reduceIndependent(BigMat in){
        // One output column per component.
        BigMat out = new BigMat(this.getOutputDimensions(),in.getHeight());

        double[] row;
        double[] reduced;
        for(int i=0; i<in.getHeight(); i++){
            row = in.getRowCopy(i);
            reduced=reduceIndependent(row);
            out.setRow(i, reduced);
        }
        return out;
    }

    public BigMat reduceDependent(BigMat in){
        BigMat out = new BigMat(in.getWidth(), in.getHeight());

        double[] row;
        double[] reduced;
        for(int i=0; i<in.getHeight(); i++){
            row = in.getRowCopy(i);
            reduced=reduceDependent(row);
            out.setRow(i, reduced);
        }
        return out;
    }

    public BigMat reconstructDependent(BigMat in){
	throw new UnsupportedOperationException("Not supported yet.");
    }
    /**
     * Reconstruct the independent data from a set of scores, one row per sample.
     * @param in the scores
     * @return the reconstructed independent data
     */
    public BigMat reconstructIndependent(BigMat in){
        // One output column per independent variable.
        BigMat out = new BigMat(this.getInputDimensions(),in.getHeight());
        double[] row;
        double[] expanded;
        for(int i=0; i<in.getHeight(); i++){
            row=in.getRowCopy(i);
            expanded=reconstructIndependent(row);
            out.setRow(i, expanded);
        }
        return out;
    }

    /**
     * Each row is z-scored, mapped through R and un-z-scored. Only the first dependent variable's
     * prediction is returned per row.
     */
    public double[] predict(BigMat values){
            double []ret=new double[values.getHeight()];
            for(int i=0;i<values.getHeight();i++){
                // subract mean, divide by sd
                double[] temp=values.getRowCopy(i);
                Functions.subtractInPlace(temp, meanX);
                Functions.divideInPlace(temp, stdX);

                double[] tempVec=R.multiplyTranspose(temp );
                Functions.scaleInPlace(tempVec, stdY);
                Functions.addInPlace(tempVec, meanY);
                ret[i]=tempVec[0];
            }
        return ret;
    }

    public double getSumSquaredResiduals() {
	throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Caps the component count at the next build. A negative value means one component per
     * independent variable.
     */
    public void setOutputDimensions(int d){
        maxComponents=d;
    }

    public int getInputDimensions(){ return X.getWidth();}
    public int getOutputDimensions(){ return noComponents;}

    public boolean outputStatistics(File statsFile) {
	throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The values are cumulative fractions printed with two decimals, e.g. 0.95, not multiplied by
     * 100. Rows past noComponents repeat the final totals.
     */
    public StringBuffer outputStatistics() {
        StringBuffer ret= new StringBuffer();
        ret.append("Output from PLS."+"\n");
        ret.append("Number of subjects :"+Y.getHeight()+"\n");
        ret.append("Number of independent variables :"+X.getWidth()+"\n");
        ret.append("Number of dependent variables :"+Y.getWidth()+"\n");
        ret.append("Target dependent variance to explain :"+this.getTargetDependentVariance()+"\n");
        ret.append("Latent vectors :"+noComponents+"\n");
        ret.append("Percentage Variance explained."+"\n");
        ret.append("Factor\tIndependent\tDependent"+"\n");
        double cumVarX=0.0;
        double cumVarY=0.0;
        String data=new String();
        for(int i =0; i< varX.length; i++){
            cumVarX+=varX[i];
            cumVarY+=varY[i];
            data=String.format("%d\t\t%.2f\t%.2f\n", i,cumVarX, cumVarY);
            ret.append(data);
        }
	return ret;
    }

    public BigMat getBasisMatrix() {
       return P;
    }

    public boolean read(File f) throws FileNotFoundException {
	throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean write(File s){
	throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean write(PrintStream out) {
	throw new UnsupportedOperationException("Not supported yet.");
    }

    protected void print(){
        System.out.print("\n X Matrix \n"); X.display("X");
        System.out.print("\n Y Matrix \n"); Y.display("Y");
        System.out.print("\n T Matrix \n");T.display("T");
        System.out.print("\n P Matrix \n");P.display("P");        
        System.out.print("\n U Matrix \n");U.display("U");
        System.out.print("\n W Matrix \n");W.display("W");
        System.out.print("\n C Matrix \n");C.display("C");
        System.out.print("\n B Matrix \n");B.display("B");
        System.out.print("\n R Matrix \n");R.display("R");

        System.out.print("\nVar X \n");
        for(int i=0; i<varX.length;i++){
            System.out.print(varX[i]+",");
        }
        System.out.print("\n");
        System.out.print("\nVar Y \n");
        for(int i=0; i<varY.length;i++){
            System.out.print(varY[i]+",");
        }
        System.out.print("\n");
    }

    /**
     * Write the contents of the model into the contents of the inifile
     * starting at a certain bock.
     *
     * @param file
     * @param block
     * @return always true
     */
    public boolean write( iniFile file, String block){
        // Creates the block if it does not exist. Keys already in the block are overwritten.
        if(!file.hasBlock(block)){
            file.createBlock(block, "PLSReducer");
        }
        file.enterBlock(block);
        file.set("epsilon", epsilon);
        file.set("maxIter", maxIter);
        file.set("targetDependentVariance", targetDependentVariance);
        file.set("targetIndependentVariance", targetIndependentVariance);
        // The training data is stored too, so a model that has been read back can be retrained.
        file.set("X", X);
        file.set("Y", Y);
        file.set("u", u);
        file.set("t",t);
        file.set("w",w);
        file.set("p",p);
        file.set("c",c);
        file.set("q",q);
        file.set("varX",varX);
        file.set("varY",varY);
        file.set("meanX",meanX);
        file.set("meanY",meanY);
        file.set("stdX",stdX);
        file.set("stdY",stdY);
        file.set("T",T);
        file.set("P",P);
        file.set("U",U);
        file.set("W",W);
        file.set("C",C);
        file.set("B",B);
        file.set("R",R);
        file.set("noComponents",noComponents);
        file.leaveBlock();
        return true;
    }

    /**
     * Read the model from the current block in the ini file.
     */
    public boolean read( iniFile file){
        // Reads from the block the caller has already entered. maxComponents, E and F are not
        // restored.
        epsilon=file.getDouble("epsilon");
        maxIter=file.getDouble("maxIter");
        targetDependentVariance=file.getDouble("targetDependentVariance");
        targetIndependentVariance=file.getDouble("targetIndependentVariance");
        X=file.getBigMat("X");
        Y=file.getBigMat("Y");
        u=file.getVector("u");
        t=file.getVector("t");
        w=file.getVector("w");
        p=file.getVector("p");
        c=file.getVector("c");
        q=file.getVector("q");
        varX=file.getVector("varX");
        varY=file.getVector("varY");
        meanX=file.getVector("meanX");
        meanY=file.getVector("meanY");
        stdX=file.getVector("stdX");
        stdY=file.getVector("stdY");
        T=file.getBigMat("T");
        P=file.getBigMat("P");
        U=file.getBigMat("U");
        W=file.getBigMat("W");
        C=file.getBigMat("C");
        B=file.getBigMat("B");
        R=file.getBigMat("R");
        noComponents=file.getInt("noComponents");
        return true;
    }

    //**************************Test**************************
    public static void main(String[] args) throws IOException {
        PLSReducer preprocessor = new PLSReducer();

        // Demo data: Y has 3 columns and X has 4, each with 5 rows. iY moves to the next row after
        // each row's last column is set.
        BigMat Y = new BigMat(3,5);
        BigMat X = new BigMat(4,5);
        int iY=0;
        Y.put(0, iY, 14);
        Y.put(1, iY, 7);
        Y.put(2, iY++, 8);

        Y.put(0, iY, 10);
        Y.put(1, iY, 7);
        Y.put(2, iY++, 6);
        Y.put(0, iY, 8);
        Y.put(1, iY, 5);
        Y.put(2, iY++, 5);
        Y.put(0, iY, 2);
        Y.put(1, iY, 4);
        Y.put(2, iY++, 7);
        Y.put(0, iY, 6);
        Y.put(1, iY, 2);
        Y.put(2, iY++, 4);
        iY=0;
        X.put(0, iY, 7);
        X.put(1, iY, 7);
        X.put(2, iY, 13);
        X.put(3, iY++,7);
        X.put(0, iY, 4);
        X.put(1, iY, 3);
        X.put(2, iY, 14);
        X.put(3, iY++,7);
        X.put(0, iY, 10);
        X.put(1, iY, 5);
        X.put(2, iY, 12);
        X.put(3, iY++,5);
        X.put(0, iY, 16);
        X.put(1, iY, 7);
        X.put(2, iY, 11);
        X.put(3, iY++,3);
        X.put(0, iY, 13);
        X.put(1, iY, 3);
        X.put(2, iY, 10);
        X.put(3, iY++,3);

        preprocessor.setIndependentData(X);
        preprocessor.setDependentData(Y);
        preprocessor.train(true);
        preprocessor.print();
    }

    /**
     * Describe the model in the ModelInformation object
     * @param mi
     */
    public void getModelInformation(ModelInformation mi) {
        // Supervised, because training needs dependent data.
        mi.supervised=true;
        if(mi instanceof DataReducer.DataReducerInformation){
            DataReducer.DataReducerInformation di=(DataReducer.DataReducerInformation)mi;
            di.canTargetComponentCount=true;
            di.canTargetDependentVariance=true;
            di.canTargetIndependentVariance=true;
            // Matches setTargetKaiserGuttman, which throws.
            di.canTargetKaiserGuttman=false;
        }
    }

    /**
     * The output has one column per component.
     */
    public BigMat apply(BigMat in){
        return reduceIndependent(in);
    }

    public void setTargetKaiserGuttman(){
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Create a ModelResults object that represents the internal contents of the model
     * @param result
     */
    public void getModelInformation(ModelResults result) {
        // Each row of P gets an entry in componentNames and each column gets an entry in
        // variableNames.
        result.components=P.copy();
        result.componentNames=new Vector<>();
        for(int i=0;i<result.components.getHeight();i++){
            result.componentNames.add("PLS_P"+i);
        }
        result.variableNames=new Vector<>();
        for(int i=0;i<result.components.getWidth();i++){
            result.variableNames.add("w"+i);
        }
    }
}
