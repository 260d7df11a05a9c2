/*
 * Minimizes a NumericalFunction with a quasi-Newton method. Each iteration factors a perturbed
 * positive-definite copy of the Hessian estimate, solves for a descent step and caps its scaled
 * length. It then backtracks along the step until a sufficient-decrease test holds, takes a
 * forward-difference gradient at the new point and applies a rank-two update to the estimate. The
 * function's typical argument sizes and typical value scale every test. choleskyDecomposition
 * stores the largest diagonal increase it needed in maxAdd, which modelHessian reads after its
 * first factorization.
 */
package com.zalvevio.api.clc.math.functions;

import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.matrix.SimpleMatrix;

public class Minimizer {

	/**
	 * Limit on outer iterations; when reached, minimize returns the last accepted point.
	 */
	private final int maxIter;
	/**
	 * Written by choleskyDecomposition, which resets it to zero and raises it per pivot, and read
	 * by modelHessian right after that call.
	 */
	private double maxAdd;

	public Minimizer() {
		this(100);
	}

	public Minimizer(int maxIter) {
		this.maxIter = maxIter;
	}


    /**
     * Throws IllegalArgumentException("Divergence") on five consecutive accepted full steps at the
     * length cap. Every typX entry must be nonzero, since steps and the Hessian are divided by it.
     */
    public double[] minimize(NumericalFunction F, double[] X) {
        final int n = F.getDimension();
        double fSize = F.getTypicalEvaluation();
        double[] typX = F.getTypicalX();
        // Set constants that dictates, how 'similar' two numbers can be.
        double eps = 0.0001; // Line search parameter
        int iTermination = 0;
        int loop = 0;
        double largestIteration = 1000;
        
        // Despite the name this is the cube root of machine epsilon, about 6.06e-6; relEps is its
        // square, about 3.67e-11.
        double sqrtEps = Math.pow(MathTools.machineEpsilonDouble(), 1.0 / 3.0);
        double relEps = Math.pow(MathTools.machineEpsilonDouble(), 2.0 / 3.0);
        // Cloned so the caller's X is not changed; derivative perturbs coordinates of xP and
        // restores them.
        double[] xP = X.clone();
        double fP = F.evaluate(xP);
        double[] gP = MathTools.derivative(F, xP, fP);
        // Check the size of the gradient.
        boolean isSmall = true;
        for (int i = 0; i < n; i++) {
            // Relative gradient size; example g=1e-9, x=1, f=1 gives 1e-9, below the start
            // threshold of about 6.06e-9, so X is returned at once.
            double tmp = Math.abs(gP[i]) * Math.max(Math.abs(xP[i]), typX[i]) / Math.max(Math.abs(fP), fSize);
            if (tmp > sqrtEps * 0.001) {
                isSmall = false;
                break;
            }
        }
        if (isSmall) {
            return xP;
        }

        // scale used for the initial Hessian
        double fSizeMax = Math.max(Math.abs(fP), fSize);

        // initialize the Hessian Hest
        Matrix hEst = (new SimpleMatrix(n, n));


        // Initialize the hessian by setting large values on the diagonal
        for(int i=0;i<n;i++) {
            // Example: f0=50, typF=1, typX=2 gives a diagonal entry of 12.5.
            hEst.setEntry(i, i, fSizeMax / (typX[i] * typX[i]));
        }

        double alpha = 0;
        double lambda = 1;
        while (loop++ < maxIter) {
            // modelHessian works on hEst in place, so any diagonal shift it adds stays in the
            // estimate. choleskySolve returns -(LLᵀ)⁻¹g, the Newton step.
            Matrix pK = new SimpleMatrix(choleskySolve(modelHessian(F, hEst), gP), false); // the step
            // A copy, so dividing by typX to measure the scaled length leaves pK itself intact.
            Matrix diffpK = (Matrix)pK.clone();

            for(int i=0; i<n; i++) {
                diffpK.setEntry(i,0, diffpK.getEntry(i,0)/typX[i]);
                }

            // if || pk|| greater than the trust region bound save it in delta
            double delta = diffpK.frobeniusNorm();

            // Check to see if the step should be truncated
            if (delta > largestIteration) {
                // Example: delta=4000 scales the step by 0.25, giving scaled length 1000.
                pK.multiply(largestIteration/delta);
                delta = largestIteration;
            }

            // slope of the function along the step
            double lambdat = pK.getTranspose().product(gP).getEntry(0,0);

            // Largest relative change of a coordinate for a full step
            alpha = 0;
            // alpha is the largest relative change any coordinate makes under the full step.
            for(int i=0; i < n; i++){
                alpha = Math.max(alpha, Math.abs(pK.getEntry(i,0)) / Math.max(Math.abs(xP[i]), typX[i]));
            }
            // Smallest useful lambda; a zero step makes alphaT infinite, so a failed first test
            // returns xP.
            double alphaT = relEps / alpha;

            // lambda2 and flambda2 keep the previous trial so later backtracks can fit a cubic.
            lambda = 1;
            double lambda2 = 0;
            double flambda1 = 0;
            double flambda2 = 0;
            double[] xC;
            double fC;

            while (true) {
                // Trial point xP + lambda·pK.
                xC = pK.product(lambda).sum(xP).toArray();
                fC = F.evaluate(xC);


                // Check if ok with ACCURACY parameters
                if (fC <= fP + eps  * lambda * lambdat) {

                	// Count consecutive full steps at the trust region bound; too many means divergence
                    if ((lambda==1) && (delta > 0.99 * largestIteration)) {
                        // Counts only consecutive full steps near the cap; a shortened step or a
                        // smaller delta resets the count.
                        if (++iTermination == 5) {
                            throw new IllegalArgumentException("Divergence");
                        }
                    }
                    else {
                        iTermination = 0;
                    }
                    // step accepted
                    break;
                }

		// If Armijo becomes to small stop iterating
                else if (lambda < alphaT) {
                    // Backtracking has shrunk below alphaT, so the current point is returned as
                    // the result.
                    return xP;
                }

                else {
                    double lambdaNew;
                    if (lambda == 1) {
                        // Minimizer of the quadratic through fP, slope lambdat and fC at lambda 1.
                        // Example: fP=10, lambdat=-4, fC=9 gives 4/6≈0.667.
                        lambdaNew = -lambdat / (2 * (fC-fP-lambdat));
                    }
                    else {
                        // Cubic fit through fP, the initial slope and the last two trials; a and b
                        // are its cubic and quadratic coefficients.
                        double PY11 = (fC-fP-lambda*lambdat)/(lambda*lambda);
                        double PY12 = (flambda2-fP-lambda2*lambdat)/(lambda2*lambda2);

                        double PY21 = (-lambda2*(fC-fP-lambda*lambdat)/(lambda*lambda));
                        double PY22 = (lambda*(flambda2-fP-lambda2*lambdat)/(lambda2*lambda2));

                        double a = (PY11-PY12)/(lambda-lambda2);
                        double b = (PY21+PY22)/(lambda-lambda2);

                        double D = b*b-3*a*lambdat;

                        // Root of 3aλ²+2bλ+lambdat=0 at the cubic's minimum, falling back to the
                        // quadratic form when a is zero.
                        if(a == 0) {lambdaNew = -lambdat/(2*b);}
                        else {lambdaNew = (-b + Math.sqrt(D))/(3*a);}

                        // Later backtracks never go above half the previous lambda.
                        if( lambdaNew > (0.5 * lambda) ) {
                            lambdaNew = 0.5 * lambda;
                        }
                    }

                    lambda2 = lambda;
                    flambda2 = fC;

                    // Each backtrack also keeps at least a tenth of the previous lambda, so lambda
                    // falls by a factor between 2 and 10 after the first try.
                    if (lambdaNew < (0.1 * lambda)) {
                        lambda = 0.1 * lambda;
                    }
                    else {
                        lambda = lambdaNew;
                    }
                }

            }

            // Get the gradient
            double[] gC = MathTools.derivative(F, xC, fC);
            // Check to see if gC is small?
	    isSmall = true;
            for(int i=0;i<n; i++) {
                // Same relative gradient measure as at the start, with the looser tolerance
                // sqrtEps.
                double tmp = Math.abs(gC[i]) * Math.max(Math.abs(xC[i]), typX[i]) / Math.max(Math.abs(fC), fSize);
                if(tmp > sqrtEps) {
                    isSmall = false; break;
                }
            }
            if(isSmall) return xC;

            // Check to see if the step is small
	    isSmall = true;
            for(int i=0;i<n; i++) {
                // Relative coordinate change; stop when every one is at most relEps.
                double tst = Math.abs(xP[i]-xC[i])/Math.max(Math.abs(xC[i]), typX[i]);
                if(tst > relEps) {
                    isSmall = false; break;
                }
            }
            if(isSmall) return xC;

            //** () Compute the change of the gradient yk
            Matrix s = new SimpleMatrix(gC, false);
            s.subtract(gP);

            //** () Compute sk
            Matrix dk = new SimpleMatrix(xC,false);
            dk.subtract(xP);

            //** () Norms of sk and yk
            double nsk = dk.frobeniusNorm();
            double nk = s.frobeniusNorm();

            //** () Compute the scalar skyk
            double skdk  = dk.getTranspose().product(s).getEntry(0,0);

            // Updates only when the curvature sᵀy is positive and not negligible against the
            // norms; otherwise hEst stays as it is.
            if ((skdk > 0) && (skdk >= Math.sqrt(MathTools.machineEpsilonDouble()) * (nsk * nk))){

                // Tolerance for gradient noise, the square root of the function's precision.
                double y_zero = Math.sqrt(F.getPrecision());

                //** () Compute Hksk
                Matrix Pkdk = hEst.product(dk);


                //** () Check relation between yk - Hksk
                boolean isRandom = true;
                // If every component of y - H·s is within noise of the gradients, the update is
                // skipped.
                for (int i = 0; i<n; i++) {
                    double a = Math.abs(s.getEntry(i,0) - Pkdk.getEntry(i,0));
                    double b = y_zero * Math.max(Math.abs(gP[i]),Math.abs(gC[i]));

                    if(a >= b) {
                        isRandom = false;
                        break;
                    }
                }

                if (!isRandom) {
                    double ykHkn = dk.getTranspose().product(Pkdk).getEntry(0,0);
                    //** Update of H
                    hEst.subtract(Pkdk.product(Pkdk.getTranspose()).coefficient(ykHkn));
                    // Rank-two update: removes the outer product of H·s weighted by sᵀHs and adds
                    // that of y weighted by sᵀy.
                    hEst.add(s.product(s.getTranspose()).coefficient(skdk));
                }

            }
            // ** set new values for end of iteration
            gP = gC;
            // The accepted point becomes the base of the next iteration.
            xP = xC;
            fP = fC;
        }
        return xP;
    }


