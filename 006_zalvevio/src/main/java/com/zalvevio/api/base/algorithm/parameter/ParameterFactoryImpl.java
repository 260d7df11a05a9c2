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
 * This is a factory that can instantiate various Parameter related objects.
 */
public final class ParameterFactoryImpl implements ParameterFactory
{
  /**
   * Every public creator ends here. The definition check runs before anything is built, so a
   * definition not implementing ClcBean throws IllegalArgumentException and no bean is made.
   */
  private <T> Parameter<T> createParameter(
      String option, 
      String shortDescription, 
      String longDescription,
      ParameterValueDefinition<? super T> parameterValueDefinition, 
      boolean mandatory, 
      List<T> values,
      Class<T> clazz)
  {
    checkAuthenticity(parameterValueDefinition);
    // A null long description is replaced by the short one, so the bean always gets a long
    // description when a short one was given.
    if (longDescription == null) {
      return new ParameterBean<T>(option,shortDescription,shortDescription,parameterValueDefinition,mandatory, values,clazz);
    } else {
      return new ParameterBean<T>(option,shortDescription,longDescription,parameterValueDefinition,mandatory, values,clazz);
    }
  }
  
  /**
   * Convenience method for creating a Byte parameter with a
   * single value
   * 
   * @param option
   *          The command line option that can be used when specifying a value
   *          for this parameter during command line invocation of the algorithm
   *          e.g. save.De novo Alignment.review alignment
   * @param shortDescription
   *          A short single line description of what the parameter does
   * @param longDescription
   *          A description that might span more than one line describing what
   *          the parameter does
   * @param parameterValueDefinition
   *          A description of what kind of value this parameter can take
   * @param mandatory
   *          Whether a value must be supplied for this parameter
   * @param value
   *          The actual value that this parameter takes. This value must match
   *          the parameterValueDefinition
   * @return A Parameter with the parameterName described according to the rules
   *         in parameterValueDefinition, which can either be mandatory or
   *         optional
   */
  public Parameter<Byte> createByteParameter(
      String option, 
      String shortDescription, 
      String longDescription,
      ParameterValueDefinition<? super Byte> parameterValueDefinition, 
      boolean mandatory,
      Byte value)
  {
    // Any null element is removed by cleanCopy, so a null value gives a parameter with an empty
    // value list rather than one holding null.
    List<Byte> values = CreateList.of(value);
    return createParameter(option, shortDescription, longDescription, parameterValueDefinition, mandatory,cleanCopy(values),Byte.class); 
  }

  /**
   * Convenience method for creating a Byte parameter with a list of possible
   * values
   * 
   * @param option
   *          The command line option that can be used when specifying a value
   *          for this parameter during command line invocation of the algorithm
   *          e.g. save.De novo Alignment.review alignment
   * @param shortDescription
   *          A short single line description of what the parameter does
   * @param longDescription
   *          A description that might span more than one line describing what
   *          the parameter does
   * @param parameterValueDefinition
   *          A description of what kind of value this parameter can take
   * @param mandatory
   *          Whether a value must be supplied for this parameter
   * @param values
   *          A list of distinct values that this parameter can take. Each of
   *          the values in this list must match the parameterValueDefinition
   * @return A Parameter with the parameterName described according to the rules
   *         in parameterValueDefinition, which can either be mandatory or
   *         optional
   */
  @Override
  public Parameter<Byte> createByteParameter(
      String option, 
      String shortDescription, 
      String longDescription,
      ParameterValueDefinition<? super Byte> parameterValueDefinition, 
      boolean mandatory,
      List<Byte> values)
  {
    return createParameter(option, shortDescription, longDescription, parameterValueDefinition, mandatory,cleanCopy(values),Byte.class); 
  }

  /**
   * Always returns a new ArrayList, so the bean never shares the caller's list and later changes
   * to that list do not reach it. Order and duplicates are kept and only null elements are
   * dropped. For example, [3, null, 3] becomes [3, 3].
   */
  private <T> List<T> cleanCopy(List<T> values)
  {
    // An input that Null.isEmpty reports as empty still gets a fresh, modifiable list, never a
    // shared constant.
    if (Null.isEmpty(values)){
      return new ArrayList<T>();
    }
    ArrayList<T> l = new ArrayList<T>();
    for (T t:values){
      if (t != null){
        l.add(t);
      }
    }
    return l;
  }

