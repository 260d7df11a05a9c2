package com.zalvevio.algorithms;

import com.zalvevio.api.clc.math.functions.Minimizer;
import com.zalvevio.api.clc.math.functions.NumericalFunction;

public class SquareRootMinimizer extends NumericalFunction {

	private ErrorModel model;
	
    public SquareRootMinimizer(ErrorModel model) {
        super(1);
        this.model = model;
    }
	
	@Override
	public double evaluate(double[] args) {
		double[] tempPoint = new double[args.length];
		
		// Square the variable, since the search works on its root
		tempPoint[0] = args[0] * args[0];
		model.setParameter(tempPoint[0]);
		
		// Return negative result, since we are looking for minimum
		return -model.getScore();
	}
	
	public double findMinimum() {
		Minimizer minimizer = new Minimizer();
		double[] minimizedPoint = minimizer.minimize(this, new double[]{Math.sqrt(model.getParameter())});
		
		return minimizedPoint[0] * minimizedPoint[0];
	}
}
