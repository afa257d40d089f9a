package Braratia.Stats;

import Braratia.BigMat;
import Braratia.DataBase.iniFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.Arrays;

/**
 * Sparse PLS algorithm. 
 * 
 * Y and X are the input data matrices and P, T, R, W, C, U, B are the output 
 * matrices
 * 
 * This algorithm is based on the algorithm proposed in : 
 * 
 * L. Chun and S. Keles, Sparse partial least squares for simultaneous reduction 
 * of dimensions and variable selection, R. Statist. Soc.,72(Part 1):3â€“25, 2010.
 * 
 * This is the PLS version of sparse data reduction. It is more useful in the case
 * where the number of variables is much larger than the number of subjects, there
 * are better approaches if the number of subjects is greater than the number of
 * variables.
 */
public class OvercompleteSPLS implements DataReducer, Regressor{
   
    /**
     * Epsilon value use to determine zero. This only has an impact on the 
     * matrix inversion performed with B.
     */
    protected double epsilon = 0.0001;
  
    /**
     * The maximum permissable number of iterations on any stage.
     */
    protected double maxIter = 2000;
    
    /**
     * Target dependent variance to explain.
     */
    protected double targetDependentVariance = 0.95;
    

    /**
     * Target independent variance to explain.
     */
    protected double targetIndependentVariance = 1.0;
    
    /**
     * Input matrices, standardised inside build.
     */
    protected BigMat X = new BigMat();
    protected BigMat Y = new BigMat();
    
    /**
     * Temporary vectors for calculation only. 
     * u = hidden value,
     * t = image score,
     * w =  image weights
     * p = basis vector,
     * c = x values score, 
     * q = x values vector,
     */
    protected double u[] = new double[0];
    protected double t[] = new double[0];
    protected double w[] = new double[0];
    protected double p[] = new double[0];
    protected double c[] = new double[0];
    protected double q[] = new double[0];
    
    /**
     * Vector of the variance explained by each component, for X, Y.
     */
    protected double varX[] = new double[0];
    protected double varY[] = new double[0];
    
    /**
     * Vector of the mean of X, Y
     */
    protected double meanX[] = new double[0];
    protected double meanY[] = new double[0];
    
    /**
     * Vector of the standard deviation for X, Y.
     */
    protected double stdX[] = new double[0];
    protected double stdY[] = new double[0];
    
    /**
     * Output matrices.
     */
    protected BigMat T = new BigMat();
    protected BigMat P = new BigMat();
    protected BigMat U = new BigMat();
    protected BigMat W = new BigMat();
    protected BigMat C = new BigMat();
    protected BigMat B = new BigMat();
    protected BigMat R = new BigMat();
    
    /**
     * Residual matrices for calculation.
     */
    protected BigMat E = null;
    protected BigMat F = null;
    
    /**
     * Sparseness parameter, number of non zero values.
     */
    protected int nonZero = 5;
    
    /**
     * Temporary variables used in the calculations
     */
    double sumSqE = 0;
    double sumSqF = 0;
    BigMat Ttemp = null;
    BigMat Utemp = null;
    BigMat Wtemp = null;
    BigMat Ctemp = null;
    BigMat Ptemp = null;
    BigMat Btemp = null;
    
    /**
     * The number of PLS components retained.
     */
    protected int noComponents;
    
