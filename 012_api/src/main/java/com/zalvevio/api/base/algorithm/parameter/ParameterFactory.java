package com.zalvevio.api.base.algorithm.parameter;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.io.File;
import java.util.List;

/**
 * Singleton, use ParameterFactoryManager to obtain a instance
 * to create parameters and ParameterValueDefinitions.
 * Generating strongly typed parameters are easier with this factory since types can be inferred.
 * For example, the following code does the exact same:
 *
 * <code>factory.createIntegerParameter(&quot;option&quot;, &quot;short&quot;, &quot;long&quot;, myValueDefinition,
 *  true, 5);</code>
 *
 * <code>
 * Parameter&lt;Integer&gt; myParam = factory.createIntegerParameter(&quot;option&quot;, &quot;short&quot;, &quot;long&quot;,
 *  myValueDefinition, true, 5);
 * </code>
 *
 */
public interface ParameterFactory {

	/**
	 * Creates a new Parameter of the specified type (which is always Byte).
	 *
	 * @param option The option string for the Parameter to create.
	 * @param shortDescription The short description for the Parameter to create.
	 * @param longDescription The long description for the Parameter to create.
	 * @param valueDefinition The value definition for the Parameter to create.
	 * @param mandatory The mandatory status of the Parameter to create.
	 * @param value The value for the Parameter to create.
	 * @return the new Parameter.
	 */
	Parameter<Byte> createByteParameter(String option, String shortDescription,
			String longDescription, ParameterValueDefinition<? super Byte> valueDefinition,
			boolean mandatory, Byte value);

	/**
	 * Creates a new Parameter of the specified type (which is always Byte).
	 *
	 * @param option The option string for the Parameter to create.
	 * @param shortDescription The short description for the Parameter to create.
	 * @param longDescription The long description for the Parameter to create.
	 * @param valueDefinition The value definition for the Parameter to create.
	 * @param mandatory The mandatory status of the Parameter to create.
	 * @param values The values for the Parameter to create.
	 * @return the new Parameter.
	 */
	Parameter<Byte> createByteParameter(String option, String shortDescription,
			String longDescription, ParameterValueDefinition<? super Byte> valueDefinition,
			boolean mandatory, List<Byte> values);

	/**
	 * Creates a new Parameter of the specified type (which is always Integer).
	 *
	 * @param option The option string for the Parameter to create.
	 * @param shortDescription The short description for the Parameter to create.
	 * @param longDescription The long description for the Parameter to create.
	 * @param valueDefinition The value definition for the Parameter to create.
	 * @param mandatory The mandatory status of the Parameter to create.
	 * @param value The value for the Parameter to create.
	 * @return the new Parameter.
	 */
	Parameter<Integer> createIntegerParameter(String option, String shortDescription,
			String longDescription, ParameterValueDefinition<? super Integer> valueDefinition,
			boolean mandatory, Integer value);

	/**
	 * Creates a new Parameter of the specified type (which is always Integer).
	 *
	 * @param option The option string for the Parameter to create.
	 * @param shortDescription The short description for the Parameter to create.
	 * @param longDescription The long description for the Parameter to create.
	 * @param valueDefinition The value definition for the Parameter to create.
	 * @param mandatory The mandatory status of the Parameter to create.
	 * @param values The values for the Parameter to create.
	 * @return the new Parameter.
	 */
	Parameter<Integer> createIntegerParameter(String option, String shortDescription,
			String longDescription, ParameterValueDefinition<? super Integer> valueDefinition,
			boolean mandatory, List<Integer> values);

	/**
	 * Creates a new Parameter of the specified type (which is always Long).
	 *
	 * @param option The option string for the Parameter to create.
	 * @param shortDescription The short description for the Parameter to create.
	 * @param longDescription The long description for the Parameter to create.
	 * @param valueDefinition The value definition for the Parameter to create.
	 * @param mandatory The mandatory status of the Parameter to create.
	 * @param value The value for the Parameter to create.
	 * @return the new Parameter.
	 */
	Parameter<Long> createLongParameter(String option, String shortDescription,
			String longDescription, ParameterValueDefinition<? super Long> valueDefinition,
			boolean mandatory, Long value);

	/**
	 * Creates a new Parameter of the specified type (which is always Long).
	 *
	 * @param option The option string for the Parameter to create.
	 * @param shortDescription The short description for the Parameter to create.
	 * @param longDescription The long description for the Parameter to create.
	 * @param valueDefinition The value definition for the Parameter to create.
	 * @param mandatory The mandatory status of the Parameter to create.
	 * @param values The values for the Parameter to create.
	 * @return the new Parameter.
	 */
	Parameter<Long> createLongParameter(String option, String shortDescription, String longDescription,
			ParameterValueDefinition<? super Long> valueDefinition, boolean mandatory, List<Long> values);

