/*
 * Declares the single sample-id parameter of the NGS import and checks it against the current
 * input selection and an optional connector. The key checker covers rules that depend on selected
 * input: samples may not be combined with input objects, and without input at least one sample is
 * required. validateInner then asks the connector whether each chosen sample is ready for import.
 * Both stages report a missing connector when none was supplied.
 */
package com.zalvevio.genomics.base.algo.ngsconnectors;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.SampleIdKey;
import com.zalvevio.api.base.algorithm.parameter.keys.SampleIdKeyBuilder;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.genomics.base.ngsconnector.NgsConnector;
import com.zalvevio.api.genomics.base.ngsconnector.NgsConnectorException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class NgsConnectorImportInterpreter extends AlgoParametersInterpreter {

	/**
	 * All declared keys
	 */
	private final KeyContainer keys = new KeyContainer();
	
	/**
	 * All parameter groups defined in this class
	 */
	private ParameterGroup topGroup = ParameterGroup.topLevel("ngs-connector-import-group", "Parameters");
	private ParameterGroup sampleGroup = ParameterGroup.childOf(topGroup, "Select sample(s) to import");
	/**
	 * Null when the single-argument constructor is used; validation then reports "No connector
	 * present" instead of querying samples.
	 */
	private NgsConnector connector;

	public NgsConnectorImportInterpreter(AlgoParameters algoParameters, NgsConnector connector) {
		super(algoParameters);
		// Field initialisers, including sample, run after super returns and before this line, so
		// the key is already non-null when it is registered.
		keys.addKeys( sample );
		this.connector = connector;
	}
	
	public NgsConnectorImportInterpreter(AlgoParameters algoParameters){
		this(algoParameters, null);
	}
	
	/**
	 * Optional, with zero to unbounded values, so whether an empty value is acceptable is decided
	 * by the key checker, based on the input selection.
	 */
	public final SampleIdKey sample = new SampleIdKeyBuilder(getAlgoParameters(), getUniqueKey("Sample"))
			.withOptionKey("sample-id")
			.labelled("Sample(s)")
			.describedAs("Select sample(s)")
			.optional()
			.inGroup(sampleGroup)
			.withMultiplicity(0, Integer.MAX_VALUE)
			.done();
	
	

	public String getClassKey() {
		return "NgsConnectorImportInterpreter";
	}

	public final Set<String> getKeys() {
		return new HashSet<>(keys.getKeySet()); // Defensive copy.
	}

	@Override
	public void setToDefault() {
		// Resets every registered key, which here is only sample.
		keys.setToDefault();
	}
	
	@Override
	public Collection<Key<?>> getKeyObjects() {
		return keys.getKeys();
	}

	/**
	 * Enablement is delegated to the default key checker. Validation rejects
	 * samples combined with selected input objects, and, without input, reports
	 * a missing sample or a missing connector.
	 */
	@Override
	public KeyChecker createKeyChecker(ApplicationContext applicationContext){
		// Enablement is taken from the superclass checker, created once here and captured by the
		// anonymous checker.
		final KeyChecker superKeyChecker = super.createKeyChecker(applicationContext);
		return  new CachingKeyChecker(getAlgoParameters()){
			
			@Override
			public boolean isEnabled(Key<?> key, AlgoInputSelection algoInputSelection, Activity activity) throws InterruptedException {
				return superKeyChecker.isEnabled(key, algoInputSelection, activity);
			}

			@Override
			public void validate(Collection< ? extends Key<?>> keys, AlgoInputSelection algoInputSelection, ParameterValidationHandler parameterValidationHandler, Activity activity) throws InterruptedException {
				for (Key<?> key : keys) {
					// Only the sample key is examined; any other key passed in is skipped.
					if (key.getKey().equals(sample.getKey())) {
						// A null or zero-length input array counts as no input.
						if(algoInputSelection.getAllInput() != null && algoInputSelection.getAllInput().length > 0){
							if (! Null.isEmpty(sample.get())) {
								parameterValidationHandler.postInconsistentParameters(key.getShortDescription() + " cannot be used in combination with selected input objects.", key);
							}
						} else {
							if (Null.isEmpty( sample.get() ) ){
								parameterValidationHandler.postMissingParameter(sample);
							} else if (algoInputSelection.isInputKnown() && connector == null){
								parameterValidationHandler.postInvalidParameter("No connector present", key);
							}
						}
					}
				}
			}
		};
	}
	
	@Override
	protected void validateInner(ParameterValidationHandler parameterValidationHandler, ApplicationContext applicationContext, Activity activity) throws InterruptedException {
		if (connector != null) {
			try {
				for (String id: sample.getAll()) {
					// Each sample that is not ready gets its own message naming it; two unready
					// samples give two messages.
					if (!connector.isSampleStateReady(id)) {
						try {
							final String name = connector.asSample(id).getName();
							parameterValidationHandler.postInconsistentParameters("Sample " + name + " is not ready for import", sample);
						} catch (NgsConnectorException e) {
							// If a name cannot be looked up, one generic message is posted and the
							// loop stops, so later samples are not reported.
							parameterValidationHandler.postInconsistentParameters("One or more samples are not ready for import", sample);
							break;
						}
					}
				}
			} catch (NgsConnectorException e) {
				// A connector error raised by the readiness check ends the loop and is reported
				// once with the connector's message.
				parameterValidationHandler.postInvalidParameter(e.getMessage(), sample);
			}
		} else {
			parameterValidationHandler.postInvalidParameter("No connector present", sample);
		}
	}

}
