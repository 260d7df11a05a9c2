/*
 * Static helpers for running algorithm work, iterating inputs, rendering ranges and command lines,
 * and turning parameter validations into messages. The executors either run a Callable on the
 * calling thread or pass it to Edt.executeAndWait, and both wrap any exception in AlgoException.
 * Command-line text is built from input URLs and from parameters that differ from a fresh default
 * parameter object or are mandatory. Validation flows from getKeyCheckerErrors(Algo) through each
 * interpreter's key checker in getKeyCheckerValidations, then to getUserReadableValidationString.
 * All methods are static and share no state.
 */
package com.zalvevio.api.base.algorithm;

import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactoryManager;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.AlgoParameterValidationBean;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.ParameterValidationType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

public class AlgoTools {



	
	/**
	 * Runs the callable on the calling thread and wraps any exception it throws, including
	 * InterruptedException, into AlgoException, so callers see a single failure type.
	 */
	public static CallableExecutor getImediateExecutor() {
		CallableExecutor objectModificationExecutor = new CallableExecutor() {
			@Override
			public Object execute(Callable<Object> callable) throws AlgoException, InterruptedException {
				try {
					return callable.call();
				} catch (Exception e) {
					throw new AlgoException(e);
				}
			}
		};
		return objectModificationExecutor;
	}
	
	/**
	 * Passes the callable to Edt.executeAndWait and wraps whatever exception comes back, including
	 * InterruptedException, into AlgoException.
	 */
	public static CallableExecutor getEdtExecutor() {
		CallableExecutor objectModificationExecutor = new CallableExecutor() {
			@Override
			public Object execute(Callable<Object> callable) throws AlgoException, InterruptedException {
				try {
					return Edt.executeAndWait(callable);
				} catch (Exception e) {
					throw new AlgoException(e);
				}
			}			
		};
		return objectModificationExecutor;
	}	
	
	
	/**
	 * The list is copied up front, so later changes to the caller's list do not reach the
	 * iterators or the size given to the provider. A null list gives an empty provider with size
	 * 0. Each getNewIterator call starts a fresh pass over the same copy.
	 */
	public static KnownEndIteratorProvider<? extends ClcObject> getIteratorProvider(final List<? extends ClcObject> inputObjectsList) {
		final List<? extends ClcObject> clone;
		if (inputObjectsList == null) {
			clone = Collections.emptyList();
		} else {
			clone = new ArrayList<> (inputObjectsList);			
		}
		
		KnownEndIteratorProvider<? extends ClcObject> iteratorProvider = new KnownEndIteratorProvider<ClcObject>(clone.size()) {
			
			@Override
			protected Iterator<ClcObject> getNewIterator() {
				final Iterator<? extends ClcObject> iter = clone.iterator();
				return new Iterator<ClcObject>() {

					@Override
					public boolean hasNext() {
						return iter.hasNext();
					}

					@Override
					public ClcObject next() {
						return iter.next();
					}

					// remove is ignored, so the copy never shrinks.
					@Override
					public void remove() {
					}
				};
			}
		};
		
		return iteratorProvider;
	}
	
	public static KnownEndIteratorProvider<? extends ClcObject> getIteratorProvider(final ClcObject inputObject) {
		return getIteratorProvider(CreateList.of(inputObject));
	}
	
	
	
    /**
     * Examples: (1, 5) gives "1 <= x <= 5"; (null, 5) gives " <= 5" with a leading space; (1,
     * null) gives ">= 1"; both null give "".
     */
    public static String getDefinition(Integer min, Integer max) {
		String beginning = "";
		if (min == null && max == null) {
		    return "";
		} else if (min == null) {
		    return beginning + " <= " + max;
		} else if (max == null) {
		    return beginning + ">= " + min;
		} else {
		    return beginning + min + " <= x <= " + max;
		}
    }