  /**
   * Convenience method for creating a Integer parameter with a list of possible
   * values
   * 
   * @param option
   *          The command line option that can be used when specifying a value
   *          for this parameter during command line invocation of the algorithm
   *          e.g. save.De novo Alignment.review alignment
   * @param shortDescription
   *          A short single line description of what the parameter does
   * @param longDescription
   *          A description that might span more than one line describing what
   *          the parameter does
   * @param parameterValueDefinition
   *          A description of what kind of value this parameter can take
   * @param mandatory
   *          Whether a value must be supplied for this parameter
   * @param values
   *          A list of distinct values that this parameter can take. Each of
   *          the values in this list must match the parameterValueDefinition
   * @return A Parameter with the parameterName described according to the rules
   *         in parameterValueDefinition, which can either be mandatory or
   *         optional
   */
  @Override
  public Parameter<Integer> createIntegerParameter(String option, 
                                                   String shortDescription, 
                                                   String longDescription,
                                                   ParameterValueDefinition<? super Integer> parameterValueDefinition, 
                                                   boolean mandatory,
                                                   List<Integer> values)
  {
    return createParameter(option, shortDescription, longDescription, parameterValueDefinition, mandatory,cleanCopy(values),Integer.class); 
  }

  /**
   * Convenience method for creating a Integer parameter with a
   * single value
   * 
   * @param option
   *          The command line option that can be used when specifying a value
   *          for this parameter during command line invocation of the algorithm
   *          e.g. save.De novo Alignment.review alignment
   * @param shortDescription
   *          A short single line description of what the parameter does
   * @param longDescription
   *          A description that might span more than one line describing what
   *          the parameter does
   * @param parameterValueDefinition
   *          A description of what kind of value this parameter can take
   * @param mandatory
   *          Whether a value must be supplied for this parameter
   * @param value
   *          The actual value that this parameter takes. This value must match
   *          the parameterValueDefinition
   * @return A Parameter with the parameterName described according to the rules
   *         in parameterValueDefinition, which can either be mandatory or
   *         optional
   */
  @Override
  public Parameter<Integer> createIntegerParameter(String option, 
                                                   String shortDescription, 
                                                   String longDescription,
                                                   ParameterValueDefinition<? super Integer> parameterValueDefinition, 
                                                   boolean mandatory, 
                                                   Integer value)
  {
    List<Integer> values = CreateList.of(value);
    return createParameter(option, shortDescription, longDescription, parameterValueDefinition, mandatory,cleanCopy(values),Integer.class); 
  }

   
  /**
   * Convenience method for creating a Long parameter with a
   * single value
   * 
   * @param option
   *          The command line option that can be used when specifying a value
   *          for this parameter during command line invocation of the algorithm
   *          e.g. save.De novo Alignment.review alignment
   * @param shortDescription
   *          A short single line description of what the parameter does
   * @param longDescription
   *          A description that might span more than one line describing what
   *          the parameter does
   * @param parameterValueDefinition
   *          A description of what kind of value this parameter can take
   * @param mandatory
   *          Whether a value must be supplied for this parameter
   * @param value
   *          The actual value that this parameter takes. This value must match
   *          the parameterValueDefinition
   * @return A Parameter with the parameterName described according to the rules
   *         in parameterValueDefinition, which can either be mandatory or
   *         optional
   */
  @Override
  public Parameter<Long> createLongParameter(String option, 
                                             String shortDescription, 
                                             String longDescription,
                                             ParameterValueDefinition<? super Long> parameterValueDefinition, 
                                             boolean mandatory, 
                                             Long value)
  {
    List<Long> values = CreateList.of(value);
    return createParameter(option, shortDescription, longDescription, parameterValueDefinition, mandatory,cleanCopy(values),Long.class); 
  }
  /**
   * Convenience method for creating a Long parameter with a list of possible
   * values
   * 
   * @param option
   *          The command line option that can be used when specifying a value
   *          for this parameter during command line invocation of the algorithm
   *          e.g. save.De novo Alignment.review alignment
   * @param shortDescription
   *          A short single line description of what the parameter does
   * @param longDescription
   *          A description that might span more than one line describing what
   *          the parameter does
   * @param parameterValueDefinition
   *          A description of what kind of value this parameter can take
   * @param mandatory
   *          Whether a value must be supplied for this parameter
   * @param values
   *          A list of distinct values that this parameter can take. Each of
   *          the values in this list must match the parameterValueDefinition
   * @return A Parameter with the parameterName described according to the rules
   *         in parameterValueDefinition, which can either be mandatory or
   *         optional
   */
  @Override
  public Parameter<Long> createLongParameter(String option, 
                                             String shortDescription, 
                                             String longDescription,
                                             ParameterValueDefinition<? super Long> parameterValueDefinition, 
                                             boolean mandatory, 
                                             List<Long> values)
  {
    return createParameter(option, shortDescription, longDescription, parameterValueDefinition, mandatory,cleanCopy(values),Long.class); 
  }

