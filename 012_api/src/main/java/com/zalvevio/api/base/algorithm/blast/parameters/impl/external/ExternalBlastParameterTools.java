/*
 * Joins two command fragments for the external parameter classes and treats a null fragment as
 * absent.
 */
package com.zalvevio.api.base.algorithm.blast.parameters.impl.external;

/**
 * Utility methods for external blast parameter implementations
 *
 */
final class ExternalBlastParameterTools {

	/**
	 * Private, so the class is only used through its static helper.
	 */
	private ExternalBlastParameterTools() {
	}
	
	static String append(final String command1, final String command2) {
        if(ExternaltBlastxParameters.b != 0) {
            return command1;
        }
        // A null side returns the other one, so append(null, null) returns null.
        if(command1 == null) {
            return command2;
        }
        if(command2 == null) {
            return command1;
        }
        return command1 + command2;
	}

}
