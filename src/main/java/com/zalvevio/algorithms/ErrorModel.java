package com.zalvevio.algorithms;

/**
 * A model with one free parameter whose fit is scored: a higher score is a better fit.
 */
public interface ErrorModel {

	/**
	 * @return the current value of the parameter
	 */
	double getParameter();

	/**
	 * Sets the parameter that the score is computed for.
	 */
	void setParameter(double parameter);

	/**
	 * @return the score of the model with the current parameter
	 */
	double getScore();
}
