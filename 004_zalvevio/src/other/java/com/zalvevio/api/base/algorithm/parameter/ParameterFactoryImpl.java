package com.zalvevio.api.base.algorithm.parameter;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.clcurl.ClcFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.base.util.clcurl.identifiers.ClcPersistenceEntry;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A factory with methods that can create different types of ParameterValueDefinitions and Parameters.
 */
public final class ParameterFactoryImpl implements ParameterFactory {
  
  /**
   * All typed create methods funnel through here, so the ClcBean check applies to every parameter.
   * It runs before construction, so no bean is ever built around a rejected definition. A null
   * description falls back to the name. Every caller passes a freshly built list, so the bean
   * never shares a list with the caller.
   */
  private <T> Parameter<T> createParameter(String id, String name, String description, ParameterValueDefinition<? super T> definition, boolean required, List<T> values, Class<T> type) {
    checkAuthenticity(definition);
    if (description == null) {
      return new ParameterBean<T>(id, name, name, definition, required, values, type);
    } else {
      return new ParameterBean<T>(id, name, description, definition, required, values, type);
    }
  }
  /**
   * Creates a Byte parameter with an initial value.
   * 
   * @param id - The persistent identifier, the primary key of the parameter. This identifier should be auto generated.
   * @param name - The name of the parameter.
   * @param description - A short description of the parameter.
   * @param definition - An implementation of {@link ParameterValueDefinition} that defines the parameter values.
   * If it s not one of the definitions created by this factory, the method will throw {@link IllegalArgumentException}.
   * @param required - A boolean that is <code>true</code> if the parameter is required.
   * @param value - A value to be used for the parameter.
   * @return A created byte parameter.
   * @throws IllegalArgumentException
   */
  public Parameter<Byte> createByteParameter(String id, String name, String description, ParameterValueDefinition<? super Byte> definition, boolean required, Byte value) {
    return createParameter(id, name, description, definition, required, cleanCopy(CreateList.of(value)), Byte.class);
  }
  
  /**
   * Creates a parameter whose values are {@link java.lang.Byte} numbers.
   * 
   * @param id - The persistent identifier, the primary key of the parameter. This identifier should be auto generated.
   * @param name - The name of the parameter.
   * @param description - A short description of the parameter.
   * @param definition - An implementation of {@link ParameterValueDefinition} that defines the parameter values.
   * If it s not one of the definitions created by this factory, the method will throw {@link IllegalArgumentException}.
   * @param required - A boolean that is <code>true</code> if the parameter is required.
   * @param values - A list of values to be used for the parameter. 
   * @return A parameter of Bytes.
   * @throws IllegalArgumentException
   */
  @Override
  public Parameter<Byte> createByteParameter(String id, String name, String description, ParameterValueDefinition<? super Byte> definition, boolean required, List<Byte> values) {
    return createParameter(id, name, description, definition, required, cleanCopy(values), Byte.class);
  }
  
  /**
   * Delivers a clean copy of the list.
   * Any null values in the argument "values" will be left out.
   * 
   * @param values - The values to copy, may be null or empty.
   * @return A new list with the non-null values.
   */
  private <T> List<T> cleanCopy(List<T> values) {
    if (Null.isEmpty(values)) {
      return new ArrayList<T>();
    }
    List<T> returnList = new ArrayList<T>();
    for (T v : values) {
      if (v != null) {
        returnList.add(v);
      }
    }
    return returnList;
  }
  
  /**
   * Creates a parameter whose values are {@link java.lang.Integer} numbers.
   *
   * @param id - The persistent identifier, the primary key of the parameter. This identifier should be auto generated.
   * @param name - The name of the parameter.
   * @param description - A short description of the parameter.
   * @param definition - An implementation of {@link ParameterValueDefinition} that defines the parameter values.
   * If it s not one of the definitions created by this factory, the method will throw {@link IllegalArgumentException}.
   * @param required - A boolean that is <code>true</code> if the parameter is required.
   * @param values - A list of values to be used for the parameter. 
   * @return A created integer parameter.
   * @throws IllegalArgumentException
   */
   @Override
   public Parameter<Integer> createIntegerParameter(String id, String name, String description, ParameterValueDefinition<? super Integer> definition, boolean required, List<Integer> values) {
    return createParameter(id, name, description, definition, required, cleanCopy(values), Integer.class);
  }
  
