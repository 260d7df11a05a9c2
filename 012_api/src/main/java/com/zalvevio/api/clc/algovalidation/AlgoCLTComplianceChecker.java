package com.zalvevio.api.clc.algovalidation;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.HideAlgoFromCommandLineTools;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;

import java.util.ArrayList;
import java.util.List;

/**
 * This class has various methods for checking that Algos are acceptable when being run with the
 * standalone Command Line Tools.
 */
public class AlgoCLTComplianceChecker {

	/**
	 * Throw an AssertionError if the Algo is not acceptable when being run by the CLT Executor
	 *
	 * If the Algo has the annotation @NoAlgoValidation, then no checks are done.
	 * If the package paneldevelopmenttools is included in the classname, then no checks are done
	 *
	 * @param algo
	 * @throws AssertionError
	 */
	public static void checkAlgo(Algo algo) throws AssertionError {
		// The final check is an assert, so it fails only with assertions enabled (-ea). The errors
		// are still collected when they are off.
		try
		{
			// Plain substring tests on the fully qualified class name; matching classes are exempt
			// from all checks.
			if( algo.getClass().getName().contains("debugactions"))
				return;
			if( algo.getClass().getName().contains("genomics.actions.developer"))
				return;
			if( algo.getClass().getName().contains("paneldevelopmenttools") )
				return;
			// Annotations are checked on this class only, since NoAlgoValidation is not
			// @Inherited; subclasses must repeat it.
			if( algo.getClass().isAnnotationPresent(NoAlgoValidation.class)) 
				return;		

			List<String> errors = getAlgoParameterErrors(algo);
			//Algos implementing HideAlgoFromCommandLineTools skip the naming checks.

			errors.addAll(getAlgoNamingErrors(algo));

			// The message is the header followed by one error per line.
			assert( errors.isEmpty() ):  makeAssertionFailText(algo) + "\n" + String.join("\n", errors);
		} 
		catch(AssertionError e)
		{
			throw e; //Put breakpoint here in order to pinpoint which check failed 
		}

	}

	private static String makeAssertionFailText(Algo algo) {
		return	algo.getClassKey() + ": You have created/changed the Algo or the Algo's parameters in a way "
				+ "that is not compatible with the Command Line Tools\n"
				+ "If you are not able to fix this, e.g. for backwards compatibility reasons, you may use the annotation @NoAlgoValidation\n"
				+ "Detailed list of compatibility issues found:";
	}

	/**
	 * Collects the interpreter class keys and one line listing options whose group is NULL.
	 * Nothing here fails the check.
	 */
	public static List<String> getAlgoParameterWarnings(Algo algo) {
		List<String> warnings = new ArrayList<>();

		//Make a list of interpreters
		for( AlgoParametersInterpreter interpreter : algo.getInterpreters(new AlgoParameters())) {
			warnings.add("Interpreter: " + interpreter.getClassKey());
		}

		//Check that all parameters are in either "not shown" or in a group
		StringBuffer errors = new StringBuffer();
		for(AlgoParametersInterpreter apInterpreter : algo.getInterpreters(new AlgoParameters())) { 
			for(Key key : apInterpreter.getKeyObjects()) {
				if(key.getGroup() == ParameterGroup.NULL) {
					if(errors.length() > 0)
						errors.append(", ");
					errors.append(key.getOption());
				}
			}
		}
		if(errors.length() > 0) {
			warnings.add("Warning: Found parameter(s) that are not in a group: " + errors + "");
		}				
		return warnings;
	}

