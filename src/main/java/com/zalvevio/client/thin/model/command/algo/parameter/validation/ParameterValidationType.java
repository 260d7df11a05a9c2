/*
 * Names the four kinds that a parameter validation finding can have.
 */
package com.zalvevio.client.thin.model.command.algo.parameter.validation;

public enum ParameterValidationType {
    Missing, Inconsistency, Invalid, Warning;
}