  /**
   * Creates an Integer parameter with an initial value.
   * 
   * @param id - The persistent identifier, the primary key of the parameter. This identifier should be auto generated.
   * @param name - The name of the parameter.
   * @param description - A short description of the parameter.
   * @param definition - An implementation of {@link ParameterValueDefinition} that defines the parameter values.
   * If it s not one of the definitions created by this factory, the method will throw {@link IllegalArgumentException}.
   * @param required - A boolean that is <code>true</code> if the parameter is required.
   * @param value - A value to be used for the parameter.
   * @return A created integer parameter.
   * @throws IllegalArgumentException
   */
  @Override
  public Parameter<Integer> createIntegerParameter(String id, String name, String description, ParameterValueDefinition<? super Integer> definition, boolean required, Integer value) {
    return createParameter(id, name, description, definition, required, cleanCopy(CreateList.of(value)), Integer.class);
  }
  
  /**
   * Creates a Long parameter with an initial value.
   * 
   * @param id - The persistent identifier, the primary key of the parameter. This identifier should be auto generated.
   * @param name - The name of the parameter.
   * @param description - A short description of the parameter.
   * @param definition - An implementation of {@link ParameterValueDefinition} that defines the parameter values.
   * If it s not one of the definitions created by this factory, the method will throw {@link IllegalArgumentException}.
   * @param required - A boolean that is <code>true</code> if the parameter is required.
   * @param value - A value to be used for the parameter.
   * @return A created long parameter.
   * @throws IllegalArgumentException
   */
  @Override
  public Parameter<Long> createLongParameter(String id, String name, String description, ParameterValueDefinition<? super Long> definition, boolean required, Long value) {
    return createParameter(id, name, description, definition, required, cleanCopy(CreateList.of(value)), Long.class);
  }
  
  /**
   * Creates a Long parameter whose values are {@link java.lang.Long} numbers.
   *
   * @param id - The persistent identifier, the primary key of the parameter. This identifier should be auto generated.
   * @param name - The name of the parameter.
   * @param description - A short description of the parameter.
   * @param definition - An implementation of {@link ParameterValueDefinition} that defines the parameter values.
   * If it s not one of the definitions created by this factory, the method will throw {@link IllegalArgumentException}.
   * @param required - A boolean that is <code>true</code> if the parameter is required.
   * @param values - A list of values to be used for the parameter. 
   * @return A created long parameter.
   * @throws IllegalArgumentException
   */
  
  @Override
  public Parameter<Long> createLongParameter(String id, String name, String description, ParameterValueDefinition<? super Long> definition, boolean required, List<Long> values) {
    return createParameter(id, name, description, definition, required, cleanCopy(values), Long.class);
  }
  
  /**
   * Creates a parameter without values, whose values are {@link ClcUrlBean} URLs.
   * 
   * @param id - The persistent identifier, the primary key of the parameter. This identifier should be auto generated.
   * @param name - The name of the parameter.
   * @param description - A short description of the parameter.
   * @param definition - An implementation of {@link ParameterValueDefinition} that defines the parameter values.
   * If it s not one of the definitions created by this factory, the method will throw {@link IllegalArgumentException}.
   * @param required - A boolean that is <code>true</code> if the parameter is required.
   * @return A parameter whose values are {@link ClcUrlBean} URLs.
   * @throws IllegalArgumentException
   */
  @Override
  public Parameter<ClcUrlBean> createEmptyClcUrlParameter(String id, String name, String description, ParameterValueDefinition<? super ClcUrlBean> definition, boolean required) {
    checkAuthenticity(definition);
    return createParameter(id, name, description, definition, required, new ArrayList<ClcUrlBean>(), ClcUrlBean.class);
  }
  