    /**
     * The inclusive flags choose "<=" or "<". Trace for min 0.0 inclusive and max 1.0 exclusive:
     * "0.0" + " <" + "= " + "x <" + " " + "1.0" gives "0.0 <= x < 1.0". With only max 2.5
     * inclusive the result is " <= 2.5".
     */
    public static String getDefinition(Double min, boolean minInclusive, Double max, boolean maxInclusive) {
		String beginning = "";
		String minEqual = minInclusive ? "= ": " ";
		String maxEqual = maxInclusive ? "= ": " ";
    	if (min == null && max == null) {
            return "";
        } else if (min == null) {
            return beginning + " <" + maxEqual + max;
        } else if (max == null) {
            return beginning + " >" + minEqual + min;
        } else {
            return beginning + min + " <" + minEqual + "x <" + maxEqual + max;
        }

    }

    /**
     * Same formats as the Integer variant, for example (2, null) gives ">= 2".
     */
    public static String getDefinition(Long min, Long max) {
		String beginning = "";
		if (min == null && max == null) {
            return "";
        } else if (min == null) {
            return beginning + " <= " + max;
        } else if (max == null) {
            return beginning + ">= " + min;
        } else {
            return beginning + min + " <= x <= " + max;
        }
    }
    
    
	/**
	 * Each object becomes "-i " plus its URL from the parameter factory, with single spaces
	 * between objects and none at the end. For example, two objects give "-i url1 -i url2", and an
	 * empty list gives "".
	 */
	public static String getInputObjectsAsCommandLine(List<? extends ClcObject> inputObjects) {
		StringBuilder sb = new StringBuilder();
		if (!inputObjects.isEmpty()) {
			Iterator<? extends ClcObject> iterator = inputObjects.iterator();
			while (iterator.hasNext()) {
				sb.append("-i ");
				ClcObject next = iterator.next();
				ClcUrlBean createClcUrl = ParameterFactoryManager.getParameterFactory().createClcUrl(next);
				sb.append(createClcUrl.getUrl());
				if (iterator.hasNext()) {
					sb.append(" ");
				}
			}
		}	
		return sb.toString();
	}
	
	public static String getParametersAsCommandLine(final Algo algorithm, final AlgoParameters parameters) {
		AlgoParameters defaultParameterObject = algorithm.createNewDefaultParameterObject();
		HashMap<String, Parameter<?>> parameterMap = parameters.asMap();
		HashMap<String, Parameter<?>> defaultParameterMap = defaultParameterObject.asMap();
		// Only keys whose values differ from the defaults are kept. Mandatory keys are added after
		// them, and the LinkedHashSet drops duplicates while keeping the order of first insertion.
		Set<String> calcDeltaKeys = calcDeltaKeys(defaultParameterMap, parameterMap);
		Set<String> mandatoryKeys = getMandatoryKeys(defaultParameterMap);
		calcDeltaKeys.addAll(mandatoryKeys);
		StringBuilder sb = new StringBuilder();
		Iterator<String> iterator = calcDeltaKeys.iterator();
		while (iterator.hasNext()) {
			// Any exception while rendering a key is swallowed and the loop moves on to the next
			// key. Text already appended for that key stays in the output.
			try {				 
				Parameter<?> p = parameterMap.get(iterator.next());
				List<?> values = p.getValues();
				Iterator<?> iterator2 = values.iterator();
				// The option is repeated for every value, so option "x" with values [1, 2] renders
				// "-x 1 -x 2 ". A null value leaves the option with no value.
				while (iterator2.hasNext()) {
					String option = p.getOption();
					AlgoTools.appendOption(sb, option);
					Object object = iterator2.next();
					if (object != null) {
						if (object instanceof ClcUrlBean) {
							sb.append(((ClcUrlBean) object).getUrl());
						} else {
							sb.append(AlgoTools.quoteIfNecessary(object.toString()));	
						}	
					}				
					if (iterator2.hasNext()) {
						sb.append(" ");
					}	
				}
				// Each rendered parameter ends with a space, so non-empty output has a trailing
				// space.
				sb.append(" ");	
			} catch (Exception e) {			
			}
		}
		return sb.toString();
	}	
	
	
	/**
	 * One-character options get a single dash and longer ones get two. For example, "k" becomes
	 * "-k " and "kmer" becomes "--kmer ".
	 */
	private static void appendOption(StringBuilder sb, String option) {
		sb.append("-");
		if (option.length() > 1) {
			sb.append("-");
		}
		sb.append(option);
		sb.append(" ");		
	}
	
