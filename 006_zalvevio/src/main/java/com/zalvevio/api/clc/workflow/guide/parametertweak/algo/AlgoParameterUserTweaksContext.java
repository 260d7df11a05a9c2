/*
 * Supplies the application context that tweak implementations need during key validation.
 */
package com.zalvevio.api.clc.workflow.guide.parametertweak.algo;

import com.zalvevio.api.base.session.ApplicationContext;

public interface AlgoParameterUserTweaksContext {

	ApplicationContext getApplicationContext();
	
}