  /**
   * Creates a parameter whose values are {@link ClcUrlBean} URLs.
   * 
   * @param id - The persistent identifier, the primary key of the parameter. This identifier should be auto generated.
   * @param name - The name of the parameter.
   * @param description - A short description of the parameter.
   * @param definition - An implementation of {@link ParameterValueDefinition} that defines the parameter values.
   * If it s not one of the definitions created by this factory, the method will throw {@link IllegalArgumentException}.
   * @param required - A boolean that is <code>true</code> if the parameter is required.
   * @param values - A list of values to be used for the parameter.
   * @return A parameter whose values are {@link ClcUrlBean} URLs.
   * @throws IllegalArgumentException
   */
  @Override
  public Parameter<ClcUrlBean> createClcUrlParameter(String id, String name, String description, ParameterValueDefinition<? super ClcUrlBean> definition, boolean required, List<ClcUrlBean> values) {
    checkAuthenticity(definition);
    return createParameter(id, name, description, definition, required, cleanCopy(values), ClcUrlBean.class);
  }
  
  
  /**
   * Creates a URL parameter with an initial value.
   * 
   * @param id - The persistent identifier, the primary key of the parameter. This identifier should be auto generated.
   * @param name - The name of the parameter.
   * @param description - A short description of the parameter.
   * @param valueType - An implementation of {@link ParameterValueDefinition} that defines the parameter values.
   * If it s not one of the definitions created by this factory, the method will throw {@link IllegalArgumentException}.
   * @param required - A boolean that is <code>true</code> if the parameter is required.
   * @param value - A {@link ClcUrlBean} used as the initial value.
   * @return A URL parameter with an initial value.
   * @throws IllegalArgumentException
   */
  @Override
  public Parameter<ClcUrlBean> createClcUrlParameter(String id, String name, String description, ParameterValueDefinition<? super ClcUrlBean> valueType, boolean required, ClcUrlBean value) {
    checkAuthenticity(valueType);
    return createParameter(id, name, description, valueType, required, cleanCopy(CreateList.of(value)), ClcUrlBean.class);
  }
  
  
  
  /**
   * Creates a parameter whose values are {@link java.lang.String Strings}.
   * 
   * @param id - The persistent identifier, the primary key of the parameter. This identifier should be auto generated.
   * @param name - The name of the parameter.
   * @param description - A short description of the parameter.
   * @param definition - An implementation of {@link ParameterValueDefinition} that defines the parameter values.
   * If it s not one of the definitions created by this factory, the method will throw {@link IllegalArgumentException}.
   * @param required - A boolean that is <code>true</code> if the parameter is required.
   * @param values - A list of values to use for the parameter.
   * @return A string parameter.
   * @throws IllegalArgumentException
   */
  @Override
  public Parameter<String> createStringParameter(String id, String name, String description, ParameterValueDefinition<? super String> definition, boolean required, List<String> values) {
    return createParameter(id, name, description, definition, required, cleanCopy(values), String.class);
  }
  /**
   * Creates a string parameter with an initial value.
   * 
   * @param id - The persistent identifier, the primary key of the parameter. This identifier should be auto generated.
   * @param name - The name of the parameter.
   * @param description - A short description of the parameter.
   * @param definition - An implementation of {@link ParameterValueDefinition} that defines the parameter values.
   * If it s not one of the definitions created by this factory, the method will throw {@link IllegalArgumentException}.
   * @param required - A boolean that is <code>true</code> if the parameter is required.
   * @param value - The initial value of the parameter.
   * @return A string parameter with an initial value.
   * @throws IllegalArgumentException
   */
  @Override
  public Parameter<String> createStringParameter(String id, String name, String description, ParameterValueDefinition<? super String> definition, boolean required, String value) {
    return createParameter(id, name, description, definition, required, cleanCopy(CreateList.of(value)), String.class);
  }
  
  /**
   * Creates a parameter whose values are {@link java.lang.Boolean Booleans}.
   * 
   * @param id - The persistent identifier, the primary key of the parameter. This identifier should be auto generated.
   * @param name - The name of the parameter.
   * @param description - A short description of the parameter.
   * @param definition - An implementation of {@link ParameterValueDefinition} that defines the parameter values.
   * If it s not one of the definitions created by this factory, the method will throw {@link IllegalArgumentException}.
   * @param required - A boolean that is <code>true</code> if the parameter is required.
   * @param values - A list of values for the parameter.
   * @return A boolean parameter.
   * @throws IllegalArgumentException
   */
  @Override
  public Parameter<Boolean> createBooleanParameter(String id, String name, String description, ParameterValueDefinition<? super Boolean> definition, boolean required, List<Boolean> values) {
    return createParameter(id, name, description, definition, required, cleanCopy(values), Boolean.class);
  }
  