  @Override
  public Parameter<ClcUrlBean> createEmptyClcUrlParameter(
      String option, 
      String shortDescription, 
      String longDescription,
      ParameterValueDefinition<? super ClcUrlBean> parameterValueDefinition, 
      boolean mandatory)
  {
    // The check also runs again inside createParameter. Here it fails before the empty list is
    // built.
    checkAuthenticity(parameterValueDefinition);
    List<ClcUrlBean> l = new ArrayList<ClcUrlBean>();
    return createParameter(option,shortDescription,longDescription,parameterValueDefinition,mandatory,l,ClcUrlBean.class);
  }

  @Override
  public Parameter<ClcUrlBean> createClcUrlParameter(
      String option, 
      String shortDescription, 
      String longDescription,
      ParameterValueDefinition<? super ClcUrlBean> parameterValueDefinition, 
      boolean mandatory,
      List<ClcUrlBean> values)
  {
    // A bean that createClcUrl(ClcObject) returned as null is removed by cleanCopy, so it never
    // reaches the parameter.
    checkAuthenticity(parameterValueDefinition);
    return createParameter(option,shortDescription,longDescription,parameterValueDefinition,mandatory,cleanCopy(values),ClcUrlBean.class);
  }

  @Override
  public Parameter<ClcUrlBean> createClcUrlParameter(
      String option, 
      String shortDescription, 
      String longDescription,
      ParameterValueDefinition<? super ClcUrlBean> parameterValueDefinition, 
      boolean mandatory,
      ClcUrlBean value)
  {
    checkAuthenticity(parameterValueDefinition);
    List<ClcUrlBean> values = CreateList.of(value);
    return createParameter(option,shortDescription,longDescription,parameterValueDefinition,mandatory,cleanCopy(values),ClcUrlBean.class);
  }

  @Override
  public Parameter<String> createStringParameter(
      String option, 
      String shortDescription, 
      String longDescription,
      ParameterValueDefinition<? super String> parameterValueDefinition, 
      boolean mandatory, 
      List<String> values)
  {
    return createParameter(option,shortDescription,longDescription,parameterValueDefinition,mandatory,cleanCopy(values),String.class);
  }

  @Override
  public Parameter<String> createStringParameter(
      String option, 
      String shortDescription, 
      String longDescription,
      ParameterValueDefinition<? super String> parameterValueDefinition, 
      boolean mandatory,
      String value)
  {
    List<String> values = CreateList.of(value);
    return createParameter(option,shortDescription,longDescription,parameterValueDefinition,mandatory,cleanCopy(values),String.class);
  }

  @Override
  public Parameter<Boolean> createBooleanParameter(
      String option, 
      String shortDescription, 
      String longDescription,
      ParameterValueDefinition<? super Boolean> parameterValueDefinition, 
      boolean mandatory, 
      List<Boolean> values)
  {
    return createParameter(option,shortDescription,longDescription,parameterValueDefinition,mandatory,cleanCopy(values),Boolean.class);
  }

