/*
 * Static converters from transport-side algorithm parameter beans to in-process parameter objects
 * and keys. createInternalFrom validates a bean and maps its value type to one ParameterFactory
 * call. createInternalAlgoParameterKeyFrom picks a key builder per value type and sets
 * type-specific defaults and limits. It then applies the common label, option, mandatory flag,
 * group and multiplicity before building the key. createFrom turns URL parameters into ClcUrlBean
 * objects for both paths, and the class keeps no state beyond its logger.
 */
package com.zalvevio.api.server.transformation;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactory;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactoryManager;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.AbstractKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.ByteKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.GeneticCodeKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.LongKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.SampleIdKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.TokenKeyBuilder;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clientserver.transformation.AlgoParameterGroupBeanTransformer;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterValueType;
import com.zalvevio.client.thin.model.command.algo.parameter.type.DoubleInt;
import com.zalvevio.client.thin.model.command.algo.parameter.type.EnumValue;
import com.zalvevio.client.thin.model.command.algo.parameter.type.FileFilter;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeBoolean;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeByte;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeClcUrl;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeClcUrlFile;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeClcUrlObject;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeDouble;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeEnum;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeGeneticCode;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeInteger;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeLong;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypePassword;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeSampleId;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeString;
import com.zalvevio.client.thin.model.constrain.ClcObjectTypeConstraint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class ClientAlgoParameterTransformer
{

    /**
     * Used only to report constraint classes that cannot be loaded while building object keys.
     */
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "ClientAlgoParameterTransformer");

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private ClientAlgoParameterTransformer()
    {
    }

    /**
     * Converts a bean into a Parameter. Option, short description and value definition must be
     * non-null, checked in that order, or IllegalArgumentException is thrown; the long description
     * is not checked here. Value types are tested in a fixed order and the first match decides;
     * anything not matching boolean, byte, double, integer, long, string or URL, including a null
     * value type, ends in an IllegalArgumentException.
     */
    public static final Parameter<?> createInternalFrom(AlgoParameterBean clcAlgoParameter)
    {
        try {
            if (null == clcAlgoParameter.getOption()) {
                throw new IllegalArgumentException("Option cannot be null");
            }
        }
        catch (IllegalArgumentException re) {
            throw re;
        }
        try {
            if (null == clcAlgoParameter.getShortDescription()) {
                throw new IllegalArgumentException("Short description cannot be null");
            }
        }
        catch (IllegalArgumentException re) {
            throw re;
        }
        try {
            if (null == clcAlgoParameter.getValueDefinition()) {
                throw new IllegalArgumentException("ParameterValueDefinition cannot be null");
            }
        }
        catch (IllegalArgumentException re) {
            throw re;
        }

        // Looked up only after validation, so an invalid bean fails before the factory is touched.
        ParameterFactory parameterFactory = ParameterFactoryManager.getParameterFactory();

        String option = clcAlgoParameter.getOption();
        String shortDescription = clcAlgoParameter.getShortDescription();
        String longDescription = clcAlgoParameter.getLongDescription();
        String definition = clcAlgoParameter.getValueDefinition().getDefinition();
        boolean mandatory = clcAlgoParameter.isMandatory();
        // Raw list passed unchanged to the typed factory methods; only the URL branch converts it,
        // and that conversion needs every element to be a ClcUrlParameter or it fails with
        // ClassCastException.
        List values = clcAlgoParameter.getValues();
        AlgoParameterValueType valueType = clcAlgoParameter.getValueType();

        try {
            // Each branch builds its own ParameterValueDefinition from the definition string; an
            // IllegalArgumentException from the factory reaches the caller unchanged.
            if (valueType instanceof ValueTypeBoolean) { return parameterFactory.createBooleanParameter(option, shortDescription,
                    longDescription, parameterFactory.createParameterValueDefinition(definition), mandatory, values); }
        }
        catch (IllegalArgumentException re) {
            throw re;
        }
        try {
            if (valueType instanceof ValueTypeByte) { return parameterFactory.createByteParameter(option, shortDescription,
                    longDescription, parameterFactory.createParameterValueDefinition(definition), mandatory, values); }
        }
        catch (IllegalArgumentException re) {
            throw re;
        }
        try {
            if (valueType instanceof ValueTypeDouble) { return parameterFactory.createDoubleParameter(option, shortDescription,
                    longDescription, parameterFactory.createParameterValueDefinition(definition), mandatory, values); }
        }
        catch (IllegalArgumentException re) {
            throw re;
        }

        try {
            if (valueType instanceof ValueTypeInteger) { return parameterFactory.createIntegerParameter(option, shortDescription,
                    longDescription, parameterFactory.createParameterValueDefinition(definition), mandatory, values); }
        }
        catch (IllegalArgumentException re) {
            throw re;
        }

        try {
            if (valueType instanceof ValueTypeLong) { return parameterFactory.createLongParameter(option, shortDescription,
                    longDescription, parameterFactory.createParameterValueDefinition(definition), mandatory, values); }
        }
        catch (IllegalArgumentException re) {
            throw re;
        }

        try {
            if (valueType instanceof ValueTypeString) { return parameterFactory.createStringParameter(option, shortDescription,
                    longDescription, parameterFactory.createParameterValueDefinition(definition), mandatory, values); }
        }
        catch (IllegalArgumentException re) {
            throw re;
        }

        // URL parameters first convert their defaults to ClcUrlBean objects through createFrom.
        if (valueType instanceof ValueTypeClcUrl) {
            return parameterFactory.createClcUrlParameter(option, shortDescription, longDescription,
                    parameterFactory.createParameterValueDefinition(definition), mandatory, createFrom(values));
        }
        // Reached for a null or unhandled value type; the message names the option so the failing
        // parameter can be found.
        throw new IllegalArgumentException("External parameter " + option + " is not supported");
    }

    /**
     * Builds one ClcUrlBean per parameter from its resource name and URL, keeping iteration order;
     * an empty input gives an empty list, and a null input throws NullPointerException at size().
     */
    public static final List<ClcUrlBean> createFrom(final Collection<ClcUrlParameter> externalParameters)
    {
        ParameterFactory parameterFactory = ParameterFactoryManager.getParameterFactory();
        List<ClcUrlBean> internalClcUrlBeans = new ArrayList<ClcUrlBean>(externalParameters.size());
        for (ClcUrlParameter extParam : externalParameters) {
            internalClcUrlBeans.add(parameterFactory.createClcUrl(extParam.getResourceName(), extParam.getClcUrl()));
        }
        return internalClcUrlBeans;
    }

    /**
     * Builds a Key for one parameter bean, bound to algoParameters and commandId. The value-type
     * chain is tested top to bottom, so a type matching two branches takes the earlier one.
     * Unknown value types, including null, fall back to a plain string builder with no defaults.
     * Unlike createInternalFrom, no field is validated up front.
     */
    public static final Key<?> createInternalAlgoParameterKeyFrom(AlgoParameters algoParameters, String commandId,
            AlgoParameterBean clcAlgoParameter)
    {

        Key<?> key = null;

        AbstractKeyBuilder<?, ?, ?, ?> keyBuilder;
        // Default values; each branch copies them into a typed array, so an element of the wrong
        // type fails with ArrayStoreException, for example an Integer among boolean defaults.
        List values = clcAlgoParameter.getValues();
        AlgoParameterValueType valueType = clcAlgoParameter.getValueType();

        if (valueType instanceof ValueTypeBoolean) {
            BooleanKeyBuilder b = new BooleanKeyBuilder(algoParameters, commandId);
            b.defaultsTo((Boolean[])values.toArray(new Boolean[0]));
            keyBuilder = b;

        }
        else if (valueType instanceof ValueTypeByte) {
            ValueTypeByte valueTypeByte = (ValueTypeByte)valueType;
            ByteKeyBuilder b = new ByteKeyBuilder(algoParameters, commandId);
            // Bounds come straight from the byte value type; defaultsTo returns the builder, which
            // lets minMax be chained onto it.
            b.defaultsTo((Byte[])values.toArray(new Byte[0])).minMax(
                    (valueTypeByte).getMinimum(),
                    (valueTypeByte).getMaximum());
            keyBuilder = b;

        }
        else if (valueType instanceof ValueTypeDouble) {
            ValueTypeDouble valueTypeDouble = (ValueTypeDouble)valueType;

            DoubleKeyBuilder b = new DoubleKeyBuilder(algoParameters, commandId);
            // Doubles pass an inclusive flag for each bound, unlike the byte, integer and long
            // branches, which pass only min and max.
            b.defaultsTo((Double[])values.toArray(new Double[0])).minMax(
                    (valueTypeDouble).getMin(),
                    (valueTypeDouble).isMinInclusive(),
                    valueTypeDouble.getMax(),
                    valueTypeDouble.isMaxInclusive());
            keyBuilder = b;

        }
        else if (valueType instanceof ValueTypeInteger) {
            ValueTypeInteger valueTypeInteger = (ValueTypeInteger)valueType;
            IntegerKeyBuilder b = new IntegerKeyBuilder(algoParameters, commandId);
            b.defaultsTo((Integer[])values.toArray(new Integer[0])).minMax(
                    valueTypeInteger.getMin(),
                    valueTypeInteger.getMax());
            keyBuilder = b;

        }
        else if (valueType instanceof ValueTypeLong) {
            ValueTypeLong long1 = (ValueTypeLong)valueType;
            LongKeyBuilder b = new LongKeyBuilder(algoParameters, commandId);
            b.defaultsTo((Long[])values.toArray(new Long[0])).minMax(
                    long1.getMin(),
                    long1.getMax());
            keyBuilder = b;

        }
        else if (valueType instanceof ValueTypeClcUrlObject) {
            ClcObjectKeyBuilder b = new ClcObjectKeyBuilder(algoParameters, commandId);

            // Constraint classes are resolved through the plugin class loader, the same loader
            // used to deserialize direct command results.
            ClassLoader cl = ApplicationContext.PLUGIN_CLASS_LOADER;
            // Each constraint adds one allowed class with its allowed subtype names; Class.forName
            // with true also initializes the loaded class.
            for (ClcObjectTypeConstraint constraint : ((ValueTypeClcUrlObject)valueType).getClcObjectTypeConstraints()
                    .getObjectTypeConstraints()) {

                try {
                    b.allowedType(
                            Class.forName(
                                    constraint.getAllowedObjectClassName(),
                                    true,
                                    cl),
                            (String[])constraint.getAllowedSubtypeNames().toArray(new String[0]));
                }
                catch (ClassNotFoundException e) {
                    // A class that cannot be found is logged and skipped, so the key is still
                    // built, just with fewer allowed types.
                    LOGGER.error("Could not recreate internal Algo Key constraint for " + commandId, e);
                }
            }

            // Defaults arrive as URL parameters and are converted to ClcUrlBean objects after all
            // allowed types are registered.
            b.defaultsTo(createFrom(values).toArray(new ClcUrlBean[0]));

            keyBuilder = b;

        }
        else if (valueType instanceof ValueTypeClcUrlFile) {
            ValueTypeClcUrlFile valueTypeClcUrlFile = (ValueTypeClcUrlFile)valueType;
            FileFilter externalFilter = valueTypeClcUrlFile.getFileFilter();
            // The transport filter's extension and description are copied into a ClcFileFilter; a
            // null file filter on the value type throws NullPointerException here.
            ClcFileFilter filter = new ClcFileFilter(externalFilter.getFileExtension(), externalFilter.getDescription());

            FileKeyBuilder b = new FileKeyBuilder(algoParameters, commandId);
            // Set from the value type before the defaults and the filter are applied.
            b.directoriesOnly(valueTypeClcUrlFile.isDirectoriesOnly());
            b.defaultsTo(createFrom(values).toArray(new ClcUrlBean[0])).filter(filter);

            keyBuilder = b;

        }
        else if (valueType instanceof ValueTypeGeneticCode) {

            // Genetic code defaults are passed as strings, so every default must be a String.
            GeneticCodeKeyBuilder b = new GeneticCodeKeyBuilder(algoParameters, commandId);
            b.defaultsTo((String[])values.toArray(new String[0]));
            keyBuilder = b;

        }
        else if (valueType instanceof ValueTypePassword) {

            // Password keys are built with the genetic code key builder
            keyBuilder = new GeneticCodeKeyBuilder(algoParameters, commandId);

        }
        else if (valueType instanceof ValueTypeEnum) {
            TokenKeyBuilder b = new TokenKeyBuilder(algoParameters, commandId);

            ValueTypeEnum valueOptionVector = (ValueTypeEnum)valueType;
            // Every enum value becomes a token with its description, registered before the
            // defaults are set.
            for (EnumValue clcEnumValue : valueOptionVector.getValues()) {
                b.withDescribedToken(clcEnumValue.getValue(), clcEnumValue.getDescription());
            }

            b.defaultsTo((String[])values.toArray(new String[0]));
            keyBuilder = b;

        }
        else if (valueType instanceof ValueTypeSampleId) {

            // Like the password branch, sample-id keys take no defaults from the bean's values.
            keyBuilder = new SampleIdKeyBuilder(algoParameters, commandId);

        }
        else if (valueType instanceof ValueTypeString) {
            ValueTypeString valueTypeString = (ValueTypeString)valueType;
            StringKeyBuilder b = new StringKeyBuilder(algoParameters, commandId);
            b.defaultsTo((String[])values.toArray(new String[0]));

            // The separator is passed as given, without a null check.
            b.withValueSeparator(valueTypeString.getValueSeparator());

            String pattern = valueTypeString.getPattern();
            try {
                // A pattern is applied only when present; an invalid regex makes Pattern.compile
                // throw PatternSyntaxException, which reaches the caller and aborts key creation.
                if (pattern != null)
                {
                    b.matching(
                            Pattern.compile(pattern),
                            valueTypeString.getPatternDescription());
                }
            }
            catch (Throwable t) {
                throw t;
            }

            keyBuilder = b;

        }
        else {
            // Fallback for unmatched value types: a string key with no defaults, separator or
            // pattern.
            keyBuilder = new StringKeyBuilder(algoParameters, commandId);
        }

        String option = clcAlgoParameter.getOption();
        String shortDescription = clcAlgoParameter.getShortDescription();
        String longDescription = clcAlgoParameter.getLongDescription();
        boolean mandatory = clcAlgoParameter.isMandatory();

        // The group bean is converted for every value type, before the common settings are
        // applied.
        ParameterGroup parameterGroup = AlgoParameterGroupBeanTransformer
                .createFrom(clcAlgoParameter.getParameterGroup());

        try {
            // These settings apply to every builder whatever branch chose it; the long description
            // becomes the description and the short description the label.
            keyBuilder.describedAs(longDescription);
            keyBuilder.labelled(shortDescription);
            keyBuilder.withOptionKey(option);

            // Exactly one of mandatory or optional is called, matching the bean's flag.
            if (mandatory) {
                keyBuilder.mandatory();
            }
            else {
                keyBuilder.optional();
            }
        }
        catch (Throwable t) {
            throw t;
        }

        keyBuilder.inGroup(parameterGroup);

        DoubleInt multiplicity = clcAlgoParameter.getMultiplicity();
        // The two integers of the multiplicity pair are passed in order; a null multiplicity
        // throws NullPointerException here.
        keyBuilder.withMultiplicity(multiplicity.getInteger1(), multiplicity.getInteger2());

        // done() builds the key from everything set above, so it must come after every other
        // builder call.
        key = keyBuilder.done();
        return key;
    }
}