  /**
   * Creates a boolean parameter with an initial value.
   * 
   * @param id - The persistent identifier, the primary key of the parameter. This identifier should be auto generated.
   * @param name - The name of the parameter.
   * @param description - A short description of the parameter.
   * @param definition - An implementation of {@link ParameterValueDefinition} that defines the parameter values.
   * If it s not one of the definitions created by this factory, the method will throw {@link IllegalArgumentException}.
   * @param required - A boolean that is <code>true</code> if the parameter is required.
   * @param value - The initial value of the parameter. 
   * @return A boolean parameter with an initial value.
   * @throws IllegalArgumentException
   */
  @Override
  public Parameter<Boolean> createBooleanParameter(String id, String name, String description, ParameterValueDefinition<? super Boolean> definition, boolean required, Boolean value) {
    return createParameter(id, name, description, definition, required, cleanCopy(CreateList.of(value)), Boolean.class);
  }
  
  /**
   * Creates a parameter whose values are {@link java.lang.Double Doubles}.
   * 
   * @param id - The persistent identifier, the primary key of the parameter. This identifier should be auto generated.
   * @param name - The name of the parameter.
   * @param description - A short description of the parameter.
   * @param definition - An implementation of {@link ParameterValueDefinition} that defines the parameter values.
   * If it s not one of the definitions created by this factory, the method will throw {@link IllegalArgumentException}.
   * @param required - A boolean that is <code>true</code> if the parameter is required.
   * @param values - A list of values to be used for the parameter. 
   * @return A created double parameter.
   * @throws IllegalArgumentException
   */
  @Override
  public Parameter<Double> createDoubleParameter(String id, String name, String description, ParameterValueDefinition<? super Double> definition, boolean required, List<Double> values) {
    return createParameter(id, name, description, definition, required, cleanCopy(values), Double.class);
    
  }
  
  /**
   * Creates a double parameter with an initial value.
   * 
   * @param id - The persistent identifier, the primary key of the parameter. This identifier should be auto generated.
   * @param name - The name of the parameter.
   * @param description - A short description of the parameter.
   * @param definition - An implementation of {@link ParameterValueDefinition} that defines the parameter values.
   * If it s not one of the definitions created by this factory, the method will throw {@link IllegalArgumentException}.
   * @param required - A boolean that is <code>true</code> if the parameter is required.
   * @param value - The initial value of the parameter.
   * @return A double parameter with an initial value.
   * @throws IllegalArgumentException
   */
  
  public Parameter<Double> createDoubleParameter(String id, String name, String description, ParameterValueDefinition<? super Double> definition, boolean required, Double value) {
    return createParameter(id, name, description, definition, required, cleanCopy(CreateList.of(value)), Double.class);
  }

  /**
   * Checks if a {@link ParameterValueDefinition Value Definition} is instance of {@link ClcBean}. 
   * If that is not the case, an {@link IllegalArgumentException} is thrown.
   * 
   * @param definition - The value definition to check.
   */
  private void checkAuthenticity(ParameterValueDefinition<?> definition) {
    if (!(definition instanceof ClcBean)) {
      String msg = ParameterMessageTools.getNotAuthenticString(ParameterValueDefinition.class, ParameterFactory.class);
      throw new IllegalArgumentException(msg);
    }
  }
  
  /**
   * Creates a SimpleParameterValueDefinition with the given name. The SimpleParameterValueDefinition should be used as a last resort. 
   * Preferrably a more specific Definition should be chosen. 
   *
   * @param definition - A name that describes the type. 
   * For example User, Reference or the name of an Enum.
   * @return A simple parameter value definition with the given name.
   */
  @Override
  public ParameterValueDefinition<Object> createParameterValueDefinition(String definition) {
    return new SimpleParameterValueDefinitionBean<Object>(definition);
  }
  
  /**
   * Creates an EnumParameterValueDefinition for the provided Enum in the form of a Class. 
   *
   * @param <E> - The Enum to use as values in the definition.
   * @param enumClass - The Enum in the form of a Class to use as values in the definition.
   * @return An Enum parameter value definition for the provided Enum.
   */
  public <E extends Enum<E>> ParameterValueDefinition<String> createEnumParameterValueDefinition(Class<E> enumClass) {
    return new EnumParameterValueDefinition(enumClass);
  }
  
  /**
   * Creates an IntegerVDefinition with the predefined bounds.
   * 
   * @param min - The lowest value allowed.
   * @param max - The greatest value allowed.
   * @return An integer value definition with the predefined bounds.
   */
  @Override
  public ParameterValueDefinition<Integer> createIntegerParameterValueDefinition(Integer min, Integer max) {
    return new IntegerParameterValueDefinitionBean(min, max);
  }
  
