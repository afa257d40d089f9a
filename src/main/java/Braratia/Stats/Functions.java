package Braratia.Stats;

import Braratia.BigMat;

/**
 * Static vector and matrix helpers used by the statistical models. A BigMat is indexed
 * (column, row): a column is a variable and a row is a sample. Methods named InPlace change
 * their first argument, the others return a new array.
 */
public class Functions
{
    /**
     * Mean of each column.
     */
    public static double[] mean(BigMat m)
    {
        double[] ret = new double[m.getWidth()];
        for (int i = 0; i < m.getWidth(); i++)
        {
            for (int j = 0; j < m.getHeight(); j++)
            {
                ret[i] += m.get(i, j);
            }
            ret[i] /= m.getHeight();
        }
        return ret;
    }

    public static double mean(double[] a)
    {
        double sum = 0.0;
        for (int i = 0; i < a.length; i++)
        {
            sum += a[i];
        }
        return sum / a.length;
    }

    /**
     * Population standard deviation of each column (dividing by the row count), as ImagePLS uses.
     */
    public static double[] std(BigMat m)
    {
        double[] mean = mean(m);
        double[] ret = new double[m.getWidth()];
        for (int i = 0; i < m.getWidth(); i++)
        {
            for (int j = 0; j < m.getHeight(); j++)
            {
                double d = m.get(i, j) - mean[i];
                ret[i] += d * d;
            }
            ret[i] = Math.sqrt(ret[i] / m.getHeight());
        }
        return ret;
    }

    /**
     * A copy of m with each column centred on mean and divided by std.
     */
    public static BigMat ZScore(BigMat m, double[] mean, double[] std)
    {
        BigMat ret = new BigMat(m.getWidth(), m.getHeight());
        for (int i = 0; i < m.getWidth(); i++)
        {
            for (int j = 0; j < m.getHeight(); j++)
            {
                ret.put(i, j, (m.get(i, j) - mean[i]) / std[i]);
            }
        }
        return ret;
    }

    public static double dotProduct(double[] a, double[] b)
    {
        double sum = 0.0;
        for (int i = 0; i < a.length; i++)
        {
            sum += a[i] * b[i];
        }
        return sum;
    }

    public static double magnitude(double[] a)
    {
        return Math.sqrt(dotProduct(a, a));
    }

    /**
     * Scales a to unit length; a zero vector is left as it is.
     */
    public static void normalizeInPlace(double[] a)
    {
        double mag = magnitude(a);
        if (mag > 0.0)
        {
            scaleInPlace(a, 1.0 / mag);
        }
    }

    public static void addInPlace(double[] a, double s)
    {
        for (int i = 0; i < a.length; i++)
        {
            a[i] += s;
        }
    }

    public static void addInPlace(double[] a, double[] b)
    {
        for (int i = 0; i < a.length; i++)
        {
            a[i] += b[i];
        }
    }

    public static double[] subtract(double[] a, double s)
    {
        double[] ret = a.clone();
        addInPlace(ret, -s);
        return ret;
    }

    public static double[] subtract(double[] a, double[] b)
    {
        double[] ret = a.clone();
        subtractInPlace(ret, b);
        return ret;
    }

    public static void subtractInPlace(double[] a, double[] b)
    {
        for (int i = 0; i < a.length; i++)
        {
            a[i] -= b[i];
        }
    }

    public static double[] multiply(double[] a, double s)
    {
        double[] ret = a.clone();
        scaleInPlace(ret, s);
        return ret;
    }

    public static double[] scale(double[] a, double s)
    {
        return multiply(a, s);
    }

    public static void multiplyInPlace(double[] a, double s)
    {
        scaleInPlace(a, s);
    }

    /**
     * Element by element.
     */
    public static void multiplyInPlace(double[] a, double[] b)
    {
        scaleInPlace(a, b);
    }

    public static void scaleInPlace(double[] a, double s)
    {
        for (int i = 0; i < a.length; i++)
        {
            a[i] *= s;
        }
    }

    /**
     * Element by element.
     */
    public static void scaleInPlace(double[] a, double[] b)
    {
        for (int i = 0; i < a.length; i++)
        {
            a[i] *= b[i];
        }
    }

    /**
     * Element by element.
     */
    public static void divideInPlace(double[] a, double[] b)
    {
        for (int i = 0; i < a.length; i++)
        {
            a[i] /= b[i];
        }
    }

    /**
     * Correlation coefficient r of y and its fitted values; callers square it for R squared.
     */
    public static double rSqr(double[] y, double[] fitted)
    {
        double[] dy = subtract(y, mean(y));
        double[] df = subtract(fitted, mean(fitted));
        return dotProduct(dy, df) / Math.sqrt(dotProduct(dy, dy) * dotProduct(df, df));
    }

    /**
     * Inverse of a square matrix by Gauss-Jordan elimination with partial pivoting.
     */
    public static BigMat invert(BigMat m)
    {
        int n = m.getWidth();
        double[][] a = new double[n][2 * n];
        for (int r = 0; r < n; r++)
        {
            for (int c = 0; c < n; c++)
            {
                a[r][c] = m.get(c, r);
            }
            a[r][n + r] = 1.0;
        }
        for (int c = 0; c < n; c++)
        {
            int pivot = c;
            for (int r = c + 1; r < n; r++)
            {
                if (Math.abs(a[r][c]) > Math.abs(a[pivot][c]))
                {
                    pivot = r;
                }
            }
            double[] temp = a[c];
            a[c] = a[pivot];
            a[pivot] = temp;
            double p = a[c][c];
            for (int k = 0; k < 2 * n; k++)
            {
                a[c][k] /= p;
            }
            for (int r = 0; r < n; r++)
            {
                if (r != c)
                {
                    double f = a[r][c];
                    for (int k = 0; k < 2 * n; k++)
                    {
                        a[r][k] -= f * a[c][k];
                    }
                }
            }
        }
        BigMat ret = new BigMat(n, n);
        for (int r = 0; r < n; r++)
        {
            for (int c = 0; c < n; c++)
            {
                ret.put(c, r, a[r][n + c]);
            }
        }
        return ret;
    }

    public static void display(double[] a, String name)
    {
        System.out.println(name + " :");
        for (int i = 0; i < a.length; i++)
        {
            System.out.print(a[i] + "\t");
        }
        System.out.println();
    }
}