	/**
	 * Creates a new Parameter of the specified type (which is always String).
	 *
	 * @param option The option string for the Parameter to create.
	 * @param shortDescription The short description for the Parameter to create.
	 * @param longDescription The long description for the Parameter to create.
	 * @param valueDefinition The value definition for the Parameter to create.
	 * @param mandatory The mandatory status of the Parameter to create.
	 * @param value The value for the Parameter to create.
	 * @return the new Parameter.
	 */
	Parameter<String> createStringParameter(String option, String shortDescription,
			String longDescription, ParameterValueDefinition<? super String> valueDefinition,
			boolean mandatory, String value);

	/**
	 * Creates a new Parameter of the specified type (which is always String).
	 *
	 * @param option The option string for the Parameter to create.
	 * @param shortDescription The short description for the Parameter to create.
	 * @param longDescription The long description for the Parameter to create.
	 * @param valueDefinition The value definition for the Parameter to create.
	 * @param mandatory The mandatory status of the Parameter to create.
	 * @param values The values for the Parameter to create.
	 * @return the new Parameter.
	 */
	Parameter<String> createStringParameter(String option, String shortDescription,
											String longDescription, ParameterValueDefinition<? super String> valueDefinition,
											boolean mandatory, List<String> values);

	/**
	 * Creates a new Parameter of the specified type (which is always Boolean).
	 *
	 * @param option The option string for the Parameter to create.
	 * @param shortDescription The short description for the Parameter to create.
	 * @param longDescription The long description for the Parameter to create.
	 * @param valueDefinition The value definition for the Parameter to create.
	 * @param mandatory The mandatory status of the Parameter to create.
	 * @param value The value for the Parameter to create.
	 * @return the new Parameter.
	 */
	Parameter<Boolean> createBooleanParameter(String option, String shortDescription,
			String longDescription, ParameterValueDefinition<? super Boolean> valueDefinition,
			boolean mandatory, Boolean value);

	/**
	 * Creates a new Parameter of the specified type (which is always Boolean).
	 *
	 * @param option The option string for the Parameter to create.
	 * @param shortDescription The short description for the Parameter to create.
	 * @param longDescription The long description for the Parameter to create.
	 * @param valueDefinition The value definition for the Parameter to create.
	 * @param mandatory The mandatory status of the Parameter to create.
	 * @param values The values for the Parameter to create.
	 * @return the new Parameter.
	 */
	Parameter<Boolean> createBooleanParameter(String option, String shortDescription,
											  String longDescription, ParameterValueDefinition<? super Boolean> valueDefinition,
											  boolean mandatory, List<Boolean> values);

	/**
	 * Creates a new Parameter of the specified type (which is always Double).
	 *
	 * @param option The option string for the Parameter to create.
	 * @param shortDescription The short description for the Parameter to create.
	 * @param longDescription The long description for the Parameter to create.
	 * @param valueDefinition The value definition for the Parameter to create.
	 * @param mandatory The mandatory status of the Parameter to create.
	 * @param value The value for the Parameter to create.
	 * @return the new Parameter.
	 */
	Parameter<Double> createDoubleParameter(String option, String shortDescription,
			String longDescription, ParameterValueDefinition<? super Double> valueDefinition,
			boolean mandatory, Double value);

	/**
	 * Creates a new Parameter of the specified type (which is always Double).
	 *
	 * @param option The option string for the Parameter to create.
	 * @param shortDescription The short description for the Parameter to create.
	 * @param longDescription The long description for the Parameter to create.
	 * @param valueDefinition The value definition for the Parameter to create.
	 * @param mandatory The mandatory status of the Parameter to create.
	 * @param values The values for the Parameter to create.
	 * @return the new Parameter.
	 */
	Parameter<Double> createDoubleParameter(String option, String shortDescription,
											String longDescription, ParameterValueDefinition<? super Double> valueDefinition,
											boolean mandatory, List<Double> values);

	/**
	 * Creates a new Parameter of the specified type (which is always ClcUrl).
	 *
	 * @param option The option string for the Parameter to create.
	 * @param shortDescription The short description for the Parameter to create.
	 * @param longDescription The long description for the Parameter to create.
	 * @param valueDefinition The value definition for the Parameter to create.
	 * @param mandatory The mandatory status of the Parameter to create.
	 * @param value The value for the Parameter to create.
	 * @return the new Parameter.
	 */
	Parameter<ClcUrlBean> createClcUrlParameter(String option, String shortDescription,
			String longDescription, ParameterValueDefinition<? super ClcUrlBean> valueDefinition,
			boolean mandatory, ClcUrlBean value);