  /**
   * Creates a LongVDefinition with the predefined bounds.
   * 
   * @param min - The lowest value allowed.
   * @param max - The greatest value allowed.
   * @return A long value definition with the predefined bounds.
   */
  @Override
  public ParameterValueDefinition<Long> createLongParameterValueDefinition(Long min, Long max) {
    return new LongParameterValueDefinitionBean(min, max);
  }
  
  /**
   * Creates an BooleanVDefinition.
   *
   * @return A boolean value definition with true and false.
   */
  @Override
  public ParameterValueDefinition<Boolean> createBooleanParameterValueDefinition() {
    return new BooleanParameterValueDefinition();
  }
  
  /**
   * Creates a SimpleParameterValueDefinition. The SimpleParameterValueDefinition should be used as a last resort. 
   * Preferrably a more specific Definition should be chosen. 
   * The name of the type will be set to "String".
   *
   * @return A String simple value definition. 
   */
  @Override
  public ParameterValueDefinition<String> createStringParameterValueDefinition() {
    return new SimpleParameterValueDefinitionBean<String>("String");
  }
  
  /**
   * Creates a SimpleParameterValueDefinition with the given name. The SimpleParameterValueDefinition is appropriate when 
   * another more specific parameter value definition is not desired, or not available.
   *
   * @param definition - The name of the type. For example User, Reference or the the name of an Enum.
   * @return A String simple value definition.
   */
  @Override
  public ParameterValueDefinition<String> createStringParameterValueDefinition(String definition) {
    return new SimpleParameterValueDefinitionBean<String>(definition);
  }
  
  /**
   * Creates a DoubleVDefinition with the provided bounds.
   * 
   * @param min - The lowest value allowed.
   * @param minInclusive - <code>true</code> if min may be inclusively part of the allowed value set.
   * @param max - The greatest value allowed.
   * @param maxInclusive - <code>true</code> if max may be inclusively part of the allowed value set.
   * @return A double value definition with the provided bounds.
   */
  public ParameterValueDefinition<Double> createDoubleParameterValueDefinition(Double min, boolean minInclusive, Double max, boolean maxInclusive) {
    return new DoubleParameterValueDefinitionBean(min, minInclusive, max, maxInclusive);    
  }
  
  
  /**
   * Returns a Value definition for a {@link ClcUrlBean}.
   * 
   * @param definition - The name of the type.
   * @return A simple value definition for URLs.
   */
  @Override
  public ParameterValueDefinition<ClcUrlBean> createUrlValueDefinition(String definition) {
	  return new SimpleParameterValueDefinitionBean<ClcUrlBean>(definition);
  }

  /**
   * Returns a ClcUrlBean that represents the provided {@link ClcObject}.
   * @param clcObject - The clcObject for which a URL should be created. 
   * @return a {@link ClcUrlBean} representing the provided clcObject, or null if no URL could be made for it. 
   */
  @Override
  public ClcUrlBean createClcUrl(ClcObject clcObject) {
    if (clcObject == null) {
      throw new IllegalArgumentException("clcObject cannot be null. Use the method createEmptyClcUrlParameter() instead.");
    }
    ClcObjectUrl url = ClcUrlFactory.getObjectUrl(clcObject);
    if (url == null) {
      return null;
    }
    String clcUrlAsString = url.asString();
    return new ClcUrlBeanImpl(clcObject.getName(), clcUrlAsString, clcObject);
  }

  /**
   * Creates and returns a URL to a local or server file.
   * The url contains the absolute file path.
   * 
   * @param absoluteFilePath - The absolute path for the file that URL must be for.
   * @param urlName - The name that the returned URL should have. 
   * @param isLocal - true if the file references by this URL is on the local file system. False, if it is on a server.
   * @return a URL to the file.
   * 
   */
  public ClcUrlBean createClcUrl(String absoluteFilePath, String urlName, boolean isLocal) {
    ClcFileUrl url = null;
    if (isLocal) {
      url = ClcUrlFactory.getLocalFileUrl(absoluteFilePath);
    } else {
      url = ClcUrlFactory.getServerFileUrl(absoluteFilePath);
    }
    
    String clcUrlAsString = url.asString();
    return new ClcUrlBeanImpl(urlName, clcUrlAsString);
  }