	/**
	 * Forward substitution for L·x = b; every diagonal entry of L must be nonzero.
	 */
	private double[] lowerTriangularSolve(Matrix choleskyL, double[] b) {
		double[] x = new double[b.length];
		for (int i = 0; i < b.length; i++) {
			x[i] = b[i];
			for (int j = 0; j < i; j++)
				x[i] -= choleskyL.getEntry(i, j) * x[j];
			x[i] /= choleskyL.getEntry(i, i);
		}
		return x;
	}
	
	/**
	 * Back substitution for Lᵀ·x = b, reading column i of L as row i of Lᵀ.
	 */
	private double[] lowerTriangularTransposeSolve(Matrix choleskyL, double[] b) {
		double[] x = new double[b.length];
		for (int i = b.length-1; i >= 0; i--) {
			x[i] = b[i];
			for (int j = i+1; j < b.length; j++)
				x[i] -= choleskyL.getEntry(j, i) * x[j];
			x[i] /= choleskyL.getEntry(i, i);
		}
		return x;
	}

	/**
	 * Solves L·Lᵀ·x = b and negates the result.
	 */
	private double[] choleskySolve(Matrix choleskyL, double[] b) {
		double[] L_T_b = lowerTriangularSolve(choleskyL, b);
		double[] sDx = lowerTriangularTransposeSolve(choleskyL, L_T_b);
		for (int i = 0; i < sDx.length; i++)
			sDx[i] = -sDx[i];
		return sDx;
	}
	
	
	// Perturbs the scaled Hessian so that it is safely positive definite and
	// returns its Cholesky factor, rescaled back to the original variables.
	private Matrix modelHessian(NumericalFunction F, Matrix matrix) {

		// Scale the Hessian by the typical argument sizes
		final int n = matrix.numRows();
		// Entries become H_ij·typX_i·typX_j, the Hessian in variables x/typX; the matrix passed in
		// is changed in place.
		double[] typX = F.getTypicalX();
		for(int i=0;i<n;i++)
			for(int j = 0; j < n; j++)
				matrix.setEntry(i,j, matrix.getEntry(i,j) * typX[i] * typX[j]);
		/////////////////////////////////////////
		// Smallest and largest diagonal entry //
		/////////////////////////////////////////

		double emach = Math.sqrt(MathTools.machineEpsilonDouble());
		// sI and sS are the smallest and largest diagonal entries.
		double sI = matrix.getEntry(0,0);
		double sS = matrix.getEntry(0,0);
		for(int i=1; i<n; i++) {
			sI = Math.min(sI,matrix.getEntry(i,i));
			sS = Math.max(sS,matrix.getEntry(i,i));
		}
		double maxPosDiag = Math.max(sS, 0);

		////////////////////////////////////////
		// Shift if the diagonal is too small //
		////////////////////////////////////////

		double skald = 0;

		// Shift when the smallest diagonal entry is too small. Example: diagonal {4,-1} gives
		// skald≈1.0000001 and sS≈5.0000001.
		if(sI <= emach * maxPosDiag) {
			skald = 2*(maxPosDiag-sI) *emach - sI;
			sS = sS + skald;
		}


		///////////////////////////////////
		// SELECT Max{|Hij|}  (i < j)    //
		///////////////////////////////////

		double maxIR = 0;
		// Largest off-diagonal magnitude, taken from the upper triangle.
		for(int i=0; i<n;i++)
			for(int j=i+1;j<n;j++)
				maxIR = Math.max(maxIR,Math.abs(matrix.getEntry(i,j)));

		///////////////////////////////////////////////
		/// Diagonal large against off-diagonal?    ///
		///////////////////////////////////////////////

		if((maxIR * (1 + 2 * emach)) > sS)  {
			// Raises the shift so the diagonal is not smaller than the largest off-diagonal entry.
			skald += maxIR - sS + 2 * emach * maxIR;
			sS = maxIR * (1 + 2 * emach);
		}

		/////////////////////////////////
		/// Special for zero matrix   ///
		/////////////////////////////////

		if(sS == 0) {
			// An all-zero matrix gets a unit shift, making it the identity.
			sS = 1;
			skald = 1;
		}

		//////////////////////////////
		/// Modify the Hii Entries ///
		//////////////////////////////

		if(skald > 0.0) {
			for(int i=0; i<n;i++)
				matrix.setEntry(i,i, matrix.getEntry(i,i) + skald);
		}

		//////////////////////////////////////////////
		/// Bound for the factor's off-diagonal    ///
		//////////////////////////////////////////////

		double bETA = Math.sqrt(Math.max(sS, maxIR / n ));

		/////////////////////////////////////////////
		/// Shift the diagonal if maxAdd > 0      ///
		/////////////////////////////////////////////

		Matrix B = choleskyDecomposition(matrix, bETA);


		// maxAdd comes from the factorization just above, which serves only to set it. Gershgorin
		// bounds give a shift of max((upper-lower)·emach - lower, 0), capped at maxAdd.
		if (maxAdd > 0) {
			skald = matrix.getEntry(0,0);
			double mAdd = matrix.getEntry(0,0);
			for(int i=0; i<n; i++) {
				double sum = 0;
				for(int j=0; j<n; j++)
					if(j != i) sum += Math.abs(matrix.getEntry(i,j));
				skald = Math.max(skald, matrix.getEntry(i,i)+sum);
				mAdd  = Math.min(mAdd,  matrix.getEntry(i,i)-sum);
			}
			skald = Math.max( (skald-mAdd) * emach - mAdd,0.0);
			skald = Math.min(maxAdd,skald);

			for(int i=0;i<n;i++)
				matrix.setEntry(i,i, matrix.getEntry(i,i)+skald);

		}
		// Final factor; a bound of 0 makes choleskyDecomposition derive it from the diagonal.
		B = choleskyDecomposition(matrix, 0.0);
		
		////////////////////////////////////
		// Undo the scaling of both       //
		////////////////////////////////////

		for(int i=0;i<n;i++)
			for(int j=0;j<n;j++)
				matrix.setEntry(i,j, matrix.getEntry(i,j)/typX[i]/typX[j]);

		// With the scaled matrix D·H·D = L·Lᵀ, H = (D⁻¹L)(D⁻¹L)ᵀ, so row i of L is divided by
		// typX_i.
		for(int i=0;i<n;i++)
			for(int j=0;j<=i;j++)
				B.setEntry(i,j, B.getEntry(i,j)/typX[i]);

		return B;
	}
	