  @Override
  public Parameter<Boolean> createBooleanParameter(
      String option, 
      String shortDescription, 
      String longDescription,
      ParameterValueDefinition<? super Boolean> parameterValueDefinition, 
      boolean mandatory,
      Boolean value)
  {
    List<Boolean> values = CreateList.of(value);
    return createParameter(option,shortDescription,longDescription,parameterValueDefinition,mandatory,cleanCopy(values),Boolean.class);
  }

  @Override
  public Parameter<Double> createDoubleParameter(
      String option, 
      String shortDescription, 
      String longDescription,
      ParameterValueDefinition<? super Double> parameterValueDefinition, 
      boolean mandatory, 
      List<Double> values)
  {
    return createParameter(option,shortDescription,longDescription,parameterValueDefinition,mandatory,cleanCopy(values),Double.class);
  }

  @Override
  public Parameter<Double> createDoubleParameter(
      String option, 
      String shortDescription, 
      String longDescription,
      ParameterValueDefinition<? super Double> parameterValueDefinition, 
      boolean mandatory,
      Double value)
  {
    List<Double> values = CreateList.of(value);
    return createParameter(option,shortDescription,longDescription,parameterValueDefinition,mandatory,cleanCopy(values),Double.class);
  }

  /**
   * Only definitions implementing ClcBean are accepted. SimpleParameterValueDefinitionBean
   * implements it, so the String, URL and generic definitions from this factory pass. The message
   * names ParameterValueDefinition and ParameterFactory.
   */
  private void checkAuthenticity(ParameterValueDefinition<?> parameterValueDefinition)
  {
    if (!(parameterValueDefinition instanceof ClcBean)){
      String notAuthenticString = ParameterMessageTools.getNotAuthenticString(
          ParameterValueDefinition.class, 
          ParameterFactory.class);
      throw new IllegalArgumentException(notAuthenticString);
    }
  }

  @Override
  public ParameterValueDefinition<Object> createParameterValueDefinition(String definition)
  {
    // The definition string is stored as given and is not parsed or validated.
    return new SimpleParameterValueDefinitionBean<Object>(definition);
  }

  public <E extends Enum<E>> ParameterValueDefinition<String> createEnumParameterValueDefinition(Class<E> enumClass)
  {
    return new EnumParameterValueDefinition(enumClass);
  }
  
  @Override
  public ParameterValueDefinition<Integer> createIntegerParameterValueDefinition(final Integer min, final Integer max)
  {
    return new IntegerParameterValueDefinitionBean(min,max);
  }

  @Override
  public ParameterValueDefinition<Long> createLongParameterValueDefinition(
      final Long min, 
      final Long max)
  {
    return new LongParameterValueDefinitionBean(min,max);
  }

  @Override
  public ParameterValueDefinition<Boolean> createBooleanParameterValueDefinition()
  {
    return new BooleanParameterValueDefinition();
  }

  @Override
  public ParameterValueDefinition<String> createStringParameterValueDefinition()
  {
    return new SimpleParameterValueDefinitionBean<String>("String");
  }
  
  @Override
  public ParameterValueDefinition<String> createStringParameterValueDefinition(String description)
  {
    return new SimpleParameterValueDefinitionBean<String>(description);
  }

  @Override
  public ParameterValueDefinition<Double> createDoubleParameterValueDefinition(
      final Double min, 
      final boolean minInclusive, 
      final Double max, 
      final boolean maxInclusive)
  {
    return new DoubleParameterValueDefinitionBean(min,minInclusive,max,maxInclusive);
  }

  @Override
  public ParameterValueDefinition<ClcUrlBean> createUrlValueDefinition(String text)
  {
    return new SimpleParameterValueDefinitionBean<ClcUrlBean>(text);
  }

  @Override
  public ClcUrlBean createClcUrl(ClcObject clcObject)
  {
    // A null object is rejected rather than mapped to a bean. Callers wanting no value use
    // createEmptyClcUrlParameter.
    if (clcObject == null){
      throw new IllegalArgumentException("clcObject cannot be null. Use the method createEmptyClcUrlParameter() instead.");
    }
    ClcObjectUrl url = ClcUrlFactory.getObjectUrl(clcObject);
    // Objects with no URL give null instead of throwing. The list-based creators then drop that
    // null.
    if (url == null){
      return null;
    }
    String asString = url.asString();
    // Unlike the file-based beans, this one keeps a reference to the object, which
    // getClcObjectFromUrl and getPersistenceIdFromUrl read back first.
    return new ClcUrlBeanImpl(clcObject.getName(),asString,clcObject);
  }

