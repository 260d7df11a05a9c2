package com.zalvevio.api.clc.math.numeric;

import com.zalvevio.api.clc.math.functions.NumericalFunction;
import com.zalvevio.api.clc.math.functions.ZeroFinder;

/** Gamma functions and gamma distribution functions
 *
 */
public class Gamma
{
    /**
     * Constant term of the Lanczos form, computed once.
     */
    private final static double LOG_GAMMA_CONSTANT = 
        Math.log(2) + 0.5*(1 - Math.log(Math.PI));

    /** The log of the gamma function, Lanczos algorithm with
     *  Lanczos(g=10.900511, N=11)
     *
     * @param d A value greater than zero
     * 
     * @return The log of the gamma function evaluated at d
     * 
     */
    public static double logGamma(double d)
    {
        // Lanczos approximation
        double[] p = {  2.48574089138753565546e-5,
                        1.05142378581721974210,
                        -3.45687097222016235469,
                        4.51227709466894823700,
                       -2.98285225323576655721,
                        1.05639711577126713077,
                       -1.95428773191645869583e-1,
                        1.70970543404441224307e-2,
                       -5.71926117404305781283e-4,
                        4.63399473359905636708e-6,
                       -2.71994908488607703910e-9};

        final double g = 10.900511;

        // The sum uses y+i = d-1+i, so the first term divides by d. This is why d must be
        // positive.
        double y = d-1.0;
        double sumPolynomials = 0.0;
        for(int i=1; i<p.length; ++i)
            sumPolynomials += p[i]/(y+i);
        double base = y+g+0.5;

        double logPolynomials = 
            Math.log(sumPolynomials+p[0]);

        return LOG_GAMMA_CONSTANT + 
            (Math.log(base)-1.0)*(y+0.5) +
            logPolynomials;
    }

    public static double gamma(double d)
    {
        // Math.exp overflows to infinity once logGamma exceeds about 709, that is for d above
        // about 171.
        return(Math.exp(logGamma(d)));
    }

    /** For a gamma distribution, divide the cumulative probability in
        numClasses equal sized classes and calculate the mean and
        probability of each rate category
     */
    public static RateWeights getGammaRateWeights(double alpha, 
        int numClasses)
    {
        double[] means = null;
        double[] probs = null;

        // Limit of very small alpha. Every class has probability 1/numClasses, and all rate goes
        // to the last class, so the mean rate stays 1. With 4 classes the means are {0,0,0,4}.
        if(alpha < 0.05)
        {
            means = new double[numClasses];
            probs = new double[numClasses];
            for(int i = 0; i<numClasses; ++i)
            {
                probs[i] = 1.0/(numClasses);
                means[i] = (double)0.0;
            }
            // All changes happen in the last class
            means[means.length-1] = (double)numClasses;
            return(new RateWeights(means, probs));
        }
        else if(alpha > 100.0)
        {
            // Nearly constant rates for large alpha
            means = new double[numClasses];
            probs = new double[numClasses];
            for(int i = 0; i<numClasses; ++i)
            {
                probs[i] = 1.0/(numClasses);
                means[i] = (double)1.0;
            }
            return(new RateWeights(means, probs));
        }
        
        double[] zarray = new double[1];
        double[] startArray = new double[]{1.0};

        // Each entry holds exp of the root, which is the boundary itself, because the search runs
        // over log x. Entry 0 is the lower bound 0.
        double[] logBoundaries = new double[numClasses];
        logBoundaries[0] = 0.0;
        for(int i = 1; i<numClasses; ++i)
        {
            // Boundary i is where the CDF equals i/numClasses. The search starts at log x = 1, and
            // alpha below 1 allows a larger max step.
            GammaIntegralFunction gif = 
                new GammaIntegralFunction(alpha, i/(double)(numClasses));
            zarray = null;
            if(alpha < 1.0)
                zarray = ZeroFinder.findZero(gif, startArray, 10.0);
            else
                zarray = ZeroFinder.findZero(gif, startArray, 1.0);

            // ZeroFinder can also throw on its own if step halving fails.
            if(zarray == null)
                throw new IllegalArgumentException("Zero not found");
            logBoundaries[i] = Math.exp(zarray[0]);
        }
  
        double lastTo = 0.0;
        double lastAvg = 0.0;
        double[] avg = new double[numClasses];
        double[] prob = new double[numClasses];
        // Class probability is the CDF difference between boundaries. The class mean is the
        // difference of the x-weighted integrals divided by that probability. With numClasses = 1
        // the loop is skipped.
        for(int i = 1; i<numClasses; ++i)
        {
            double current = 
                gammaDistributionIntegrateTo(alpha, logBoundaries[i-1]);

            double newTo = 
                gammaDistributionIntegrateTo(alpha, logBoundaries[i]);

            double currentAvg = 
                gammaDistributionAverageIntegrateTo(alpha, 
                    logBoundaries[i-1]);

            double newToAvg = 
                gammaDistributionAverageIntegrateTo(alpha, 
                    logBoundaries[i]);

            prob[i-1] = newTo-current;
            avg[i-1] = (newToAvg-currentAvg)/prob[i-1];
            lastTo = newTo;   
            lastAvg = newToAvg;
        }
        // The last class takes the remainder. Both the total probability and the total x-weighted
        // integral equal 1, because this gamma has mean 1.
        prob[numClasses-1] = 1.0-lastTo;
        avg[numClasses-1] = (1.0-lastAvg)/prob[numClasses-1];
        return(new RateWeights(avg, prob));
    }
     