	/**
	 * Creates a new Parameter of the specified type (which is always ClcUrl).
	 *
	 * @param option The option string for the Parameter to create.
	 * @param shortDescription The short description for the Parameter to create.
	 * @param longDescription The long description for the Parameter to create.
	 * @param valueDefinition The value definition for the Parameter to create.
	 * @param mandatory The mandatory status of the Parameter to create.
	 * @param values The values for the Parameter to create.
	 * @return the new Parameter.
	 */
	Parameter<ClcUrlBean> createClcUrlParameter(String option, String shortDescription,
			String longDescription, ParameterValueDefinition<? super ClcUrlBean> valueDefinition,
			boolean mandatory, ClcObject ... values);

	/**
	 * Creates a new Parameter of the specified type (which is always ClcUrl).
	 *
	 * @param option The option string for the Parameter to create.
	 * @param shortDescription The short description for the Parameter to create.
	 * @param longDescription The long description for the Parameter to create.
	 * @param valueDefinition The value definition for the Parameter to create.
	 * @param mandatory The mandatory status of the Parameter to create.
	 * @param values The values for the Parameter to create.
	 * @return the new Parameter.
	 */
	Parameter<ClcUrlBean> createClcUrlParameter(String option, String shortDescription,
			String longDescription, ParameterValueDefinition<? super ClcUrlBean> valueDefinition,
			boolean mandatory, List<ClcUrlBean> values);

	/**
	 * Creates an empty Parameter of the specified type (which is always ClcUrl), i.e. a Parameter with no values.
	 *
	 * @param option The option string for the Parameter to create.
	 * @param shortDescription The short description for the Parameter to create.
	 * @param longDescription The long description for the Parameter to create.
	 * @param valueDefinition The value definition for the Parameter to create.
	 * @param mandatory The mandatory status of the Parameter to create.
	 * @return the new Parameter.
	 */
	Parameter<ClcUrlBean> createEmptyClcUrlParameter(String option, String shortDescription,
			String longDescription, ParameterValueDefinition<? super ClcUrlBean> valueDefinition,
			boolean mandatory);

 	/**
 	 * Creates and returns a new ParameterValueDefinition for the specified type.
 	 *
 	 * @param simpleNameOfType A key to the type for this definition
 	 * @return the new ParameterValueDefinition
 	 */
 	ParameterValueDefinition<Object> createParameterValueDefinition(String simpleNameOfType);

 	/**
	 * Creates and returns a new ParameterValueDefinition for the specified enum.
	 *
	 * @param enumType A key to the valid enum parameters for this definition.
	 * @return the new ParameterValueDefinition
	 */
	<E extends Enum<E>> ParameterValueDefinition<String> createEnumParameterValueDefinition(Class<E> enumType);

	/**
	 * Creates and returns a new ParameterValueDefinition for the specified min and max values.
	 *
	 * @param minValue the minimun value this definition will allow
	 * @param maxValue the maximum value this definition will allow
	 * @return the new ParameterValueDefinition
	 */
	ParameterValueDefinition<Integer> createIntegerParameterValueDefinition(Integer minValue,
			Integer maxValue);

	/**
	 * Creates and returns a new ParameterValueDefinition for allowing all
	 * integer values.
	 *
	 * @return the new ParameterValueDefinition
	 */
	ParameterValueDefinition<Integer> createIntegerParameterValueDefinition();

	/**
	 * Creates and returns a new ParameterValueDefinition for the specified min and max values.
	 *
	 * @param minValue the minimun value this definition will allow
	 * @param maxValue the maximum value this definition will allow
	 * @return the new ParameterValueDefinition
	 */
	ParameterValueDefinition<Byte> createByteParameterValueDefinition(Byte minValue, Byte maxValue);

	/**
	 * Creates and returns a new ParameterValueDefinition for allowing all Byte values.
	 *
	 * @return the new ParameterValueDefinition
	 */
	ParameterValueDefinition<Byte> createByteParameterValueDefinition();

	/**
	 * Creates and returns a new ParameterValueDefinition for the specified min and max values.
	 *
	 * @param minValue the minimun value this definition will allow
	 * @param maxValue the maximum value this definition will allow
	 * @return the new ParameterValueDefinition
	 */
	ParameterValueDefinition<Long> createLongParameterValueDefinition(Long minValue, Long maxValue);

	/**
	 * Creates and returns a new ParameterValueDefinition for allowing all Long values.
	 *
	 * @return the new ParameterValueDefinition
	 */
	ParameterValueDefinition<Long> createLongParameterValueDefinition();