    /**
     * Default constructor.
     */
    public OvercompleteSPLS(){
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void setTargetDependentVariance(double var) {
        this.targetDependentVariance = var;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getTargetDependentVariance() {
        return this.targetDependentVariance;
    }

      /**
     * {@inheritDoc}
     */
    @Override
    public void setTargetIndependentVariance(double var) {
        this.targetIndependentVariance = var;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getTargetIndpendentVariance() {
        return this.targetIndependentVariance;
    }

     /**
     * {@inheritDoc}
     */
    @Override
    public void setEpsilon(double e) {
        this.epsilon = e;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getEpsilon() {
        return this.epsilon;
    }
    
    /**
     * @param data - the dataset X
     */
    @Override
    public void setIndependentData(BigMat data) {
            this.X = data;
    }
    
    /**
     * @param data - the dataset Y
     */
    @Override
    public void setDependentData(BigMat data) {
            this.Y = data;
    }

    /**
     * Sets a single dependent variable, stored as a one column matrix.
     * 
     * {@inheritDoc}
     */
    @Override
    public void setDependentData(double[] data) {
        // BigMat takes the width first, so Y becomes one column with one row per subject.
        this.Y = new BigMat(1,data.length);
        this.Y.setColumn(0, data);
    }

        /**
     * {@inheritDoc}
     */
    @Override
    public boolean train(boolean stats) {
        // build standardises X and Y again from scratch, so any earlier model is replaced before R
        // is formed.
        this.build();
        
        // Learn Regression coefficents.
        BigMat inv = this.P.transposeCopy().invertSVD(this.epsilon);
        
        // predict multiplies the transpose of R by a z-scored X row, so R must end with one row
        // per X variable and one column per Y variable.
        this.R = inv.transposeCopy().multiply(this.B);
        this.R = R.multiply(C.transposeCopy());
        return true;
    }
    
    
    
    /**
     * Takes input data for X and Y and creates zscores out of it.
     */
    public void center(){
        
        // The means and standard deviations are kept so that predict and the reduce methods apply
        // the same standardisation to new rows.
        meanX = Functions.mean(this.X);
        meanY = Functions.mean(this.Y);
        
        stdX = Functions.std(this.X);
        stdY = Functions.std(this.Y);
        
        // Copy data to local variables
        E = Functions.ZScore(this.X, this.meanX, this.stdX);
        F = Functions.ZScore(this.Y, this.meanY, this.stdY);
       
    } 
    
    /**
     * Performs all the memory allocation steps required for the PLS algorithm
     */
    public void initialise(){
        // These totals are taken after center and before any deflation. They are the denominators
        // that turn varX and varY into fractions of the standardised data's sum of squares.
        sumSqE = E.sumSquares();
        sumSqF = F.sumSquares();
        
        // Each temporary has one column per possible component, so there is at most one per X
        // variable. build never fills more columns than that.
        Ttemp = new BigMat(E.getWidth(),E.getHeight());
        Utemp = new BigMat(E.getWidth(),E.getHeight());
        Wtemp = new BigMat(E.getWidth(),E.getWidth());
        Ctemp = new BigMat(E.getWidth(),F.getWidth());
        Ptemp = new BigMat(E.getWidth(),E.getWidth());
        Btemp = new BigMat(E.getWidth(),E.getHeight());
        
        // These are sized to the X width rather than the final component count, so entries past
        // noComponents stay zero.
        varX = new double[E.getWidth()];
        varY = new double[E.getWidth()];
    }
    
    /**
    * Calculates the u, w, c, t vectors..
    * Note predicted Y = T.transpose() * B * C.transpose()
    */
    public void iterate(BigMat Ew, BigMat Fw){
        // u starts from the first column of Ew with a non-zero sum of squares. The loop reads
        // column 0 again first. If every column is zero, u starts as the last column, which is
        // zero.
        double newU[] = Ew.getColumnCopy(0);
        
        int i =0;
        while(Functions.dotProduct(newU,newU)==0 && i<Ew.getWidth()){
            newU = Ew.getColumnCopy(i++);
        }
        boolean loop2 = true;
        u = newU.clone();
        
        // The loop alternates between the X and Y sides until u moves by less than epsilon or
        // maxIter passes have run. On exit u, t, w and c hold the last pass's vectors, which build
        // then reads.
        for(int j=0; j<this.maxIter && loop2; j++){
            w = Ew.multiplyTranspose(newU);
            Functions.normalizeInPlace(w);
            
            // Sparsity is imposed on the score t, which has one entry per subject (row of Ew), not
            // on the variable weights w.
            t = calcG(Ew.multiply(w),nonZero);
            Functions.normalizeInPlace(t);
            
                c = Fw.multiplyTranspose(t);
                Functions.normalizeInPlace(c);
                
                newU = Fw.multiply(c);
                
                // Here epsilon also serves as the convergence tolerance on the change in u.
                if(Functions.magnitude(Functions.subtract(newU,u))<this.epsilon){
                    loop2 = false;
                }
                u = newU.clone();
        }
    }
    
    /**
    * This method creates the PLS algorithm. This is not done in a constructor
    * but as a seperate option after construction so that the results can be
    * easily recovered. It allows the results to be calculated for a number
    * of extracted variables.
    * 
    * @return - the number of components retained
    */
    public int build(){
        // Standardise the data into the residual matrices.
        center();
        
        // Perform a few memory allocations for the calculation.
        initialise();
        
        double varianceX = 1;
        double varianceY = 1;
        double lastVarX = 1;
        double lastVarY = 1;
        double cumVarX = 0;
        double cumVarY = 0;

        // Used for storing residuals before subtraction from E and F.
        BigMat xresid = new BigMat(X.getWidth(), X.getHeight());
        BigMat yresid = new BigMat(Y.getWidth(), Y.getHeight());
        
        // Initialise the variables
        this.noComponents = 0;
        
        int i=0;
        // There is at most one component per X column and at most 10 in all. The loop has no other
        // stopping test.
        for(i=0; i < E.getWidth()  && i<10; i++){
            // iterate works on the current residuals, so each component is extracted after the
            // earlier ones have been removed from E and F.
            iterate(E,F);
            
            double mag_u = Math.sqrt(Functions.dotProduct(u,u));
            
            // Inner regression coefficient, b
            double b = Functions.dotProduct(t, u);
            
            // Calculate basis vector, p
            p = E.multiplyTranspose(t);
            double mag_p = Math.sqrt( Functions.dotProduct(p,p));
             
           // Residualise - eqn(4) of chun and keles  & remove the 
           // non standard 
            for(int j=0; j<X.getHeight(); j++){
                // Row j is t[j] times p, so xresid is the outer product of t and p, and that
                // product is removed from E.
                xresid.setRow(j, Functions.multiply(p,t[j]));
            }
            E.subtractInPlace(xresid);
            // This is the fraction of the original standardised sum of squares that this component
            // removed. For example, removing 50 out of a total of 200 gives 0.25.
            varianceX = xresid.sumSquares()/sumSqE;
            lastVarX = varX[i] = varianceX;
            cumVarX += lastVarX;

            // eqn (5) & remove non standard component u vector
            for(int j=0; j<Y.getHeight(); j++){
                 // F is deflated by b times the outer product of t and c, which is this
                 // component's prediction of the Y residual.
                 yresid.setRow(j, Functions.scale(c,t[j]*b) );
            }
            F.subtractInPlace(yresid);
            varianceY = yresid.sumSquares()/sumSqF;
            lastVarY = varY[i] = varianceY;
            cumVarY += lastVarY;
            // The scaling comes after the deflation, so E was reduced with the unscaled p and only
            // the stored column of P sees the factor. Because t was normalised, the factor is
            // close to 1.
            Functions.scaleInPlace(p, 1 / Functions.dotProduct(t, t));
            // Record the new vectors
            Ttemp.setColumn(i, t);
            Utemp.setColumn(i, u);
            Wtemp.setColumn(i, w);
            Ctemp.setColumn(i, c);
            Ptemp.setColumn(i,p);
            // B is diagonal, holding one inner coefficient per component.
            Btemp.put(i, i, b);    
        }
        // Only the i columns actually filled are kept. i equals the number of loop passes because
        // it is declared outside the loop.
        this.T = Ttemp.subMat(0,i,0,E.getHeight());
        this.U = Utemp.subMat(0,i,0,E.getHeight());
        this.W = Wtemp.subMat(0,i,0,E.getWidth());
        this.C = Ctemp.subMat(0,i,0,F.getWidth());
        this.P = Ptemp.subMat(0,i,0,E.getWidth());
        this.B = Btemp.subMat(0,i,0,i);
        noComponents = i;
        return noComponents;
    }

    public void iterate(){
        
    }
    
        /**
     * {@inheritDoc}
     */
     @Override
    public BigMat reduceIndependent(BigMat in) {
        BigMat out = new BigMat(this.getOutputDimensions(), in.getHeight());
        for(int i=0; i< in.getHeight(); i++){
            double row[] = in.getRowCopy(i);
            double reduced[] = reduceIndependent(row);
            out.setRow(i, reduced);
        }
        return out;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double[] reduceIndependent(double[] in) {
        // New rows must be standardised with the training mean and standard deviation, exactly as
        // E was.
        double zscore[] = Functions.subtract(in, meanX);
        Functions.divideInPlace(zscore, stdX);

        BigMat subP = null;
        if(noComponents < this.P.getWidth()){
        subP = this.P.subMat(this.noComponents,this.P.getHeight());
        }else{
            subP = this.P;
        }
        
        // PP is inverted by SVD with epsilon and applied to P-transpose times the row. The result
        // has one value per component, which matches getOutputDimensions.
        BigMat PP = this.P.multiplySelfTranspose(false,false);
        PP = PP.invertSVD(epsilon);
        double pi[] = this.P.multiplyTranspose(zscore);
        return PP.multiply(pi);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BigMat reconstructIndependent(BigMat in) {
        BigMat out = new BigMat(this.getInputDimensions(), in.getHeight());

        for(int i=0; i< in.getHeight(); i++){
            double row[] = in.getRowCopy(i);
            double reduced[] = reconstructIndependent(row);
            out.setRow(i, reduced);
        }
        return out;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double[] reconstructDependent(double[] in) {
        double ret[] = new double[in.length];
        for(int i=0; i< in.length; i++){
            ret[i] = in[i];
        }
        // Scaling comes before the shift, undoing (y - mean) / std. Every element uses only the
        // first dependent variable's statistics; for example, stdY[0] = 2 and meanY[0] = 10 turn
        // 0.5 into 11.
        Functions.scaleInPlace(ret, stdY[0]);
        Functions.addInPlace(ret, meanY[0]);
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setOutputDimensions(int d) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getInputDimensions() {
        return this.X.getWidth();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getOutputDimensions() {
        return this.noComponents;
    }

    @Override
    public boolean write(iniFile file, String name) {
        if(!file.hasBlock(name)){
            file.createBlock(name,"OvercompleteSPLS");
        }
        file.enterBlock(name);
        file.set("epsilon",this.epsilon);
        file.set("maxIter",this.maxIter);
        file.set("targetDependentVariance", this.targetDependentVariance);
        file.set("targetIndependentVariance", this.targetIndependentVariance);
        // The raw training X and Y are stored, so the file grows with the data set.
        file.set("X",this.X);
        file.set("Y",this.Y);
        file.set("u",this.u);
        file.set("t",this.t);
        file.set("w",this.w);
        file.set("p",this.p);
        file.set("c",this.c);
        file.set("q",this.q);
        file.set("varX",this.varX);
        file.set("varY",this.varY);
        file.set("meanX",this.meanX);
        file.set("meanY",this.meanY);
        file.set("stdX",this.stdX);
        file.set("stdY",this.stdY);
        file.set("T",this.T);
        file.set("P",this.P);
        file.set("U",this.U);
        file.set("W",this.W);
        file.set("C",this.C);
        file.set("B",this.B);
        file.set("R",this.R);
        file.set("noComponents",this.noComponents);
        file.leaveBlock();
        return true;
    }

    @Override
    public boolean read(iniFile file) {
        // Keys must match those used in write. E and F are not restored, so calling train
        // afterwards rebuilds everything from X and Y.
        this.epsilon = file.getDouble("epsilon");
        this.maxIter = file.getDouble("maxIter");
        
        this.targetDependentVariance = file.getDouble("targetDependentVariance");
        this.targetIndependentVariance = file.getDouble("targetIndependentVariance");
        this.X = file.getBigMat("X");
        this.Y = file.getBigMat("Y");
        
        this.u = file.getVector("u");
        this.t = file.getVector("t");
        this.w = file.getVector("w");
        this.p = file.getVector("p");
        this.c = file.getVector("c");
        this.q = file.getVector("q");
        
        this.varX = file.getVector("varX");
        this.varY = file.getVector("varY");
        
        this.meanX = file.getVector("meanX");
        this.meanY = file.getVector("meanY");
        
        this.stdX = file.getVector("stdX");
        this.stdY = file.getVector("stdY");
        
        this.T = file.getBigMat("T");
        this.P = file.getBigMat("P");
        this.U = file.getBigMat("U");
        this.W = file.getBigMat("W");
        this.C = file.getBigMat("C");
        this.B = file.getBigMat("B");
        
        this.R = file.getBigMat("R");
        this.noComponents = file.getInt("noComponents");
        
        return true;
    }

    @Override
    public double[] predict(BigMat values) {
        double ret[] = new double[values.getHeight()];
     
        for(int i=0; i<values.getHeight(); i++){
            double temp[] = values.getRowCopy(i);
            
            // This is the same standardisation as center, using the stored training statistics.
            Functions.subtractInPlace(temp, this.meanX);
            Functions.divideInPlace(temp, this.stdX);
            
            // This gives every standardised Y value for the row. After the Y standardisation is
            // undone, only the first value is kept.
            double tempVec[] = R.multiplyTranspose(temp);
            Functions.scaleInPlace(tempVec, this.stdY);
            Functions.addInPlace(tempVec, this.meanY);
            ret[i] = tempVec[0];
        }
        return ret;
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
        StringBuffer ret = new StringBuffer();
        ret.append("Output from PLS.\n");
        ret.append("Number of subjects :" + this.Y.getHeight() + "\n");
        ret.append("Number of independent variables :" + this.X.getWidth() + "\n");
        ret.append("Number of dependent variables :" + this.Y.getWidth() + "\n");
        ret.append("Target dependent variance to explain :" + this.getTargetDependentVariance() + "\n");
        ret.append("Latent vectors :" + this.noComponents + "\n");
        ret.append("Percentage Variance explained.\n");
        ret.append("Factor\tIndependent\tDependent\n");
        double cumVarX = 0;
        double cumVarY = 0;
        
        String data = new String();
        // varX has one entry per X column, so rows past noComponents add zero and repeat the last
        // total. The printed values are cumulative fractions, such as 0.25 then 0.40, and are not
        // multiplied by 100.
        for(int i=0; i<varX.length; i++){
            cumVarX += varX[i];
            cumVarY += varY[i];
            data = String.format("%d\t\t%.2f\t%.2f\n",i,cumVarX,cumVarY);
            ret.append(data);
        }
        return ret;
    }
    
    /**
     * Return the Basis vectors of the PLS decomposition. This allows the user
     * to get the data out for reconstuction algorithms. 
     * 
     * @return the basis matrix P
     */
    public BigMat getBasisMatrix(){
        return this.P;
    }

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
    public double[] reconstructIndependent(double[] in) {
        // P maps the component values back to standardised X, then the X standardisation is undone.
        double ret[] = this.P.multiply(in);
        Functions.scaleInPlace(ret, this.stdX);
        Functions.addInPlace(ret, this.meanX);
        return ret;
    }

     /**
     * Takes input data for Y and attempts to remove mean and scale to unit
     * variance It is possible that the user didnt intend to perform this normal-
     * ization, but its good practice to allow the regression model to whiten
     * the data fall.
     * 
     * @param in - Input data to be normalised
     * @return - normalised data
     */
    @Override
    public double[] reduceDependent(double[] in) {
        // This is the same standardisation F received in center, so in should line up with the
        // columns of Y.
        double []zscore = Functions.subtract(in, meanY);
        Functions.divideInPlace(zscore, stdY);
        return zscore;
    }

    /**
     * Takes input data for Y and attempts to remove mean and scale to unit
     * variance It is possible that the user didnt intend to perform this normal-
     * ization, but its good practice to allow the regression model to whiten
     * the data fall.
     * 
     * @param in - Input data to be normalised
     * @return - normalised data
     */
    @Override
    public BigMat reduceDependent(BigMat in) {
        // The output has the same shape as in, and each row is standardised on its own.
        BigMat out = new BigMat(in.getWidth(),in.getHeight());
        for(int i=0; i< in.getHeight(); i++){
            double row[] = in.getRowCopy(i);
            double reduced[] = this.reduceDependent(row);
            out.setRow(i, reduced);
        }
        return out;
    }

    @Override
    public BigMat reconstructDependent(BigMat in) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    
    /**
     * Used for debugging - prints out all the matrices / vectors.
     */
    protected void print(){
        
        System.out.print("\n X Matrix \n");
        X.display("X");
        
        System.out.print("\n Y Matrix \n");
        Y.display("Y");
                
        System.out.print("\n T Matrix \n");
        T.display("T");
        
        System.out.print("\n P Matrix \n");
        P.display("P");
        
        System.out.print("\n U Matrix \n");
        U.display("U");
        
        System.out.print("\n W Matrix \n");
        W.display("W");
        
        System.out.print("\n C Matrix \n");
        C.display("C");
        
        System.out.print("\n B Matrix \n");
        B.display("B");
        
        System.out.print("\n R Matrix \n");
        R.display("R");
        
        // Variance of each vector explains.
        System.out.print("\nVar X \n");
        for(int i=0; i<varX.length; i++){
            System.out.print(varX[i]+",");
        }
        System.out.print("\n");
        
        System.out.print("\nVar Y \n");
        for(int i=0; i<varY.length; i++){
            System.out.print(varY[i]+",");
        }
        System.out.print("\n");
    }
    
    /**
     * Soft thresholding: zeros the smallest elements of a vector and 
     * shrinks the rest towards zero by the threshold.
     * 
     * @param vec
     * @param nonZero - number of non zero element
     * @return the shrunk vector
     */
    protected double[] calcG(double[] vec, int nonZero) {
        double theta = computeLambda(vec, nonZero);
        double ret[] = new double[vec.length];
        for (int i = 0; i < vec.length; i++) {
            double diff = Math.abs(vec[i]) - theta;
            // An entry whose magnitude equals theta gives diff 0 and becomes 0, so only entries
            // strictly larger than theta stay non-zero. Each survivor keeps its sign and loses
            // theta from its magnitude.
            if (diff >= 0) {
                double sign = vec[i] >= 0 ? 1 : -1;
                ret[i] = sign * diff;
            } else {
                ret[i] = 0;
            }
        }
        return ret;
    }

    /**
     * Calculates the threshold from the sorted absolute values of the vector
     * so that only the largest elements survive the shrinkage.
     * 
     * @param vec - The input vector.
     * @param noNonZero - The number of non zeros
     * @return the threshold; half the smallest absolute value if noNonZero is
     *         not smaller than the vector length.
     */
    protected double computeLambda(double vec[], int noNonZero) {
        
        // The copy is sorted, so the caller's vector keeps its order.
        double copyVec[] = vec.clone();
        for (int i = 0; i < copyVec.length; i++) {
            copyVec[i] = Math.abs(copyVec[i]);

        }
        Arrays.sort(copyVec);
        
        // This returns the noNonZero-th largest magnitude. With magnitudes 0.1 to 0.8 in steps of
        // 0.1 and noNonZero 5, theta is copyVec[3] = 0.4, and calcG keeps 0.5, 0.6, 0.7 and 0.8
        // shrunk to 0.1, 0.2, 0.3 and 0.4. A noNonZero of 0 indexes vec.length and throws, and so
        // does an empty vector in the other branch.
        if (noNonZero < vec.length) {
            return copyVec[vec.length - noNonZero];
        }else{
            // When every entry may stay, half the smallest magnitude is used, so all entries
            // survive but shrink. For example, 0.2 and -0.6 become 0.1 and -0.5.
            return copyVec[0] / 2;
        }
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
    public void setTargetKaiserGuttman() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void getModelInformation(ModelResults result) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
