/*
 * Converts thin-client algorithm parameter beans into the server's internal Parameter and Key
 * objects. createInternalFrom turns one AlgoParameterBean into a Parameter, choosing the factory
 * method from the bean's value type. createInternalAlgoParameterKeyFrom instead fills a key
 * builder for that type and then applies the label, option, group and multiplicity settings that
 * every type shares. createInternalFromExternal runs each algo parameter of a workflow command
 * reference through createInternalFrom. createFrom turns URL parameters into ClcUrlBean lists for
 * both paths, and the methods share no state apart from the static logger.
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
import com.zalvevio.api.base.algorithm.parameter.keys.SampleIdKeyBuilder;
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
 * Static-only holder; the private constructor below keeps it from being instantiated.
 */
public class ClientAlgoParameterTransformer {

  /**
   * Written to only when a ClcObject type constraint names a class that cannot be loaded while a
   * key is being rebuilt.
   */
  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "ClientAlgoParameterTransformer");

  private ClientAlgoParameterTransformer() {
    // INTENTIONALLY LEFT EMPTY
  }

  /**
   * Builds an internal Parameter from a client bean. Option, short description and value
   * definition must be present, while the long description may be null and is passed on as is.
   * Value types other than the seven listed throw IllegalArgumentException, and the first
   * instanceof that matches decides the branch.
   */
  public static final Parameter<?> createInternalFrom(AlgoParameterBean bean) {
    // These checks throw IllegalArgumentException rather than NullPointerException, naming the
    // missing field in the message.
    requireNonNull(bean.getOption(), "Option");
    requireNonNull(bean.getShortDescription(), "Short description");
    requireNonNull(bean.getValueDefinition(), "ParameterValueDefinition");
    // The factory comes from ParameterFactoryManager on each call rather than being cached in this
    // class.
    final ParameterFactory parameterFactory = ParameterFactoryManager.getParameterFactory();
    final String option = bean.getOption();
    final String shortDescription = bean.getShortDescription();
    final String longDescription = bean.getLongDescription();
    final String valueDefinition = bean.getValueDefinition().getDefinition();
    final boolean mandatory = bean.isMandatory();
    // Raw list whose element type depends on the value type, such as Boolean values for a boolean
    // parameter or ClcUrlParameter entries for a URL parameter.
    final List parameterValues = bean.getValues();
    final AlgoParameterValueType valueType = bean.getValueType();
    // The definition string from the bean is handed to the factory, which turns it into the object
    // that each create call needs.
    final ParameterValueDefinition parameterValueDefinition = parameterFactory.createParameterValueDefinition(valueDefinition);
    final Parameter<?> createdParameter;
    if (valueType instanceof ValueTypeBoolean) {
      createdParameter = parameterFactory.createBooleanParameter(option, shortDescription, longDescription, parameterValueDefinition, mandatory, parameterValues);
    } else if (valueType instanceof ValueTypeByte) {
      createdParameter = parameterFactory.createByteParameter(option, shortDescription, longDescription, parameterValueDefinition, mandatory, parameterValues);
    } else if (valueType instanceof ValueTypeDouble) {
      createdParameter = parameterFactory.createDoubleParameter(option, shortDescription, longDescription, parameterValueDefinition, mandatory, parameterValues);
    } else if (valueType instanceof ValueTypeInteger) {
      createdParameter = parameterFactory.createIntegerParameter(option, shortDescription, longDescription, parameterValueDefinition, mandatory, parameterValues);
    } else if (valueType instanceof ValueTypeLong) {
      createdParameter = parameterFactory.createLongParameter(option, shortDescription, longDescription, parameterValueDefinition, mandatory, parameterValues);
    } else if (valueType instanceof ValueTypeString) {
      createdParameter = parameterFactory.createStringParameter(option, shortDescription, longDescription, parameterValueDefinition, mandatory, parameterValues);
    } else if (valueType instanceof ValueTypeClcUrl) {
      // URL values arrive as ClcUrlParameter objects and must become ClcUrlBean objects first; any
      // other element type in the list fails with ClassCastException inside createFrom.
      final List<ClcUrlBean> clcUrlBeans = createFrom(parameterValues);
      createdParameter = parameterFactory.createClcUrlParameter(option, shortDescription, longDescription, parameterValueDefinition, mandatory, clcUrlBeans);
    } else {
      throw new IllegalArgumentException("External parameter " + option + " is not supported");
    }

    // The role is optional, so a null role leaves whatever role the factory gave the parameter
    // untouched.
    final String role = bean.getRole();
    if (role != null) {
      createdParameter.setRole(role);
    }

    return createdParameter;
  }

  /**
   * Keeps input order and makes one ClcUrlBean per parameter from its resource name and URL. An
   * empty collection gives an empty list, and a null collection fails on the size call.
   */
  public static final List<ClcUrlBean> createFrom(final Collection<ClcUrlParameter> clcUrlParameters) {
    final ParameterFactory parameterFactory = ParameterFactoryManager.getParameterFactory();
    final List<ClcUrlBean> beans = new ArrayList<>(clcUrlParameters.size());
    for (ClcUrlParameter clcUrlParameter : clcUrlParameters) {
      beans.add(parameterFactory.createClcUrl(clcUrlParameter.getResourceName(), clcUrlParameter.getClcUrl()));
    }
    return beans;
  }


  /**
   * Rebuilds an algorithm key on the given AlgoParameters under the given name. The type-specific
   * builder gets its defaults and limits from the bean's values and value type. Unknown value
   * types fall back to a plain string key with no defaults rather than throwing, which is where
   * this differs from createInternalFrom.
   */
  public static final Key<?> createInternalAlgoParameterKeyFrom(AlgoParameters parameters, String name, AlgoParameterBean bean) {
    final List values = bean.getValues();
    final AlgoParameterValueType valueType = bean.getValueType();
    final AbstractKeyBuilder keyBuilder;
    if (valueType instanceof ValueTypeBoolean) {
      final BooleanKeyBuilder builder = new BooleanKeyBuilder(parameters, name);
      // toArray with a typed array throws ArrayStoreException if any value is not a Boolean. An
      // empty value list gives an empty default array. The same holds for the other numeric and
      // string branches.
      builder.defaultsTo((Boolean[]) values.toArray(new Boolean[0]));
      keyBuilder = builder;
    } else if (valueType instanceof ValueTypeByte) {
      final ValueTypeByte valueTypeByte = (ValueTypeByte) valueType;
      final ByteKeyBuilder builder = new ByteKeyBuilder(parameters, name);
      // The byte bounds come from the value type, so a bean with values {5} and limits 0 to 10
      // yields default 5 with that range.
      builder.defaultsTo((Byte[]) values.toArray(new Byte[0])).minMax(valueTypeByte.getMinimum(), valueTypeByte.getMaximum());
      keyBuilder = builder;
    } else if (valueType instanceof ValueTypeDouble) {
      final ValueTypeDouble valueTypeDouble = (ValueTypeDouble) valueType;
      final DoubleKeyBuilder doubleKeyBuilder = new DoubleKeyBuilder(parameters, name);
      // Unlike the integer and long branches, the double range also carries whether each end is
      // inclusive. For example, min 0.0 exclusive and max 1.0 inclusive accepts 1.0 but not 0.0.
      doubleKeyBuilder.defaultsTo((Double[]) values.toArray(new Double[0])).minMax(valueTypeDouble.getMin(), valueTypeDouble.isMinInclusive(), valueTypeDouble.getMax(), valueTypeDouble.isMaxInclusive());
      keyBuilder = doubleKeyBuilder;
    } else if (valueType instanceof ValueTypeInteger) {
      final ValueTypeInteger valueTypeInteger = (ValueTypeInteger) valueType;
      final IntegerKeyBuilder integerKeyBuilder = new IntegerKeyBuilder(parameters, name);
      integerKeyBuilder.defaultsTo((Integer[]) values.toArray(new Integer[0])).minMax(valueTypeInteger.getMin(), valueTypeInteger.getMax());
      keyBuilder = integerKeyBuilder;
    } else if (valueType instanceof ValueTypeLong) {
      final ValueTypeLong valueTypeLong = (ValueTypeLong) valueType;
      final LongKeyBuilder longKeyBuilder = new LongKeyBuilder(parameters, name);
      longKeyBuilder.defaultsTo((Long[]) values.toArray(new Long[0])).minMax(valueTypeLong.getMin(), valueTypeLong.getMax());
      keyBuilder = longKeyBuilder;
    } else if (valueType instanceof ValueTypeClcUrlObject) {
      final ClcObjectKeyBuilder clcObjectKeyBuilder = new ClcObjectKeyBuilder(parameters, name);
      final ValueTypeClcUrlObject valueTypeClcUrlObject = (ValueTypeClcUrlObject) valueType;
      // The constraint set is raw, so it is cast through Set to iterate it as
      // ClcObjectTypeConstraint.
      for (ClcObjectTypeConstraint constraint : (Set<ClcObjectTypeConstraint>) (Set) valueTypeClcUrlObject.getClcObjectTypeConstraints().getObjectTypeConstraints()) {
        try {
          // Each allowed class is loaded by name through the plugin class loader and initialized,
          // so classes that only plugins provide can still be resolved.
          clcObjectKeyBuilder.allowedType(Class.forName(constraint.getAllowedObjectClassName(), true, ApplicationContext.PLUGIN_CLASS_LOADER), (String[]) constraint.getAllowedSubtypeNames().toArray(new String[0]));
        } catch (ClassNotFoundException e) {
            // A class that cannot be found is logged and skipped, so the key is still built with
            // the remaining allowed types.
            LOGGER.error("Could not recreate internal Algo Key constraint for " + name, e);
        }
      }
      // URL defaults go through createFrom so that the builder receives ClcUrlBean objects.
      clcObjectKeyBuilder.defaultsTo(createFrom(values).toArray(new ClcUrlBean[0]));
      keyBuilder = clcObjectKeyBuilder;
    } else if (valueType instanceof ValueTypeClcUrlFile) {
      final ValueTypeClcUrlFile valueTypeClcUrlFile = (ValueTypeClcUrlFile) valueType;
      final FileFilter fileFilter = valueTypeClcUrlFile.getFileFilter();
      // The client file filter's extension and description are copied into the server-side
      // ClcFileFilter used by the key.
      final ClcFileFilter clcFileFilter = new ClcFileFilter(fileFilter.getFileExtension(), fileFilter.getDescription());
      final FileKeyBuilder fileKeyBuilder = new FileKeyBuilder(parameters, name);
      fileKeyBuilder.directoriesOnly(valueTypeClcUrlFile.isDirectoriesOnly());
      fileKeyBuilder.defaultsTo(createFrom(values).toArray(new ClcUrlBean[0])).filter(clcFileFilter);
      keyBuilder = fileKeyBuilder;
    } else if (valueType instanceof ValueTypeGeneticCode) {
      final GeneticCodeKeyBuilder builder = new GeneticCodeKeyBuilder(parameters, name);
      builder.defaultsTo((String[]) values.toArray(new String[0]));
      keyBuilder = builder;
    } else if (valueType instanceof ValueTypePassword) {
      // No defaults are applied for this value type.
      keyBuilder = new GeneticCodeKeyBuilder(parameters, name);
    } else if (valueType instanceof ValueTypeEnum) {
      final ValueTypeEnum enumType = (ValueTypeEnum) valueType;
      final TokenKeyBuilder key = new TokenKeyBuilder(parameters, name);
      // Each enum value becomes a described token before the defaults are set, so default strings
      // are added after the token set is complete.
      for (EnumValue value : (List<EnumValue>) (List) enumType.getValues()) {
        key.withDescribedToken(value.getValue(), value.getDescription());
      }
      key.defaultsTo((String[]) values.toArray(new String[0]));
      keyBuilder = key;
    } else if (valueType instanceof ValueTypeSampleId) {
      // Sample id keys take no defaults or limits from the bean.
      keyBuilder = new SampleIdKeyBuilder(parameters, name);
    } else if (valueType instanceof ValueTypeString) {
      final ValueTypeString valueTypeString = (ValueTypeString) valueType;
      final StringKeyBuilder builder = new StringKeyBuilder(parameters, name);
      builder.defaultsTo((String[]) values.toArray(new String[0]));
      // The separator is set on every string key, including when the value type returns null for
      // it.
      builder.withValueSeparator(valueTypeString.getValueSeparator());
      final String pattern = valueTypeString.getPattern();
      if (pattern != null) {
        // The pattern is compiled here, so an invalid regex from the client throws
        // PatternSyntaxException and no key is built.
        builder.matching(Pattern.compile(pattern), valueTypeString.getPatternDescription());
      }
      keyBuilder = builder;
    } else {
      keyBuilder = new StringKeyBuilder(parameters, name);
    }

    // The settings from here on apply to every branch above, including the fallback string key.
    final String option = bean.getOption();
    final String shortDescription = bean.getShortDescription();
    final String longDescription = bean.getLongDescription();
    final boolean mandatory = bean.isMandatory();
    // The client's parameter group bean is converted into the server-side ParameterGroup before it
    // is attached.
    final ParameterGroup parameterGroup = AlgoParameterGroupBeanTransformer.createFrom(bean.getParameterGroup());
    keyBuilder.describedAs(longDescription);
    keyBuilder.labelled(shortDescription);
    keyBuilder.withOptionKey(option);
    // Exactly one of mandatory or optional is always called, so the key's requirement state is set
    // explicitly in both cases.
    if (mandatory) {
      keyBuilder.mandatory();
    } else {
      keyBuilder.optional();
    }
    keyBuilder.inGroup(parameterGroup);
    // Multiplicity is read without a null check, so the bean must carry one; its two integers are
    // passed in order as the builder's multiplicity pair.
    final DoubleInt multiplicity = bean.getMultiplicity();
    keyBuilder.withMultiplicity(multiplicity.getInteger1(), multiplicity.getInteger2());
    // done() is called only after every setting above has been applied, so it produces the
    // finished key.
    return keyBuilder.done();
  }

  /**
   * Converts a workflow element's external parameters into internal ones. A missing command
   * reference, or command parameters that are not algo parameters, both give an empty
   * WorkflowElementBeanParameterInternal.
   */
  public static WorkflowElementBeanParameterInternal createInternalFromExternal(final WorkflowElementBeanParameterExternal workflowElementBeanParameterExternal) {
    final ServerCommandReference commandReference = workflowElementBeanParameterExternal.getWorkflowCommandReference();
    if (commandReference == null) {
      return new WorkflowElementBeanParameterInternal();
    } else {
      final ServerCommandParameters commandParameters = commandReference.getCommandParameters();
      if (commandParameters instanceof ServerCommandAlgoParameters) {
        final Map<String, AlgoParameterBean> algoBeanParameters = ((ServerCommandAlgoParameters) commandParameters).getAlgoBeanParameters();
        // The original parameter names are used as keys here. A bean of an unsupported type throws
        // out of createInternalFrom, and none of the parameters are returned.
        final Map<String, Parameter<?>> algoParameters = new HashMap<>();
        for (Map.Entry<String, AlgoParameterBean> entry : algoBeanParameters.entrySet()) {
          final Parameter<?> parameter = createInternalFrom(entry.getValue());
          algoParameters.put(entry.getKey(), parameter);
        }
        return WorkflowElementBeanParameterInternal.createFrom(algoParameters);
      } else {
        return new WorkflowElementBeanParameterInternal();
      }
    }
  }

  /**
   * Throws IllegalArgumentException with a message built from the given field name, for example
   * "Option cannot be null".
   */
  private static void requireNonNull(final Object value, final String name) {
    if (value == null) {
      throw new IllegalArgumentException(name + " cannot be null");
    }
  }
}
