/*
 * Solves f(x) = 0 for a function of one variable using a damped secant iteration. The first slope
 * comes from MathTools.derivative and later slopes from the last two points. Each step is clamped
 * to maxStep typical-x units, then halved until |f| falls. The short overloads fill in 100
 * iterations and a maxStep of 1000. It returns the converged point, or null after five clamped
 * steps in a row or when iterations run out, and it throws if halving fails.
 */
package com.zalvevio.api.clc.math.functions;

public class ZeroFinder
{
    /**
       Find a zero of a one dimensional function
    
       @param f A function of one variable
       @param start The value and dimension of the starting point
       @return The zero, or null if no zero was found.
       @pre f.getDimension()==1
    */
    public static double[] findZero(NumericalFunction f, double[] start)  
    { 
        return findZero(f, start, 100); 
    }
 
    public static double[] findZero(NumericalFunction f, double[] start, int maxIterations)
    { 
        return findZero(f, start, 1000.0, maxIterations); 
    }

    public static double[] findZero(NumericalFunction f, double[] start, double maxStep) 
    {
        return findZero(f, start, maxStep, 100);
    }

    public static double[] findZero(NumericalFunction f, double[] start, 
        double maxStep, int maxIterations)
    {
        if(f.getDimension()!=1)
            throw new IllegalArgumentException(
                "zero finding only valid for one dimensional functions");
        double typicalF = f.getTypicalEvaluation();
        double[] typicalX = f.getTypicalX();

        double xEps = MathTools.machineEpsilonDouble();
        xEps = Math.sqrt(xEps);
        double fPrec = Math.sqrt(f.getPrecision());

        int ns = 0;           // number of steps with max step size
        // Cloned so the caller's start array is not changed; the returned point is this copy.
        double[] x = (double[])start.clone();
        // NaN makes the relative-step test false on the first pass, so only the |f| test can stop
        // the search there.
        double xLast = Double.NaN;
        double fLast = Double.NaN;
        double fx = f.evaluate(x);

        double[] newX = new double[1];
        for(int i=0; i<maxIterations; i++)
        {
            // Tests for convergence
            if(Math.abs(fx)/typicalF<=fPrec ||
               Math.abs(x[0]-xLast)/Math.max(typicalX[0], Math.abs(x[0]))<xEps)
                return x;

            double newton = 0.0;
            double q = 0.0;
            double derivative;
            if(i==0) 
                derivative = MathTools.derivative(f, 0, x, fx);
            else
                derivative = (fLast-fx)/(xLast-x[0]);

            newton = -fx/derivative;

            // Example: with maxStep 1000 and typical x 1, a step of -5000 becomes -1000 and counts
            // toward ns.
            if(Math.abs(newton)/typicalX[0]>maxStep)
            {
                ++ns;
                newton = (newton<0.0 ? -1.0 : 1.0) * maxStep*typicalX[0];
            }
            else
                ns = 0;

            if(ns==5) return null;

            int m = 0;
            newX[0] = x[0]+newton;
            double fNew = f.evaluate(newX);
            while(Math.abs(fNew)>=Math.abs(fx))
            {
                newton /= 2.0;
                newX[0] = x[0]+newton;
                fNew = f.evaluate(newX);
                // A halved step was not clamped, so the run of clamped steps starts over.
                ns=0;
                ++m;
                if(m==50)
                    throw new IllegalArgumentException("The search did not converge");
            }
            xLast = x[0];
            fLast = fx;
            x[0] = newX[0];
            fx = fNew;
        }
        return null;
    }
}