  /**
   * The display name is the fileName argument and is not taken from filePath, so the two can
   * differ. isLocal picks a local or a server file URL for the same path.
   */
  public ClcUrlBean createClcUrl(String filePath, String fileName, boolean isLocal)
  {
    ClcFileUrl url = null;
    if (isLocal) {
      url = ClcUrlFactory.getLocalFileUrl(filePath);
    } else {
      url = ClcUrlFactory.getServerFileUrl(filePath);
    }
    String asString = url.asString();
    return new ClcUrlBeanImpl(fileName, asString);
  }

  @Override
  public ClcUrlBean createClcUrl(File file, boolean isLocal)
  {
    ClcFileUrl url = null;
    // The absolute path is used, so a relative File resolves against the current working directory
    // before the URL is made. The bean name is only the last path element, e.g. "reads.fa" for
    // "data/reads.fa".
    if (isLocal){
      url = ClcUrlFactory.getLocalFileUrl(file.getAbsolutePath());
    }else {
      url = ClcUrlFactory.getServerFileUrl(file.getAbsolutePath());
    }
    String asString = url.asString();
    return new ClcUrlBeanImpl(file.getName(),asString);
  }

  @Override
  public File getFileFromUrl(ClcUrlBean url)
    throws InvalidClcUrlException
  {
    String urlStr = url.getUrl();
    ClcUrl<?> clcUrl = ClcUrlFactory.createClcUrl(urlStr);
    // The URL must be a file URL. An object URL fails the cast with ClassCastException, and a
    // malformed string throws InvalidClcUrlException.
    File file = ClcUrlFactory.getFileFrom((ClcFileUrl)clcUrl);
    return file;
  }

  @Override
  public ClcUrlBean createClcUrl(String name, String url)
  {
    return new ClcUrlBeanImpl(name,url);
  }

  @Override
  public String getPersistenceIdFromUrl(ClcUrlBean bean, ApplicationContext context)
  {
    // A bean that still holds its persistence structure answers directly, without parsing the URL
    // or using the context.
    if (bean instanceof ClcUrlBeanImpl && ((ClcUrlBeanImpl)bean).getPersistenceStructure() != null){
      return ((ClcUrlBeanImpl)bean).getPersistenceStructure().getId();
    }
    try {
      ClcUrl<?> url = ClcUrlFactory.createClcUrl(bean.getUrl());
      // File URLs and other non-object URLs have no persistence id, so the result is null.
      if (!(url instanceof ClcObjectUrl)){
        return null;
      }
      return ClcUrlFactory.getPersistenceIdFrom(context,(ClcObjectUrl)url);
    } catch (InvalidClcUrlException e){
      return null;
    }
  }

  @Override
  public ClcObject getClcObjectFromUrl(ClcUrlBean objectRef, ApplicationContext applicationContext)
    throws PersistenceException, InvalidClcUrlException, AuthenticationFailureException
  {
    // Only ClcUrlBeanImpl is accepted. Any other ClcUrlBean implementation fails this cast with
    // ClassCastException.
    ClcUrlBeanImpl clcUrlBeanImpl = (ClcUrlBeanImpl)objectRef;
    PersistenceStructure persistenceStructure = clcUrlBeanImpl.getPersistenceStructure();
    if (persistenceStructure != null){
      // A ClcObject is swapped for its object holder before getObject is called, so the object is
      // fetched through the holder rather than returned as the held instance.
      if (persistenceStructure instanceof ClcObject){
        persistenceStructure = ((ClcObject)persistenceStructure).getObjectHolder();
      }
      try {
        return persistenceStructure.getObject(); 
      } catch (PersistenceExceptionUnchecked e){
        ClcUrl<?> clcUrl = ClcUrlFactory.createClcUrl(clcUrlBeanImpl.getUrl());
        if ("NON_PERSISTENT".equals(((ClcPersistenceEntry)((ClcObjectUrl)clcUrl).getResource()).getPersistenceModel())){
          throw new PersistenceException(persistenceStructure.getName() + " seems to have been garbage collected",e);
        }
        throw new PersistenceException(persistenceStructure.getName() + " no longer exists. It has probably been deleted",e);
      }
    }
    // Without a held structure, the object is looked up through the application context from the
    // URL.
    String urlStr = clcUrlBeanImpl.getUrl();
    ClcUrl<?> clcUrl = ClcUrlFactory.createClcUrl(urlStr);
    PersistenceStructure persistencStructureFrom = ClcUrlFactory.getPersistenceStructureFrom(applicationContext,(ClcObjectUrl)clcUrl);
    // A missing or recycled structure gives null rather than an exception, so a recycled object is
    // treated as absent.
    if (persistencStructureFrom != null && !PersistenceUtil.isRecycled(persistencStructureFrom)){
      return persistencStructureFrom.getObject();
    } else {
      return null;
    }
  }

