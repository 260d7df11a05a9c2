/*
 * Converts the client-side algorithm parameter beans of a command into the server's internal
 * forms. createInternalFrom produces a Parameter through the shared ParameterFactory, and
 * createInternalFromExternal applies it to every bean of a workflow element's command.
 * createInternalAlgoParameterKeyFrom instead produces a Key bound to a given AlgoParameters
 * instance. Both conversions branch on the bean's value type, and both route URL-valued defaults
 * through createFrom to get ClcUrlBean objects. All members are static, and no state is shared
 * between calls except the logger.
 */
package com.zalvevio.api.server.transformation;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactory;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactoryManager;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.ParameterValueDefinition;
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
import com.zalvevio.api.base.algorithm.parameter.keys.StringKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.TokenKeyBuilder;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;
import com.zalvevio.api.clientserver.transformation.AlgoParameterGroupBeanTransformer;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterValueType;
import com.zalvevio.client.thin.model.command.algo.parameter.ParameterGroupBean;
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
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeString;
import com.zalvevio.client.thin.model.command.workflow.parameter.WorkflowElementBeanParameterExternal;
import com.zalvevio.client.thin.model.constrain.ClcObjectTypeConstraint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Static-only utility; the private constructor prevents instances.
 */
public class ClientAlgoParameterTransformer {

    /**
     * Used only to report constraint classes that cannot be loaded while building object keys.
     */
    private static final Logger LOGGER = ClcLogger.getLogger(
            ClcLogger.Core, ClientAlgoParameterTransformer.class.getSimpleName()
    );

    private ClientAlgoParameterTransformer() {
    }


    /**
     * Rejects beans without an option, short description or value definition, while the long
     * description may be null. It then builds the internal value definition from the definition
     * string, picks the factory method matching the value type, and finally applies the role if
     * one is set.
     */
    public final static Parameter<?> createInternalFrom(AlgoParameterBean externalParameter) {
        if (externalParameter.getOption() == null) {
            throw new IllegalArgumentException("Option cannot be null");
        }

        if (externalParameter.getShortDescription() == null) {
            throw new IllegalArgumentException("Short description cannot be null");
        }

        if (externalParameter.getValueDefinition() == null) {
            throw new IllegalArgumentException("ParameterValueDefinition cannot be null");
        }

        // The factory is fetched from the manager on each call rather than cached.
        ParameterFactory pf = ParameterFactoryManager.getParameterFactory();

        String option = externalParameter.getOption();
        String shortDescription = externalParameter.getShortDescription();
        String longDescription = externalParameter.getLongDescription();
        String definition = externalParameter.getValueDefinition().getDefinition();
        boolean mandatory = externalParameter.isMandatory();
        // The per-branch casts of this list are unchecked, so because of erasure a list holding
        // the wrong element type is not caught here and fails only when the parameter uses its
        // values.
        List<? extends Object> values = externalParameter.getValues();
        AlgoParameterValueType valueType = externalParameter.getValueType();

        ParameterValueDefinition<Object> internalDefinition =
                pf.createParameterValueDefinition(definition);

        Parameter<?> result;
        // The first matching branch wins, so the order of these instanceof tests decides the
        // outcome for any type that matches more than one of them. Any type not listed throws
        // IllegalArgumentException naming the option.
        if (valueType instanceof ValueTypeBoolean) {
            result =
                    pf.createBooleanParameter(option, shortDescription, longDescription,
                            internalDefinition,
                            mandatory,
                            (List<Boolean>) values);
        } else if (valueType instanceof ValueTypeByte) {
            result =
                    pf.createByteParameter(option, shortDescription, longDescription,
                            internalDefinition,
                            mandatory,
                            (List<Byte>) values);
        } else if (valueType instanceof ValueTypeDouble) {
            result =
                    pf.createDoubleParameter(option, shortDescription, longDescription,
                            internalDefinition,
                            mandatory,
                            (List<Double>) values);
        } else if (valueType instanceof ValueTypeInteger) {
            result =
                    pf.createIntegerParameter(option, shortDescription, longDescription,
                            internalDefinition,
                            mandatory,
                            (List<Integer>) values);
        } else if (valueType instanceof ValueTypeLong) {
            result =
                    pf.createLongParameter(option, shortDescription, longDescription, internalDefinition,
                            mandatory,
                            (List<Long>) values);
        } else if (valueType instanceof ValueTypeString) {
            result =
                    pf.createStringParameter(option, shortDescription, longDescription,
                            internalDefinition,
                            mandatory,
                            (List<String>) values);
        } else if (valueType instanceof ValueTypeClcUrl) {
            // URL values arrive as ClcUrlParameter objects and are converted into ClcUrlBean
            // objects through createFrom before the factory call.
            List<ClcUrlParameter> sourceList = (List<ClcUrlParameter>) values;
            result =
                    pf.createClcUrlParameter(option, shortDescription, longDescription,
                            internalDefinition,
                            mandatory,
                            createFrom(
                                    sourceList));
        } else {
            throw new IllegalArgumentException("External parameter " + option + " is not supported");
        }
        // The role is optional, and a null role leaves the factory's default untouched.
        String role = externalParameter.getRole();
        if (role != null) {
            result.setRole(role);
        }
        return result;
    }

