/*
 * Member-less type for a predetermined iterate unit definition, passed through split inputs and
 * injected info.
 */
package com.zalvevio.api.clc.base.workflow.control.iterateunit;

public interface PredeterminedIterateUnitDefinition
{

}