    /** Integral of the gamma distribution from 0 to to
     *
     * @param alpha the alpha parameter
     * 
     * @param to Integrate up to this number
     * 
     * @return The integral from 0 to to
     * 
     * @pre alpha>0
     *
     * @pre to>0
     *
     */    
    public static double gammaDistributionIntegrateTo(
        double alpha, double to)
    {
        return integrateTo(alpha, to, new GammaDistributionIntegrator());
    }

    /** Average rate from 0 to to
     *
     * @param alpha the alpha parameter
     * 
     * @param to Integrate up to this number
     * 
     * 
     * @return The integral from 0 to to
     * 
     * @pre alpha>0
     *
     * @pre to>0
     *
     */    
    public static double gammaDistributionAverageIntegrateTo(
        double alpha, double to)
    {
        return integrateTo(alpha, to, new GammaDistributionAverageIntegrator());
    }

    private static double integrateTo(double alpha, double to, GammaIntegrator gi)
    {
        // Panel half-width shrinks as 1/alpha. [0, to] is covered by panels of width 2*delta, each
        // expanded about its midpoint x+delta.
        double delta = 0.03259844427549587/alpha;
        int terms = 5;
        double integral = 0.0;
        double x;
    
        x=0.0;
        while(x<to-2*delta)
        {
            // A panel adds the series antiderivative at its right end minus its left end, both
            // expanded about the same midpoint.
            integral = integral + gi.integral(alpha, terms, x+2*delta, x+delta)-
                gi.integral(alpha, terms, x, x+delta);
            x += 2*delta;
        }
        // The last partial panel runs from x to `to`. Its expansion point x+delta may lie past
        // `to`.
        integral = integral + gi.integral(alpha, terms, to, x+delta)-
                gi.integral(alpha, terms, x, x+delta);

        // Normalizing factor alpha^alpha/Gamma(alpha), formed in log space so large alpha does not
        // overflow.
        integral *= Math.exp(alpha*Math.log(alpha)-logGamma(alpha));
        return(integral);
    }
 
    private static interface GammaIntegrator
    {
        public double integral(double alpha, int terms, double x, double x0);
    }
    /**
     * Series antiderivative of t^(alpha-1)·e^(-alpha t): exp is Taylor-expanded about x0 for k =
     * 0..terms, and (t-x0)^k is expanded binomially. ck runs through (-1)^m·C(k,m).
     */
    private static class GammaDistributionIntegrator implements GammaIntegrator
    {                                
        @Override
        public double integral(double alpha, int terms, double x, double x0)
        {
            double integral = 0.0;
            // The antiderivative is 0 at 0 for alpha > 0. Returning early also avoids log(0) and
            // the division by x below.
            if(x==0.0)
                return(integral);
            double fk = 1;
            double xk = 1;
            double pk;
            for(int k=0;k<=terms;++k)
            {
                pk = 0.0;
                double x0k = xk;
                double ck = 1.0;
                for(int m =0; m<=k; ++m, x0k *= x0/x, 
                    ck *= -(double)(k-m)/(m+1))
                    pk += ck*x0k/(alpha+k-m);
                integral += fk*pk;
                fk *= -alpha/(k+1);
                xk *= x;
            }
            integral *= Math.exp(alpha*(Math.log(x)-x0));
            return(integral);
        }
    }
    /**
     * Same series for t^alpha·e^(-alpha t), the integrand of the mean. Hence the +1 in the
     * exponents.
     */
    private static class GammaDistributionAverageIntegrator implements GammaIntegrator
    {
        @Override
        public double integral(double alpha, int terms, double x, double x0)
        {
            double integral = 0.0;
            if(x==0.0)
                return(integral);
            double fk = 1;
            double xk = 1;
            double pk;
            for(int k=0;k<=terms;++k)
            {
                pk = 0.0;
                double x0k = xk;
                double ck = 1.0;
                for(int m =0; m<=k; ++m, x0k *= x0/x, 
                    ck *= -(double)(k-m)/(m+1))
                    pk += ck*x0k/(alpha+k-m+1);
                integral += fk*pk;
                fk *= -alpha/(k+1);
                xk *= x;
            }
            integral *= Math.exp((alpha+1)*Math.log(x)-alpha*x0);
            return(integral);
        }
    }

    /*
      Function for numerical search for zero when determining the
      gamma class boundaries
    */
    private static class GammaIntegralFunction extends NumericalFunction
    {
        private double alpha; 

        private double offset;
    
        /*
          @param alpha the alpha parameter
          @param offset zero is found when the integration of
          the gamma distribution gives this value
        */
        public GammaIntegralFunction(double alpha, double offset)
        {
            super(1);
            // ZeroFinder takes the square root, so the tolerance on |CDF - offset| is 1e-5
            // relative to the typical evaluation.
            precision = 1.0E-10;
            this.alpha = alpha;
            this.offset = offset;
        }
        
        // Implementation of the abstract evaluate function
        @Override
        public double evaluate(double[] x)
        {
            // Searching over log x keeps every trial boundary positive.
            return(Gamma.gammaDistributionIntegrateTo(alpha, Math.exp(x[0]))-
                offset);
        }
    }
}