    /**
     * Creates one ClcUrlBean per input, from its resource name and URL, keeping the iteration
     * order. An empty collection yields an empty list.
     */
    public final static List<ClcUrlBean> createFrom(Collection<ClcUrlParameter> urls) {
        ParameterFactory pf = ParameterFactoryManager.getParameterFactory();

        // Sized to the input up front, since exactly one bean is added per element.
        List<ClcUrlBean> result = new ArrayList<>(urls.size());
        for (ClcUrlParameter url : urls) {
            ClcUrlBean urlB = pf.createClcUrl(url.getResourceName(), url.getClcUrl());
            result.add(urlB);
        }

        return result;
    }

    /**
     * Chooses a typed key builder by value type and configures its defaults and type-specific
     * limits. It then applies the settings that every builder shares: description, label, option,
     * mandatory flag, group and multiplicity. Finally it builds the key, bound to
     * internalCurrentValues under uniqueKey.
     */
    public final static Key<?> createInternalAlgoParameterKeyFrom(
            AlgoParameters internalCurrentValues, String uniqueKey,
            AlgoParameterBean externalDefaultValue) {
        AbstractKeyBuilder<?, ?> builder;
        // The defaults are copied into typed arrays with toArray, so an element of the wrong type
        // throws ArrayStoreException at that point.
        List<? extends Object> defaultValues = externalDefaultValue.getValues();
        AlgoParameterValueType valueType = externalDefaultValue.getValueType();

        // The first matching branch wins. A type that matches none of the branches falls through
        // to a plain string key.
        if (valueType instanceof ValueTypeBoolean) {
            BooleanKeyBuilder kb = new BooleanKeyBuilder(internalCurrentValues, uniqueKey);
            kb.defaultsTo(defaultValues.toArray(new Boolean[0]));

            builder = kb;
        } else if (valueType instanceof ValueTypeByte) {
            ValueTypeByte byteType = (ValueTypeByte) valueType;
            ByteKeyBuilder kb = new ByteKeyBuilder(internalCurrentValues, uniqueKey);
            // Byte limits use one minimum and one maximum and carry no inclusivity flags.
            kb.defaultsTo(defaultValues.toArray(new Byte[0]))
              .minMax(byteType.getMinimum(), byteType.getMaximum());
            builder = kb;
        } else if (valueType instanceof ValueTypeDouble) {
            ValueTypeDouble doubleType = (ValueTypeDouble) valueType;
            DoubleKeyBuilder kb = new DoubleKeyBuilder(internalCurrentValues, uniqueKey);
            // Unlike the other numeric types, double limits carry separate inclusivity flags; for
            // example min 0.0 exclusive with max 1.0 inclusive describes the range (0, 1].
            kb.defaultsTo(defaultValues.toArray(new Double[0]))
              .minMax(doubleType.getMin(), doubleType.isMinInclusive(), doubleType.getMax(),
                      doubleType.isMaxInclusive());
            builder = kb;
        } else if (valueType instanceof ValueTypeInteger) {
            ValueTypeInteger integerType = (ValueTypeInteger) valueType;
            IntegerKeyBuilder kb = new IntegerKeyBuilder(internalCurrentValues, uniqueKey);
            kb.defaultsTo(defaultValues.toArray(new Integer[0]))
              .minMax(integerType.getMin(), integerType.getMax());
            builder = kb;
        } else if (valueType instanceof ValueTypeLong) {
            ValueTypeLong longType = (ValueTypeLong) valueType;
            LongKeyBuilder kb = new LongKeyBuilder(internalCurrentValues, uniqueKey);
            kb.defaultsTo(defaultValues.toArray(new Long[0]))
              .minMax(longType.getMin(), longType.getMax());
            builder = kb;
        } else if (valueType instanceof ValueTypeClcUrlObject) {
            List<ClcUrlParameter> sourceList = (List<ClcUrlParameter>) defaultValues;
            ClcObjectKeyBuilder kb = new ClcObjectKeyBuilder(internalCurrentValues, uniqueKey);
            ValueTypeClcUrlObject clcUrlObjectType = (ValueTypeClcUrlObject) valueType;
            // Each constraint names an allowed object class and its allowed subtype names, and
            // each one that loads is added to the builder.
            Set<ClcObjectTypeConstraint> vtConstraints = clcUrlObjectType.getClcObjectTypeConstraints()
                                                                         .getObjectTypeConstraints();
            for (ClcObjectTypeConstraint clcObjectTypeConstraint : vtConstraints) {
                // The try sits inside the loop, so a class that cannot be found skips only its own
                // constraint, while the remaining constraints and the defaults are still applied.
                try {
                    // constraint classes may live in plugins
                    ClassLoader cl = ApplicationContext.PLUGIN_CLASS_LOADER;
                    // Loading with initialize set to true runs the class's static initializers.
                    Class<?> constraintClass = Class.forName(
                            clcObjectTypeConstraint.getAllowedObjectClassName(), true, cl);
                    kb.allowedType(constraintClass,
                                  clcObjectTypeConstraint.getAllowedSubtypeNames()
                                                         .toArray(new String[0])
                    );
                } catch (ClassNotFoundException e) {
                    LOGGER.error("Could not recreate internal Algo Key constraint for " + uniqueKey, e);
                }
            }

            // Default object URLs are converted to ClcUrlBean objects before becoming the key's
            // defaults.
            kb.defaultsTo(createFrom(sourceList).toArray(new ClcUrlBean[0]));
            builder = kb;
        } else if (valueType instanceof ValueTypeClcUrlFile) {
            List<ClcUrlParameter> sourceList = (List<ClcUrlParameter>) defaultValues;
            ValueTypeClcUrlFile clcUrlFileType = (ValueTypeClcUrlFile) valueType;
            FileFilter fileFilter = clcUrlFileType.getFileFilter();
            // The bean's file filter is rebuilt as a ClcFileFilter from its extension and
            // description.
            ClcFileFilter clcFileFilter = new ClcFileFilter(fileFilter.getFileExtension(),
                                                            fileFilter.getDescription());
            FileKeyBuilder kb = new FileKeyBuilder(internalCurrentValues, uniqueKey);
            kb.directoriesOnly(clcUrlFileType.isDirectoriesOnly());
            // Defaults are converted the same way as for object keys, and then the filter is
            // attached.
            kb.defaultsTo(createFrom(sourceList).toArray(new ClcUrlBean[0])).filter(clcFileFilter);
            builder = kb;
        } else if (valueType instanceof ValueTypeGeneticCode) {
            GeneticCodeKeyBuilder kb = new GeneticCodeKeyBuilder(internalCurrentValues, uniqueKey);
            kb.defaultsTo(defaultValues.toArray(new String[]{}));
            builder = kb;
        } else if (valueType instanceof ValueTypePassword) {
            GeneticCodeKeyBuilder kb = new GeneticCodeKeyBuilder(internalCurrentValues, uniqueKey);
            builder = kb;
        } else if (valueType instanceof ValueTypeEnum) {
            // Each enum value becomes a token with its description, and the defaults are given as
            // plain token strings.
            TokenKeyBuilder kb = new TokenKeyBuilder(internalCurrentValues, uniqueKey);
            ValueTypeEnum enumType = (ValueTypeEnum) valueType;
            List<EnumValue> enumVals = enumType.getValues();
            for (EnumValue enumValue : enumVals) {
                kb.withDescribedToken(enumValue.getValue(), enumValue.getDescription());
            }
            kb.defaultsTo(defaultValues.toArray(new String[]{}));
            builder = kb;
        } else if (valueType instanceof ValueTypeString) {
            ValueTypeString stringType = (ValueTypeString) valueType;

            StringKeyBuilder kb = new StringKeyBuilder(internalCurrentValues, uniqueKey);
            kb.defaultsTo(defaultValues.toArray(new String[0]));
            // The separator is applied regardless of its value. The pattern is compiled only when
            // present, so a malformed pattern throws PatternSyntaxException here.
            kb.withValueSeparator(stringType.getValueSeparator());
            String pattern = stringType.getPattern();
            if (pattern != null) {
                kb.matching(Pattern.compile(pattern), stringType.getPatternDescription());
            }
            builder = kb;
        } else {
            // Fallback for unmatched value types: a string key with no defaults or checks, which
            // still receives the common settings below.
            StringKeyBuilder kb = new StringKeyBuilder(internalCurrentValues, uniqueKey);
            builder = kb;
        }

        // The common settings below apply to whichever builder the branches produced.
        String option = externalDefaultValue.getOption();
        String shortDescription = externalDefaultValue.getShortDescription();
        String longDescription = externalDefaultValue.getLongDescription();
        boolean mandatory = externalDefaultValue.isMandatory();
        ParameterGroupBean beanGroup = externalDefaultValue.getParameterGroup();
        // The bean's group is converted to an internal ParameterGroup before being attached.
        ParameterGroup group = AlgoParameterGroupBeanTransformer.createFrom(beanGroup);

        builder.describedAs(longDescription);
        builder.labelled(shortDescription);
        builder.withOptionKey(option);
        // Exactly one of mandatory or optional is set, following the bean's flag.
        if (mandatory) {
            builder.mandatory();
        } else {
            builder.optional();
        }
        builder.inGroup(group);

        // Both integers of the multiplicity pair are passed through in order.
        DoubleInt multiplicity = externalDefaultValue.getMultiplicity();
        builder.withMultiplicity(multiplicity.getInteger1(), multiplicity.getInteger2());

        // The key is built only after every builder setting has been applied.
        return builder.done();
    }