  public ParameterValueDefinition<Byte> createByteParameterValueDefinition(
      final Byte min, 
      final Byte max)
  {
    // Both bounds go through Null.asUnsignedInteger and are stored in an Integer definition, so
    // byte parameters are range-checked as integers.
    return new IntegerParameterValueDefinitionBean(Null.asUnsignedInteger(min),Null.asUnsignedInteger(max));
  }

  public ParameterValueDefinition<Integer> createIntegerParameterValueDefinition()
  {
    // The full int range is used, so only the type restricts the value.
    return createIntegerParameterValueDefinition(Integer.MIN_VALUE, Integer.MAX_VALUE);
  }

  public ParameterValueDefinition<Byte> createByteParameterValueDefinition()
  {
    // The full byte range, from Byte.MIN_VALUE to Byte.MAX_VALUE, goes through the same conversion
    // as explicit bounds.
    return createByteParameterValueDefinition((byte)Byte.MIN_VALUE,(byte)Byte.MAX_VALUE);
  }

  public ParameterValueDefinition<Long> createLongParameterValueDefinition()
  {
    // The full long range is used, so only the type restricts the value.
    return createLongParameterValueDefinition(Long.MIN_VALUE,Long.MAX_VALUE);
  }

  public ParameterValueDefinition<Double> createDoubleParameterValueDefinition()
  {
    // Double.MIN_VALUE is the smallest positive value, so the lowest double is -Double.MAX_VALUE
    return createDoubleParameterValueDefinition(
        -Double.MAX_VALUE,
        true,
        Double.MAX_VALUE,
        true);
  }

  public Parameter<ClcUrlBean> createClcUrlParameter(String option, String shortDescription, String longDescription, ParameterValueDefinition<? super ClcUrlBean> parameterValueDefinition, boolean mandatory, ClcObject... objects)
  {
    List<ClcUrlBean> beans = new ArrayList<ClcUrlBean>();
    // No objects, a null array, or exactly one null object all give an empty parameter. A null
    // mixed in with other objects is not skipped: createClcUrl throws IllegalArgumentException for
    // it.
    if (Null.isEmpty(objects) || (objects.length == 1 && objects[0] == null)){
      return createEmptyClcUrlParameter(option,shortDescription,longDescription,parameterValueDefinition,mandatory);
    }
    for (ClcObject obj:objects){
      // An object with no URL adds null here. cleanCopy removes it in the list overload, so the
      // parameter can end up with fewer values than objects.
      beans.add(createClcUrl(obj));
    }
    return createClcUrlParameter(option,shortDescription,longDescription,parameterValueDefinition,mandatory,beans);
  }
  
  /**
   * This method that can be used when making a copy of an existing parameter. 
   * The returned ParameterCopier allows one to add some modifications to the
   * parameter before committing the copy. 
   * 
   * @param parameter
   *          The parameter to copy
   * @param <T>
   *          The type parameter to the original parameter. The type of the copy
   *          will be the same as the type of the original
   * @return A Parameter copier on which additional modifications can be added
   *         prior to committing the copy on which a new Parameter is built
   */
  @Override
  public <T> ParameterCopier<T> copyParameter(Parameter<T> parameter)
  {
    return ParameterCopierImpl.baseOn(parameter);
  }
}