	/**
	 * Collects the keys whose default parameter reports isMandatory, in the map's iteration order.
	 */
	private static Set<String> getMandatoryKeys(HashMap<String, Parameter<?>> defaultParameterMap) {
		Set<String> delta =  new LinkedHashSet<> ();
		Set<Map.Entry<String, Parameter<?>>> entrySet = defaultParameterMap.entrySet();
		for (Map.Entry<String, Parameter<?>> entry : entrySet) {
			Parameter<?> entryValue = entry.getValue();
			Parameter<?> parameter = entryValue;
			if (parameter.isMandatory()) {
				delta.add(entry.getKey());
			}
		}
		return delta;
	}
	
	/**
	 * A key counts as changed only when it exists in both maps and its value lists are not equal.
	 * Keys that exist only in the new map are never reported.
	 */
	private static Set<String> calcDeltaKeys(HashMap<String, Parameter<?>> oldParameterMap, HashMap<String, Parameter<?>> newParameterMap) {
		Set<String> delta =  new LinkedHashSet<> ();
		Set<Map.Entry<String, Parameter<?>>> entrySet = newParameterMap.entrySet();
		for (Map.Entry<String, Parameter<?>> entry : entrySet) {
			String key = entry.getKey();
			Parameter<?> oldParameter = oldParameterMap.get(key);
			if (oldParameter == null) {
				continue;
			} else {
				Parameter<?> newParameter = entry.getValue();
				Parameter<?> newRef = newParameter;
				Parameter<?> oldRef = oldParameter;
				Object oldValues = newRef.getValues();
				Object newValues = oldRef.getValues();
				if (!oldValues.equals(newValues)) {
					delta.add(key);
				}				
			}
		}
		return delta;
	}

	/**
	 * Text that Double.valueOf parses, such as "3.5" or "1e3", is returned as is, as is an
	 * identifier such as "abc_1". Anything else, such as "a b" or "1x", comes back wrapped in
	 * double quotes.
	 */
	public static String quoteIfNecessary(String s) {
		try {
			Double.valueOf(s);
		} catch (Exception e) {
			if (!s.matches("[_A-Za-z][_A-Za-z0-9]*")) {
				return "\"" + s + "\"";
			}
		}
		return s;		
	}    
    

	/**
	 * Checks every interpreter built from the algorithm's current parameters against the same
	 * inputs and application context, and concatenates their error messages.
	 */
	public static List<String> getKeyCheckerErrors(Algo algo) {
		List<ClcObject> inputs = algo.getInputs();
		List<String> keyCheckerErrors = new ArrayList<> ();
		for (AlgoParametersInterpreter p : algo.getInterpreters(algo.getParameters())) {
			keyCheckerErrors.addAll(getKeyCheckerErrors(p, inputs, algo.getApplicationContext()));
		}	
		return keyCheckerErrors;
	}

	/**
	 * Get user readable strings for all validations that are not warnings.
	 * @param p the interpreter whose keys are validated
	 * @param inputs the algorithm inputs
	 * @param applicationContext the application context
	 * @return the error strings
	 */
	public static List<String> getKeyCheckerErrors(AlgoParametersInterpreter p, List<? extends ClcObject> inputs, ApplicationContext applicationContext) {
		List<String> errors = new ArrayList<>();		
		for (AlgoParameterValidationBean validation : getKeyCheckerValidations(p, inputs, applicationContext)) {
			// Every validation type other than Warning, Missing and Inconsistency included,
			// becomes an error message.
			if (validation.getValidationType() != ParameterValidationType.Warning) {
				/*
				 * Warnings are not reported as errors
				 */
				errors.add(AlgoTools.getUserReadableValidationString(validation, p.getKeyObjects()));
			}
		}
    	return errors;
	}

