/*
 * Holds first and second derivative values (fx, fy, fxx, fyy, fxy) and tests two such records for
 * closeness: match succeeds only when each of the five squared differences is below 1.0.
 */
package Braratia.mdl;

class EdgeData
{
    double	fx, fy;
    double	fxx, fyy, fxy;
    
    public EdgeData(double fx, double fy, double fxx, double fyy, double fxy)
    {
        this.fx	= fx;
        this.fy	= fy;
        this.fxx = fxx;
        this.fxy = fxy;
        this.fyy = fyy;
    }
    
    /**
     * Example: fx 2.0 against 2.9 gives 0.81 and passes, but 2.0 against 3.0 gives exactly 1.0 and
     * fails, because every comparison is strict.
     */
    public boolean match(EdgeData e)
    {   double thresh = 1.0;
        
        double e1 = (fx-e.fx)*(fx-e.fx);
        double error	= e1;
        double e2 = (fy-e.fy)*(fy-e.fy);
        error		+=	e2;
        
        double e3		= (fxx-e.fxx)*(fxx-e.fxx);
        error		+=	e3;
        double e4		= (fyy-e.fyy)*(fyy-e.fyy);
        error		+= e4;
        double e5		= (fxy-e.fxy)*(fxy-e.fxy);
        error		+=  e5;
        
        if( e1 < thresh && e2 < thresh && e3 < thresh && e4 < thresh && e5 < thresh)
            return true;
        else
            return false;
    }
}