  /**
   * Same as the path overload, with the URL named after the file's own name. The absolute path is
   * used, so a relative File is resolved against the current working directory.
   */
  @Override
  public ClcUrlBean createClcUrl(File file, boolean isLocal) {
    ClcFileUrl url = null;
    if (isLocal) {
      url = ClcUrlFactory.getLocalFileUrl(file.getAbsolutePath());
    } else {
      url = ClcUrlFactory.getServerFileUrl(file.getAbsolutePath());
    }
    
    String clcUrlAsString = url.asString();
    return new ClcUrlBeanImpl(file.getName(), clcUrlAsString);
  }

  /**
   * Only file URLs are handled: an object URL fails the ClcFileUrl cast with ClassCastException,
   * and an unparsable string throws InvalidClcUrlException.
   */
  @Override
  public File getFileFromUrl(ClcUrlBean clcUrlBean) throws InvalidClcUrlException {
    ClcUrl url = ClcUrlFactory.createClcUrl(clcUrlBean.getUrl());
    return ClcUrlFactory.getFileFrom((ClcFileUrl)url);
  }

  /**
   * Unlike the other overloads, the second argument is stored as the URL string exactly as given,
   * with no conversion through ClcUrlFactory.
   */
  @Override
  public ClcUrlBean createClcUrl(String name, String absolutePath) {
    return new ClcUrlBeanImpl(name, absolutePath);
  }

  /**
   * Resolves the persistence id without throwing. A bean that already carries a persistence
   * structure answers from it directly. Otherwise the URL string is parsed, and only object URLs
   * are looked up. A file URL or an unparsable string gives null instead of an exception.
   */
  @Override
  public String getPersistenceIdFromUrl(ClcUrlBean clcUrlBean, ApplicationContext applicationContext) {
    try {
      if (clcUrlBean instanceof ClcUrlBeanImpl) {
        if (((ClcUrlBeanImpl)clcUrlBean).getPersistenceStructure() != null) {
          return ((ClcUrlBeanImpl)clcUrlBean).getPersistenceStructure().getId();
        }
      }

      ClcUrl url = ClcUrlFactory.createClcUrl(clcUrlBean.getUrl());
      if (!(url instanceof ClcObjectUrl)) {
        return null;
      }
      ClcObjectUrl clcObjectUrl = (ClcObjectUrl)url;
      // ask persistence id
      String persistenceID = ClcUrlFactory.getPersistenceIdFrom(applicationContext, clcObjectUrl);
      return persistenceID;
    } catch (InvalidClcUrlException e) {
      return null;
    }
  }

  /**
   * Only ClcUrlBeanImpl is accepted; any other ClcUrlBean implementation fails the cast below with
   * ClassCastException. A persistence structure stored in the bean takes priority over parsing and
   * looking up the URL string.
   */
  @Override
  public ClcObject getClcObjectFromUrl(ClcUrlBean clcUrlBean,
      ApplicationContext applicationContext) throws PersistenceException, InvalidClcUrlException, AuthenticationFailureException {
    ClcUrlBeanImpl clcUrlBeanImpl = (ClcUrlBeanImpl)clcUrlBean;
    PersistenceStructure persistenceStructure = clcUrlBeanImpl.getPersistenceStructure();
    if (persistenceStructure != null) {
      // A ClcObject is resolved to its object holder
      if (persistenceStructure instanceof ClcObject) {
        persistenceStructure = ((ClcObject)persistenceStructure).getObjectHolder();
      }

      try {
        return (ClcObject)persistenceStructure.getObject();
      } catch (PersistenceExceptionUnchecked e){
        ClcUrl url = ClcUrlFactory.createClcUrl(clcUrlBeanImpl.getUrl());
        ClcPersistenceEntry persistenceEntry = (ClcPersistenceEntry)((ClcObjectUrl)url).getResource();
        if ("NON_PERSISTENT".equals(persistenceEntry.getPersistenceModel())) {
          throw new PersistenceException(persistenceStructure.getName() + " seems to have been garbage collected", e);
        } else {
          throw new PersistenceException(persistenceStructure.getName() + " no longer exists. It has probably been deleted", e);
        }
      }
    }
    
    // No stored structure, so the object is located through the application context. The URL must
    // be an object URL, or the cast throws ClassCastException.
    ClcUrl url = ClcUrlFactory.createClcUrl(clcUrlBeanImpl.getUrl());
    persistenceStructure = ClcUrlFactory.getPersistenceStructureFrom(applicationContext, (ClcObjectUrl)url);
    // A missing or recycled structure yields null rather than an exception, so callers must handle
    // null as well as the declared exceptions.
    if (persistenceStructure == null || PersistenceUtil.isRecycled(persistenceStructure)) {
      return null;
    }
    return (ClcObject)persistenceStructure.getObject();
  }
  
