/*
 * Converts client-side parameter beans into server-side parameter objects and parameter keys.
 * createInternalFrom chooses a factory method by the bean's value type and copies the option, both
 * descriptions, the value definition, the mandatory flag and the default values. For URL-typed
 * parameters, createFrom first turns the defaults into URL beans.
 * createInternalAlgoParameterKeyFrom chooses a typed key builder and sets its defaults and
 * type-specific limits, then applies the shared description, label, option key and mandatory flag
 * before building the key. Both public methods fetch the factory or builders on each call and keep
 * no instance state.
 */
package com.zalvevio.api.server.transformation;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactory;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactoryManager;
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
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterValueType;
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
import com.zalvevio.client.thin.model.constrain.ClcObjectTypeConstraint;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ClientAlgoParameterTransformer {

  /**
   * Message pieces for error output, filled once when the class loads. Indexes 1 and 0 wrap the
   * option name in the IllegalArgumentException text, and index 2 prefixes the class-loading error
   * message.
   */
  private static final String[] STRINGS = {
      decode( "" ), decode( "" ), decode( "" )
  };

  // Stored strings are XOR-masked with a rolling five-value key
  private static String decode( String masked ) {
    char[] chars = masked.toCharArray();
    for( int i = 0; i < chars.length; i++ ) {
      int mask;
      // The mask depends only on the character's position modulo 5, so the mask sequence repeats
      // every five characters. Because XOR undoes itself, running decode on its own output gives
      // back the input.
      switch( i % 5 ) {
        case 0:
          mask = 19;
          break;
        case 1:
          mask = 18;
          break;
        case 2:
          mask = 54;
          break;
        case 3:
          mask = 112;
          break;
        default:
          mask = 51;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    // Interning returns the canonical pooled instance, so equal decoded strings share one object.
    return new String( chars ).intern();
  }

  /**
   * Tests the value type against seven types in a fixed order and returns from the first match. If
   * one type ever extended another, the earlier check would win. Any other value type ends in an
   * IllegalArgumentException that names the option.
   */
  public Parameter<?> createInternalFrom( AlgoParameterBean bean ) {
    ParameterFactory pFactory = ParameterFactoryManager.getParameterFactory();

    final String option = bean.getOption();
    final String shortDescription = bean.getShortDescription();
    final String longDescription = bean.getLongDescription();
    // The value definition is read before any type check, so every bean needs one whatever its
    // value type.
    final String valueDef = bean.getValueDefinition().getDefinition();
    final boolean mandatory = bean.isMandatory();
    // The raw list goes to the factory unchanged as the defaults. Only the URL branch converts its
    // elements first.
    final List values = bean.getValues();

    AlgoParameterValueType valueType = bean.getValueType();
    if( valueType instanceof ValueTypeBoolean ) {
      return pFactory.createBooleanParameter( option, shortDescription, longDescription, pFactory.createParameterValueDefinition( valueDef ), mandatory, values );
    }

    if( valueType instanceof ValueTypeByte ) {
      return pFactory.createByteParameter( option, shortDescription, longDescription, pFactory.createParameterValueDefinition( valueDef ), mandatory, values );
    }

    if( valueType instanceof ValueTypeDouble ) {
      return pFactory.createDoubleParameter( option, shortDescription, longDescription, pFactory.createParameterValueDefinition( valueDef ), mandatory, values );
    }

    if( valueType instanceof ValueTypeInteger ) {
      return pFactory.createIntegerParameter( option, shortDescription, longDescription, pFactory.createParameterValueDefinition( valueDef ), mandatory, values );
    }

    if( valueType instanceof ValueTypeLong ) {
      return pFactory.createLongParameter( option, shortDescription, longDescription, pFactory.createParameterValueDefinition( valueDef ), mandatory, values );
    }

    if( valueType instanceof ValueTypeString ) {
      return pFactory.createStringParameter( option, shortDescription, longDescription, pFactory.createParameterValueDefinition( valueDef ), mandatory, values );
    }

    if( valueType instanceof ValueTypeClcUrl ) {
      // The unchecked cast is not checked at runtime. An element that is not a ClcUrlParameter
      // only fails with a ClassCastException inside createFrom's loop.
      return pFactory.createClcUrlParameter( option, shortDescription, longDescription, pFactory.createParameterValueDefinition( valueDef ), mandatory, createFrom( (List<ClcUrlParameter>)values ) );
    }

    throw new IllegalArgumentException( STRINGS[1] + option + STRINGS[0] );
  }

  /**
   * Builds one URL bean per entry, keeping the input order, into a list sized to the input. An
   * empty input gives an empty list, and a null input fails at values.size().
   */
  private List<ClcUrlBean> createFrom(List<ClcUrlParameter> values) {
    ParameterFactory pFactory = ParameterFactoryManager.getParameterFactory();
    List<ClcUrlBean> urls = new ArrayList<ClcUrlBean>(values.size());
    for( ClcUrlParameter clcUrlParameter : values ) {
      ClcUrlBean createClcUrl = pFactory.createClcUrl( clcUrlParameter.getResourceName(), clcUrlParameter.getClcUrl() );
      urls.add( createClcUrl );
    }

    return urls;
  }

  /**
   * Unlike createInternalFrom, this never throws for an unknown value type. It falls back to a
   * plain string key, and it covers more types, including object, file, genetic code, password and
   * enum.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public Key<?> createInternalAlgoParameterKeyFrom(AlgoParameters algoParameters, String optionKey, AlgoParameterBean algoParameterBean) {
    // Held as the raw base builder so the shared setters at the end can run on whichever typed
    // builder a branch chose.
    AbstractKeyBuilder builder = null;
    List<?> values = algoParameterBean.getValues();

    AlgoParameterValueType valueType = algoParameterBean.getValueType();

    if( valueType instanceof ValueTypeBoolean ) {
      BooleanKeyBuilder booleanKeyBuilder = new BooleanKeyBuilder( algoParameters, optionKey );
      // The typed array passed to toArray makes a default of the wrong class fail with an
      // ArrayStoreException here rather than later.
      booleanKeyBuilder.defaultsTo( values.toArray(new Boolean[]{}) );
      builder = booleanKeyBuilder;
    } else if( valueType instanceof ValueTypeByte ) {
      ValueTypeByte valueTypeByte = (ValueTypeByte) valueType;
      ByteKeyBuilder byteKeyBuilder = new ByteKeyBuilder( algoParameters, optionKey );
      // minMax is chained on the value defaultsTo returns, so the bounds apply to the same
      // builder.
      byteKeyBuilder.defaultsTo( values.toArray(new Byte[]{}) ).minMax( valueTypeByte.getMinimum(), valueTypeByte.getMaximum() );
      builder = byteKeyBuilder;
    } else if( valueType instanceof ValueTypeDouble ) {
      ValueTypeDouble valueTypeDouble = (ValueTypeDouble) valueType;
      DoubleKeyBuilder doubleKeyBuilder = new DoubleKeyBuilder( algoParameters, optionKey );
      // Each bound carries its own inclusive flag. For example, min 0 exclusive and max 1
      // inclusive accepts 1 but not 0.
      doubleKeyBuilder.defaultsTo( values.toArray(new Double[]{}) ).minMax( valueTypeDouble.getMin(), valueTypeDouble.isMinInclusive(), valueTypeDouble.getMax(), valueTypeDouble.isMaxInclusive() );
      builder = doubleKeyBuilder;
    } else if( valueType instanceof ValueTypeInteger ) {
      ValueTypeInteger valueTypeInteger = (ValueTypeInteger) valueType;
      IntegerKeyBuilder integerKeyBuilder = new IntegerKeyBuilder( algoParameters, optionKey );
      integerKeyBuilder.defaultsTo( values.toArray(new Integer[]{}) ).minMax( valueTypeInteger.getMin(), valueTypeInteger.getMax() );
      builder = integerKeyBuilder;
    } else if( valueType instanceof ValueTypeLong ) {
      ValueTypeLong valueTypeLong = (ValueTypeLong) valueType;
      LongKeyBuilder longKeyBuilder = new LongKeyBuilder( algoParameters, optionKey );
      longKeyBuilder.defaultsTo( values.toArray(new Long[]{}) ).minMax( valueTypeLong.getMin(), valueTypeLong.getMax() );
      builder = longKeyBuilder;
    } else if( valueType instanceof ValueTypeClcUrlObject ) {
      ValueTypeClcUrlObject objectType = (ValueTypeClcUrlObject) valueType;
      ClcObjectKeyBuilder objectKeyBuilder = new ClcObjectKeyBuilder( algoParameters, optionKey );
      // Each object-type constraint names a class to load and the subtype names allowed for it.
      // Every class that loads adds one allowed type to the key.
      for( ClcObjectTypeConstraint constraint : objectType.getClcObjectTypeConstraints().getObjectTypeConstraints() ) {
        try {
          ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
          // Loading uses the current thread's context class loader and initializes the class, so
          // its static initializers run here.
          Class<?> clazz = Class.forName( constraint.getAllowedObjectClassName(), true, contextClassLoader );
          List<String> allowedSubtypeNames = constraint.getAllowedSubtypeNames();
          objectKeyBuilder.allowedType(clazz , allowedSubtypeNames.toArray(new String[]{}));
        } catch (ClassNotFoundException e) {
          System.err.println( STRINGS[2] + optionKey );
          e.printStackTrace();
        }
      }
      // Object and file defaults go through the same URL-bean conversion as the URL parameters in
      // createInternalFrom.
      objectKeyBuilder.defaultsTo( createFrom( (List<ClcUrlParameter>) values ).toArray( new ClcUrlBean[] {} ) );
      builder = objectKeyBuilder;
    } else if( valueType instanceof ValueTypeClcUrlFile ) {
      ValueTypeClcUrlFile valueTypeClcUrlFile = (ValueTypeClcUrlFile) valueType;
      FileFilter fileFilter = valueTypeClcUrlFile.getFileFilter();
      ClcFileFilter clcFileFilter = new ClcFileFilter( fileFilter.getFileExtension(), fileFilter.getDescription() );
      FileKeyBuilder fileKeyBuilder = new FileKeyBuilder( algoParameters, optionKey );
      // The file filter is rebuilt from the client filter's extension and description and set
      // after the defaults.
      fileKeyBuilder.defaultsTo( createFrom( (List<ClcUrlParameter>) values ).toArray( new ClcUrlBean[] {} ) ).filter( clcFileFilter );
      builder = fileKeyBuilder;
    } else if( valueType instanceof ValueTypeGeneticCode ) {
      GeneticCodeKeyBuilder geneticCodeKeyBuilder = new GeneticCodeKeyBuilder(algoParameters, optionKey);
      geneticCodeKeyBuilder.defaultsTo( values.toArray(new String[]{}) );
      builder = geneticCodeKeyBuilder;
    } else if( valueType instanceof ValueTypePassword ) {
      // This branch sets no defaults, so the key gets only the shared settings below.
      builder = new GeneticCodeKeyBuilder(algoParameters, optionKey);
    } else if( valueType instanceof ValueTypeEnum ) {
      TokenKeyBuilder tokenKeyBuilder = new TokenKeyBuilder( algoParameters, optionKey );
      List<EnumValue> enumValues = ((ValueTypeEnum) valueType).getValues();
      for( EnumValue enumValue : enumValues ) {
        // Every enum value becomes a token with its description before the defaults are set.
        tokenKeyBuilder.withDescribedToken( enumValue.getValue(), enumValue.getDescription() );
      }
      tokenKeyBuilder.defaultsTo( values.toArray(new String[]{}) );
      builder = tokenKeyBuilder;
    } else if( valueType instanceof ValueTypeString ) {
      ValueTypeString valueTypeString = (ValueTypeString) valueType;
      StringKeyBuilder tmp = new StringKeyBuilder(algoParameters, optionKey);
      tmp.defaultsTo(values.toArray(new String[]{}));
      tmp.withValueSeparator( valueTypeString.getValueSeparator() );
      String pattern = valueTypeString.getPattern();
      // A pattern is applied only when one is given. Pattern.compile throws a
      // PatternSyntaxException for invalid syntax, which stops the key from being built.
      if( pattern != null ) {
        tmp.matching( Pattern.compile( pattern ), valueTypeString.getPatternDescription() );
      }
      builder = tmp;
    } else {
      builder = new StringKeyBuilder(algoParameters, optionKey);
    }


    // Set all the common key builder stuff
    String longDescription = algoParameterBean.getLongDescription();
    // The short description becomes the label and the long one the key's description. The variable
    // named description actually holds the option, which goes to withOptionKey.
    String label = algoParameterBean.getShortDescription();
    String description = algoParameterBean.getOption();
    boolean mandatory = algoParameterBean.isMandatory();
    builder.describedAs( longDescription );
    builder.labelled( label );
    builder.withOptionKey( description );
    // Exactly one of mandatory or optional is called. Both come before builder.done(), which turns
    // the collected settings into the returned key.
    if(mandatory)
      builder.mandatory();
    else
      builder.optional();
    // Build the key
    Key<?> key = builder.done();

    return key;
  }

}