    /**
     * Converts every parameter bean of a workflow element's command into an internal Parameter,
     * keeping the bean map's keys. A missing command reference or a command that is not an
     * algorithm yields an empty internal object. Any bean that createInternalFrom rejects makes
     * the whole conversion throw.
     */
    public static WorkflowElementBeanParameterInternal createInternalFromExternal(
            WorkflowElementBeanParameterExternal externalParams) {
        ServerCommandReference workflowCommandReference =
                externalParams.getWorkflowCommandReference();
        if (workflowCommandReference == null) {
            return new WorkflowElementBeanParameterInternal();
        }
        ServerCommandParameters commandParams = workflowCommandReference.getCommandParameters();
        if (commandParams instanceof ServerCommandAlgoParameters algoCommandParams) {
            Map<String, AlgoParameterBean> abParams = algoCommandParams.getAlgoBeanParameters();
            HashMap<String, Parameter<?>> internalMap = new HashMap<>();
            Set<Map.Entry<String, AlgoParameterBean>> externals = abParams.entrySet();
            for (Map.Entry<String, AlgoParameterBean> external : externals) {
                AlgoParameterBean externalParam = external.getValue();
                Parameter<?> internalParam = createInternalFrom(externalParam);
                // The original map key is kept, not the parameter's option, so callers look
                // parameters up by the same names as the bean map.
                internalMap.put(external.getKey(), internalParam);
            }
            return WorkflowElementBeanParameterInternal.createFrom(internalMap);
        }
        return new WorkflowElementBeanParameterInternal();
    }

}