	public static List<String> getAlgoParameterErrors(Algo algo) {
		List<String> errors = new ArrayList<>();

		//Check argument names and descriptions
		String[] avoids = {"&nbsp;", "&lt;", "&gt;", "&amp;", "&bull;"};


		//For each of the interpreters
		for( AlgoParametersInterpreter interpreter : algo.getInterpreters(new AlgoParameters())) {

			//Skip interpreters that have the by-pass annotation
			NoAlgoValidation a = interpreter.getClass().getAnnotation(NoAlgoValidation.class);
			// Also looked up on the interpreter class only.
			if(a != null)
				continue;

			//For each key
			for(Key key : interpreter.getKeyObjects()) {
				// CHECK: No newline chars are allowed in the description
				if(key.getShortDescription().contains("\n") || key.getLongDescription().contains("\n")) 
					errors.add("Option '" + key.getOption() + "' has description that contains newline character. This is not supported by CLT");


				for(String avoid : avoids) {
					// &lt; Must have the ; as well
					if(
							key.getShortDescription().contains(avoid.replace(";", "")) && !key.getShortDescription().contains(avoid) ||
							key.getLongDescription().contains(avoid.replace(";", "")) && !key.getLongDescription().contains(avoid))
						errors.add("Option '" + key.getOption() + "' has description that contains " + avoid + " but without the terminating semicolon. This is not supported by CLT");

				}

				// CHECK: No uppercase
				// CHECK: No spaces or underscore
				// CHECK: No dots		
				if( ! isCLTCompatibleParms( key )) {

						isCLTCompatibleParms(key);
						errors.add("Option '" + key.getOption() + "' is not CLT compatible (uppercase characters, underscores, dots and spaces are not allowed)");						
				}
			}

		}

		return errors;
	}

	/**
	 * Exempt algos get an empty list. Other class keys must be lowercase without dots,
	 * parentheses, spaces or dashes.
	 */
	public static List<String> getAlgoNamingErrors(Algo algo) {
		List<String> errors = new ArrayList<>();
		String classKey = algo.getClassKey();

		//Skip algos implementing HideAlgoFromCommandLineTools and some known class keys
		if( algo instanceof HideAlgoFromCommandLineTools
				|| classKey.equals("quality-based_variant_detection")
				|| "annotate_variants_with_molecular_index_info".equals(classKey)
				|| "com.zalvevio.plugins.ffpe.CreateSubExperimentNameFilterAlgo".equals(classKey)
				|| "export_algo_com.zalvevio.plugins.transcriptassembly.export.GtfExporter".equals(classKey)
				|| "com.zalvevio.plugins.transcriptassembly.export.GtfExporter".equals(classKey)
				|| "BatchRenameAlgo".equals(classKey)

				) {
			return errors;
		}

		// Applies unless the key starts with "export_algo_". A 36-character key passes; 37 is
		// reported.
		int classKeyMaxLength = 36; //We want to remain below this
		int classKeyLen = classKey.length();

		/////////////
		//CLASSKEY CHECKS
		//CHECK: classKey has uppercase
		boolean uppercase = false;
		// Unicode-aware, so non-ASCII capitals count too.
		for( char c : classKey.toCharArray()) {
			if(Character.isUpperCase(c))
				uppercase = true;
		}
		
		//CHECK: classKey has dash
		boolean dash = false;
		if(classKey.contains("-")) {
			dash = true;
		}
		
		//CHECK: classKey has space
		boolean space = false;
		if(classKey.contains(" ")) {
			space = true;
		}
		

		// CHECK: Name contains newline
		if(algo.getName().contains("\n"))
			errors.add("Algo getName() contains newline. This is not CLT compatible");
		
		// CHECK: CLASSKEY CONCLUSION
		if( uppercase || dash || space || classKey.contains(".") || classKey.contains("(") || classKey.contains(")")) {
				errors.add("Found non-CLT compatible classkey: '" + classKey + "'");
				errors.add("Classkey should not contain: uppercase characters, dots, parantheses, spaces, dashes");
		} 

		// CHECK: too long classkey
		if(!classKey.startsWith("export_algo_") && classKeyLen > classKeyMaxLength) {
			errors.add("Found too long classkey (max " + classKeyMaxLength + " chars): '" + classKey + "'");
		}

		return errors;
	}	

	/**
	 * Option rules differ from class keys: dashes are allowed, and underscores are rejected.
	 */
	private static boolean isCLTCompatibleParms(Key<?> key) { 
	   	String s = key.getOption();

    	// CHECK: Uppercase
    	boolean uppercase = false;
    	for( char c : s.toCharArray()) {
    		if(Character.isUpperCase(c))
    			uppercase = true;
    	}
		
		//CHECK: contains space, underscore or dot; options starting with "ext-app" are accepted
		if(uppercase || s.contains("_") || s.contains(".") || s.contains(" ")) {
			return s.startsWith("ext-app");
		}

		return true;
	}
}