	/**
	 * Unlike getKeyCheckerErrors, this keeps all validations, warnings included, as raw beans.
	 */
	public static 	Collection<AlgoParameterValidationBean> getKeyCheckerValidations(Algo algo)
	{
		List<ClcObject> inputs = algo.getInputs();
		List<AlgoParameterValidationBean> output = new ArrayList<>();

		for (AlgoParametersInterpreter p : algo.getInterpreters(algo.getParameters())) {
			output.addAll(AlgoTools.getKeyCheckerValidations(p, inputs, algo.getApplicationContext()));
		}
		return output;
	}
	
	public static Collection<AlgoParameterValidationBean> getKeyCheckerValidations(AlgoParametersInterpreter p, List<? extends ClcObject> inputs, ApplicationContext applicationContext)
	{
		AlgoInputSelection inputSelectionFromAlgo = AlgoInputSelection.of(inputs);
		KeyChecker keyChecker = p.createKeyChecker(applicationContext);
		CollectingParameterValidationHandler pProblems = new CollectingParameterValidationHandler();
		// The checker runs with NullActivity. If it is interrupted, the validations collected up
		// to that point are still returned.
		try {
			keyChecker.validate(p.getKeyObjects(), inputSelectionFromAlgo, pProblems, NullActivity.INSTANCE);
		} catch (InterruptedException e) {
			/*
			 * not doing anything
			 */
		}
		Collection<AlgoParameterValidationBean> validations = (pProblems.validations()).getValidations();
		return validations;
	}

	/**
	 * Builds a message from a validation bean. For example, key ID "k1" with short description
	 * "Min length" and type Missing gives "The parameter 'Min length' must be set".
	 */
	public static String getUserReadableValidationString(AlgoParameterValidationBean validationEntry, Collection<Key<?>> keys) {
		ParameterValidationType validationType = validationEntry.getValidationType();

		if (validationEntry.getKeyIDs().isEmpty()) {
			/* No key IDs to name, so the message is returned as is
			 */
			return validationEntry.getValidation();
		}

		// Inconsistency messages are returned without naming the keys.
		if (validationType == ParameterValidationType.Inconsistency) {
			return validationEntry.getValidation();
		}

		Map<String, String> keyIdToNames = new HashMap<>();
		// If two keys share a unique key, the later one's description wins.
		for (Key<?> key : keys) {
			keyIdToNames.put(key.getUniqueKey(), key.getShortDescription());
		}

		List<String> keyNames = new ArrayList<>();
		for (String keyId : validationEntry.getKeyIDs()) {
			if (keyIdToNames.containsKey(keyId)) {
				keyNames.add(keyIdToNames.get(keyId));
			} else {
				keyNames.add(keyId); // Unknown key: fall back to its ID
			}
		}

		String keysString;
		// Two or more names give "The parameters ('A', 'B')"; exactly one name gives the singular
		// form.
		if (keyNames.size() == 1) {
			keysString = "The parameter '" + keyNames.get(0) + "'";
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append("The parameters (");

			sb.append(keyNames.stream()
					.map(keyName -> "'" + keyName + "'")
					.collect(Collectors.joining(", ")));

			sb.append(")");
			keysString = sb.toString();
		}

		if (validationType == ParameterValidationType.Missing) {
			return keysString + " must be set";
		} else {
			// Other types append the validation text after a space, as in "The parameter 'A' "
			// followed by the message.
			return keysString + " " + validationEntry.getValidation();
		}
	}

}
