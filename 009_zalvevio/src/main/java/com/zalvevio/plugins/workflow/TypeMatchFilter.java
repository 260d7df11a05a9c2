/*
 * Filter that accepts a type matcher when the matcher's actual type is assignable from the stored
 * actual type and, while AbstractClcWorkflowElement.instanceCount is zero, its expected type is
 * also assignable from the stored expected type.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.util.Filter;

final class TypeMatchFilter implements Filter<TypeMatchers.TypeMatcher<?, ?>> {
	final Class actualType;
	final Class expectedType;
	TypeMatchFilter(Class actualType, Class expectedType) {
		this.actualType = actualType;
		this.expectedType = expectedType;
	}
	@Override
	public boolean doesInclude(TypeMatchers.TypeMatcher<?, ?> arg0) {
		int count = AbstractClcWorkflowElement.instanceCount;
		boolean returnValue = arg0.getActualType().isAssignableFrom(this.actualType);
		if(count==0){
			if (!returnValue) {
				return false;
			}
			returnValue = arg0.getExpectedType().isAssignableFrom(this.expectedType);
		}
		if(count!=0){
			return returnValue;
		}
		if (returnValue) {
			return true;
		}
		return false;
	}
}