	/**
	 * Creates and returns a new ParameterValueDefinition for allowing all Boolean values
	 *
	 * @return the new ParameterValueDefinition
	 */
	ParameterValueDefinition<Boolean> createBooleanParameterValueDefinition();

	/**
	 * Creates and returns a new ParameterValueDefinition for allowing all String values
	 *
	 * @return the new ParameterValueDefinition
	 */
	ParameterValueDefinition<String> createStringParameterValueDefinition();

	/**
	 * Create a new ParameterValueDefinition for the specified pattern (and String type).
	 *
	 * @param pattern the pattern to specify
	 * @return the new ParameterValueDefinition
	 */
	ParameterValueDefinition<String> createStringParameterValueDefinition(String pattern);

	/**
	 * Creates and returns a new ParameterValueDefinition for the specified min, max and inclusive values.
	 *
	 * @param minValue the minimun value this definition will allow
	 * @param minValueInclusive true if the minimum value is inclusive, otherwise false
	 * @param maxValue the maximum value this definition will allow
	 * @param maxValueInclusive true if the maximum value is inclusive, otherwise false
	 * @return the new ParameterValueDefinition.
	 */
	ParameterValueDefinition<Double> createDoubleParameterValueDefinition(Double minValue,
			boolean minValueInclusive, Double maxValue, boolean maxValueInclusive);

	/**
	 * Creates and returns a new ParameterValueDefinition for allowing all Double values.
	 *
	 * @return the new ParameterValueDefinition
	 */
	ParameterValueDefinition<Double> createDoubleParameterValueDefinition();

	/**
	 * Creates and returns a new ParameterValueDefinition for the specified file type.
	 *
	 * @param fileType the file type to specify
	 * @return the new ParameterValueDefinition
	 */
	ParameterValueDefinition<ClcUrlBean> createUrlValueDefinition(String fileType);

	/**
	 * Creates and returns a new ClcUrlBean for the specified ClcObject.
	 *
	 * @param obj the ClcObject to use
	 * @return the new ClcUrlBean
	 */
	ClcUrlBean createClcUrl(ClcObject obj);

	/**
	 * Creates and returns a new ClcUrlBean for the specified persistenceModelId and objectKey.
	 *
	 * @param persistenceModelKey the persistenceModelId to use
	 * @param objectKey the objectKey to use
	 * @return the new ClcUrlBean
	 */
	ClcUrlBean createClcUrl(String persistenceModelKey, String objectKey);

	/**
	 * Creates and returns a new ClcUrlBean for the specified file.
	 *
	 * @param file the file to use
	 * @param isTemporary true if the file is temporary, otherwise false
	 * @return the new ClcUrlBean
	 */
	ClcUrlBean createClcUrl(File file, boolean isTemporary);

	/**
	 * Creates and returns a new ClcUrlBean for the specified persistenceModelKey and objectKey.
	 *
	 * @param persistenceModelKey the persistenceModelId to use
	 * @param objectKey the objectKey to use
	 * @param isTemporary true if the object is temporary, otherwise false
	 * @return the new ClcUrlBean
	 */
	ClcUrlBean createClcUrl(String persistenceModelKey, String objectKey,
			boolean isTemporary);

	/**
	 * Creates and returns the persistence model id for the specified ClcUrl.
	 *
	 * @param clcUrl the ClcUrl to use
	 * @return the persistence model id.
	 */
	String getPersistenceIdFromUrl(ClcUrlBean clcUrl, ApplicationContext applicationContext);

	/**
	 * Creates and returns a new ClcObject for the specified ClcUrl.
	 *
	 * @param clcUrl the ClcUrl to use
	 * @return the new ClcObject
	 * @throws PersistenceException if a persitence error occur.
	 * @throws InvalidClcUrlException if the {@link ClcUrlBean ClcUrl} is invalid.
	 */
	ClcObject getClcObjectFromUrl(ClcUrlBean clcUrl, ApplicationContext applicationContext)
			throws PersistenceException, InvalidClcUrlException, AuthenticationFailureException;

	/**
	 * Creates and returns a new File for the specified ClcUrl.
	 *
	 * @param clcUrl the ClcUrl to use
	 * @return the new File
	 * @throws InvalidClcUrlException if the {@link ClcUrlBean ClcUrl} is invalid.
	 */
	File getFileFromUrl(ClcUrlBean clcUrl) throws InvalidClcUrlException;

	/**
	 * Creates and returns an ParameterCopier to copy the specified parameter
	 *
	 * @param parameter the parameter to copy.
	 * @return the ParameterCopier to be used
	 */
	<T> ParameterCopier<T> copyParameter(Parameter<T> parameter);
}