  /**
   * Creates a ParameterValueDefinition based of Byte min (inclusive), Byte max (inclusive).
   * 
   * @param min - The inclusive lower bound for the created ParameterValueDefinition.
   * @param max - The inclusive upper bound for the created ParameterValueDefinition.
   * @return a ParameterValueDefinition with the given values as parameter value bounds.
   */
  public ParameterValueDefinition<Byte> createByteParameterValueDefinition(Byte min, Byte max){
    return new IntegerParameterValueDefinitionBean(Null.asUnsignedInteger(min), Null.asUnsignedInteger(max));
  }
  
  /**
   * Creates a ParameterValueDefinition based of the most extreme values for {@link Integer}.
   * 
   * @return a ParameterValueDefinition with the most extreme values for Integer.
   */
  public ParameterValueDefinition<Integer> createIntegerParameterValueDefinition(){
    return createIntegerParameterValueDefinition(Integer.MIN_VALUE, Integer.MAX_VALUE);
  }
  
  /**
   * Creates a ParameterValueDefinition based of the most extreme values for {@link Byte}.
   * 
   * @return a ParameterValueDefinition with the most extreme values for Byte.
   */
  public ParameterValueDefinition<Byte> createByteParameterValueDefinition(){
    return createByteParameterValueDefinition(Byte.MIN_VALUE, Byte.MAX_VALUE);
  }
  
  /**
   * Creates a ParameterValueDefinition based of the most extreme values for {@link Long}.
   * 
   * @return a ParameterValueDefinition with the most extreme values for Long.
   */
  public ParameterValueDefinition<Long> createLongParameterValueDefinition(){
    return createLongParameterValueDefinition(Long.MIN_VALUE, Long.MAX_VALUE);
  }
  
  /**
   * Creates a ParameterValueDefinition based of the most extreme values for {@link Double}.
   * 
   * @return a ParameterValueDefinition with the most extreme values for Double.
   */
  public ParameterValueDefinition<Double> createDoubleParameterValueDefinition(){
    // Double.MIN_VALUE is the smallest positive value, so the lowest value is -Double.MAX_VALUE
    return createDoubleParameterValueDefinition(-Double.MAX_VALUE, true, Double.MAX_VALUE, true);
  }

  /**
   * Creates a parameter whose values are {@link ClcUrlBean} URLs to the given {@link ClcObject}s.
   * 
   * @param id - The persistent identifier, the primary key of the parameter. This identifier should be auto generated.
   * @param name - The name of the parameter.
   * @param description - A short description of the parameter.
   * @param definition - An implementation of {@link ParameterValueDefinition} that defines the parameter values.
   * If it s not one of the definitions created by this factory, the method will throw {@link IllegalArgumentException}.
   * @param required - A boolean that is <code>true</code> if the parameter is required.
   * @param clcObjects - The objects to create URLs for. If none are given, an empty parameter is created.
   * @return A parameter whose values are {@link ClcUrlBean} URLs.
   * @throws IllegalArgumentException
   */
  public Parameter<ClcUrlBean> createClcUrlParameter(String id, String name, String description, ParameterValueDefinition<? super ClcUrlBean> definition, boolean required, ClcObject... clcObjects) {
    List<ClcUrlBean> values = new ArrayList<ClcUrlBean>();
    // && binds tighter than ||, so this reads isEmpty || (length == 1 && [0] == null).
    // Short-circuiting keeps a null array from reaching the length check.
    if (Null.isEmpty(clcObjects) || clcObjects.length == 1 && clcObjects[0] == null) {
      return createEmptyClcUrlParameter(id, name, description, definition, required);
    } else {
      for (ClcObject fileObject : clcObjects) {
        values.add(createClcUrl(fileObject));
      }
      return createClcUrlParameter(id, name, description, definition, required, values);
    }
  }
  
  
  
    
}