	/**
	 * Modified Cholesky: returns lower-triangular G. Each pivot is raised to at least theta², and
	 * the largest rise is recorded in maxAdd. Off-diagonal entries come from R's upper triangle.
	 */
	public Matrix choleskyDecomposition(Matrix R, double bETA) {
		final int n = R.numRows();
		// eta is epsilon to the 1/4, about 1.22e-4. y_zero is set before bETA is defaulted, so
		// with bETA 0 it is zero.
		double eta = Math.pow(MathTools.machineEpsilonDouble(), 0.25);
		double y_zero = eta * bETA;
		if(bETA == 0.0) {
			// Default bound: square root of the largest absolute diagonal entry.
			for(int i=0; i<n; i++) bETA = Math.max(bETA,Math.abs(R.getEntry(i,i)));
			bETA = Math.sqrt(bETA);
		}
		// Smallest pivot allowed when the diagonal must be raised.
		double a_zero = Math.sqrt(MathTools.machineEpsilonDouble()) * bETA;
  
    		maxAdd = 0.0;
    		Matrix G = new SimpleMatrix(n, n);
    		
    		// Start the decomposition of R
    		for(int k=0; k<n; k++) {
      			double mC = 0.0;
      			// 3)
      			for(int i=0; i<k; i++) mC += G.getEntry(k,i)*G.getEntry(k,i);
      			// R_kk minus the squared entries of row k already computed.
      			G.setEntry(k,k, R.getEntry(k,k) - mC);
      			// 4)
      			double theta = 0;
      			for(int i=k+1; i<n; i++) {
			  	mC = 0.0;
        			for(int j=0;j<k;j++) mC += G.getEntry(i,j) * G.getEntry(k,j);
        			// Column entries before division by the pivot; theta tracks their largest
        			// magnitude.
        			G.setEntry(i,k, R.getEntry(k,i) - mC);
        			theta = Math.max(Math.abs(G.getEntry(i,k)),theta);
      			}
      			theta /= bETA;
      			// theta/bETA is floored at y_zero so the pivot threshold stays positive when bETA
      			// is nonzero.
      			theta = Math.max(theta,y_zero);
      			// The pivot is kept if it exceeds theta². Otherwise it becomes theta, at least
      			// a_zero, and the increase is recorded.
      			if (G.getEntry(k,k) > theta * theta) {
				// 5) THEN	
				G.setEntry(k,k, Math.sqrt(G.getEntry(k,k)));
      			} else {
				// 6) ELSE
				if(theta < a_zero) theta = a_zero;
				maxAdd = Math.max(maxAdd, theta*theta - G.getEntry(k,k));
				G.setEntry(k,k, theta);
      			}
			// Dividing by the pivot completes column k of the factor.
			for(int i=k+1; i<n;i++)
        			G.setEntry(i,k, G.getEntry(i,k) / G.getEntry(k,k));
			}
    		return G;
	}
}
