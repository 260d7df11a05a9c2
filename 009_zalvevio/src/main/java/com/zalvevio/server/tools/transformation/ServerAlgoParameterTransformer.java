/*
 * Converts algorithm parameters between the server-side Parameter model and the AlgoParameterBean
 * form exchanged with thin clients, in both directions. Going out, createExternalApiBeansFrom
 * pairs each parameter with its Key by unique key. toAlgoParameterBean then copies descriptive
 * fields, turns ClcUrlBean values into ClcUrlParameter objects, and builds a value type from the
 * key or the value definition. Coming in, copyFromExternalApiBeansToAlgoParams writes client
 * values into matching server parameters by Java type, and convertClcUrlParameters resolves URL
 * values, saving attachments and checking file paths against the session's safe directories. Most
 * loops stop early once the shared static abortFlag becomes nonzero.
 */
package com.zalvevio.server.tools.transformation;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.DoubleParameterValueDefinitionBean;
import com.zalvevio.api.base.algorithm.parameter.EnumParameterValueDefinition;
import com.zalvevio.api.base.algorithm.parameter.IntegerParameterValueDefinitionBean;
import com.zalvevio.api.base.algorithm.parameter.LongParameterValueDefinitionBean;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactoryManager;
import com.zalvevio.api.base.algorithm.parameter.ParameterValueDefinition;
import com.zalvevio.api.base.algorithm.parameter.keys.ByteKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.algorithm.parameter.keys.GeneticCodeKey;
import com.zalvevio.api.base.algorithm.parameter.keys.GeneticCodeKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.PasswordKey;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.translation.TranslationTableEntry;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.base.util.clcurl.ClcFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcLocalFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcServerFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.baseimplementation.Resolver;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterValueType;
import com.zalvevio.client.thin.model.command.algo.parameter.DefaultBeanParameterValueDefinition;
import com.zalvevio.client.thin.model.command.algo.parameter.type.EnumValue;
import com.zalvevio.client.thin.model.command.algo.parameter.type.FileFilter;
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
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.managers.SafeFileManager;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.ClcServerInVMDatahandler;
import com.zalvevio.server.model.ClcUrlParameterWithAttachment;
import com.zalvevio.server.model.ServerServiceException;
import com.sun.xml.ws.developer.StreamingDataHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;

/**
 * Declares no instance fields; the only state is the two static fields, so one instance can serve
 * any number of calls.
 */
public class ServerAlgoParameterTransformer
{

    /**
     * Shared by all instances; any nonzero value makes the loops below stop early, and in
     * createValueType it also lets a null value type be returned instead of raising
     * ServiceException.
     */
    public static int abortFlag;

    /**
     * Holds seven strings set once by the static initializer; indexes 0 to 6 serve as fixed
     * fragments of the warning and exception texts built below.
     */
    private static final String[] messages;

    /**
     * Builds one client bean per server parameter, under the same map key. Keys are indexed by
     * getUniqueKey, so a parameter gets the key whose unique key equals its map key; a parameter
     * with no match gets a null key and falls back on its value definition in createValueType. A
     * null keys collection is treated as empty. A parameter whose conversion throws
     * ServiceException is logged and left out of the result, and the call still succeeds.
     */
    public Map<String, AlgoParameterBean> createExternalApiBeansFrom(Map<String, Parameter<?>> algoParameters, Collection<Key<?>> keys)
    {
        Map<String, AlgoParameterBean> clientParameters = new HashMap<>();
        Set<Map.Entry<String, Parameter<?>>> algoEntrySet = algoParameters.entrySet();
        // When two keys share a unique key, the later one in the collection's iteration order
        // overwrites the earlier.
        Map<String, Key<?>> keyByStorableKey = new HashMap<>();
        Iterator localIterator1;
        LOOP_1:
        {
            if (keys != null)
            {
                localIterator1 = keys.iterator();
                while (localIterator1.hasNext())
                {
                    Key<?> key = (Key) localIterator1.next();
                    keyByStorableKey.put(key.getUniqueKey(), key);
                    if (abortFlag != 0) {
                        break LOOP_1;
                    }
                    if (abortFlag == 0) {
                        continue;
                    }
                    Resolver.abortFlag += 1;
                    break;
                }
            }
            // The same iterator variable is reused for the parameter entries that the loop below
            // walks.
            localIterator1 = algoEntrySet.iterator();
        }
        while (localIterator1.hasNext())
        {
            Map.Entry<String, Parameter<?>> entry = (Map.Entry) localIterator1.next();
            Parameter<?> parameter = (Parameter) entry.getValue();
            // Null when no key has this entry's map key as its unique key.
            Key<?> keyToUse = (Key) keyByStorableKey.get(entry.getKey());
            try
            {
                if (abortFlag != 0) {
                    break;
                }
                clientParameters.put(entry.getKey(), toAlgoParameterBean(parameter, keyToUse));
                if (abortFlag != 0) {
                    break;
                }
            }
            catch (ServiceException ex)
            {
                // The warning carries the parameter's type name, and the logger is named after
                // this class's package.
                Logger.getLogger(getClass().getPackage().getName()).log(Level.WARNING, new StringBuilder().append(messages[2]).append(parameter.getType().getName()).toString());
            }
        }
        return clientParameters;
    }

    /**
     * Copies client-sent values into the server parameters that share each map key, and returns
     * the keys that were not applied. Unapplied keys are those with no Parameter in
     * algoParameters, and those whose parameter type is none of String, Double, Byte, Boolean,
     * Integer, Long or ClcUrlBean. Example: client keys {a, b}, where only a maps to an Integer
     * parameter, give [b]. A null value list clears the parameter's values instead of replacing
     * them. The session is used only when checking ClcUrl file paths.
     */
    public List<String> copyFromExternalApiBeansToAlgoParams(Map<String, AlgoParameterBean> clientParameters, HashMap<String, Parameter<?>> algoParameters, CLCServerApplicationSession session)
            throws ServerServiceException, ServiceException, IOException, InvalidClcUrlException
    {
        List<String> paramKeys = new ArrayList<>();
        Set<Map.Entry<String, AlgoParameterBean>> clientParametersEntrySet = clientParameters.entrySet();
        try
        {
            for (Iterator localIterator = clientParametersEntrySet.iterator(); localIterator.hasNext();)
            {
                Map.Entry<String, AlgoParameterBean> entry = (Map.Entry) localIterator.next();
                String key = (String) entry.getKey();
                AlgoParameterBean bean = (AlgoParameterBean) entry.getValue();
                List<?> values = bean.getValues();
                // A key absent from algoParameters gives null, which fails the instanceof test
                // below and sends the key to the returned list.
                Serializable serializable = (Serializable)algoParameters.get(key);
                if (abortFlag != 0) {
                    break;
                }
                if (serializable instanceof Parameter)
                {
                    Parameter<?> algoParameter = (Parameter)algoParameters.get(entry.getKey());
                    if (abortFlag != 0) {
                        // With the flag set, the entry is skipped without being recorded as
                        // unapplied.
                        continue;
                    }
                    Class<?> clz = algoParameter.getType();
                    // Types are tested with isAssignableFrom, so a parameter whose type is a
                    // subclass of a listed class takes that branch. Branches are tried in this
                    // order and the first match wins.
                    if (String.class.isAssignableFrom(clz))
                    {
                        if (values != null) {
                            ((Parameter<String>)algoParameters.get(entry.getKey()))
                                    .setValues((List<String>)values);
                        } else {
                            ((Parameter<String>)algoParameters.get(entry.getKey()))
                                    .getValues().clear();
                        }
                        // Reaching this point with the flag clear means the value was applied, so
                        // the key is kept out of the returned list.
                        if (abortFlag == 0) {
                            continue;
                        }
                    }
                    if (Double.class.isAssignableFrom(clz))
                    {
                        if (values != null) {
                            ((Parameter<Double>)algoParameters.get(entry.getKey()))
                                    .setValues((List<Double>)bean.getValues());
                        } else {
                            ((Parameter<Double>)algoParameters.get(entry.getKey()))
                                    .getValues().clear();
                        }
                        if (abortFlag == 0) {
                            continue;
                        }
                    }
                    if (Byte.class.isAssignableFrom(clz))
                    {
                        if (values != null) {
                            ((Parameter<Byte>)algoParameters.get(entry.getKey()))
                                    .setValues((List<Byte>)bean.getValues());
                        } else {
                            ((Parameter<Byte>)algoParameters.get(entry.getKey()))
                                    .getValues().clear();
                        }
                        if (abortFlag == 0) {
                            continue;
                        }
                    }
                    if (Boolean.class.isAssignableFrom(clz))
                    {
                        if (values != null) {
                            ((Parameter<Boolean>)algoParameters.get(entry.getKey()))
                                    .setValues((List<Boolean>)bean.getValues());
                        } else {
                            ((Parameter<Boolean>)algoParameters.get(entry.getKey()))
                                    .getValues().clear();
                        }
                        if (abortFlag == 0) {
                            continue;
                        }
                    }
                    if (Integer.class.isAssignableFrom(clz))
                    {
                        if (values != null) {
                            ((Parameter<Integer>)algoParameters.get(entry.getKey()))
                                    .setValues((List<Integer>)bean.getValues());
                        } else {
                            ((Parameter<Integer>)algoParameters.get(entry.getKey()))
                                    .getValues().clear();
                        }
                        if (abortFlag == 0) {
                            continue;
                        }
                    }
                    if (Long.class.isAssignableFrom(clz))
                    {
                        if (values != null) {
                            ((Parameter<Long>)algoParameters.get(entry.getKey()))
                                    .setValues((List<Long>)bean.getValues());
                        } else {
                            ((Parameter<Long>)algoParameters.get(entry.getKey()))
                                    .getValues().clear();
                        }
                        if (abortFlag == 0) {
                            continue;
                        }
                    }
                    if (ClcUrlBean.class.isAssignableFrom(clz))
                    {
                        if (values != null) {
                            // Converted URLs are appended to the parameter's current value list,
                            // which is not cleared first, so any earlier values stay ahead of the
                            // new ones.
                            convertClcUrlParameters((List)values, ((Parameter<ClcUrlBean>)algoParameters.get(entry.getKey())).getValues(),
                                    session);
                        } else {
                            ((Parameter<ClcUrlBean>)algoParameters.get(entry.getKey()))
                                    .getValues().clear();
                        }
                        if (abortFlag == 0) {
                            continue;
                        }
                    }
                }
                // Only keys whose values were not applied reach this line.
                paramKeys.add(key);
            }
            return paramKeys;
        }
        catch (ClassCastException cce)
        {
            // Any ClassCastException raised while copying is rethrown as ServerServiceException,
            // with messages[6] as its text. InvalidClcUrlException and IOException from the URL
            // conversion pass through unwrapped.
            throw new ServerServiceException(cce, messages[6]);
        }
    }

    /**
     * Copies the long and short descriptions, the mandatory flag and the option into a new bean,
     * then fills in its values and value type. A ServiceException from createValueType reaches
     * createExternalApiBeansFrom, which drops this parameter.
     */
    private AlgoParameterBean toAlgoParameterBean(Parameter<?> algoParameter, Key<?> keyToUse)
            throws ServiceException
    {
        AlgoParameterBean clientParameter = new AlgoParameterBean();
        clientParameter.setLongDescription(algoParameter.getLongDescription());
        clientParameter.setMandatory(algoParameter.isMandatory());
        clientParameter.setOption(algoParameter.getOption());
        clientParameter.setShortDescription(algoParameter.getShortDescription());
        // Only the definition text crosses over; the bean gets a new
        // DefaultBeanParameterValueDefinition rather than the server's definition object.
        DefaultBeanParameterValueDefinition paramValueDef = new DefaultBeanParameterValueDefinition();
        paramValueDef.setDefinition(algoParameter.getValueDefinition().getDefinition());
        clientParameter.setValueDefinition(paramValueDef);
        clientParameter.setValues(getParameterValues(algoParameter, keyToUse));
        clientParameter.setValueType(createValueType(algoParameter, keyToUse));
        return clientParameter;
    }

    /**
     * Only ClcUrlBean-typed parameters are converted, each value becoming a ClcUrlParameter that
     * carries its URL and resource name. Every other type returns the list from getValues
     * unconverted.
     */
    private List<? extends Object> getParameterValues(Parameter<?> algoParameter, Key<?> key)
    {
        if (ClcUrlBean.class.isAssignableFrom(algoParameter.getType())) {
            return toClcUrlParameters((List)algoParameter.getValues());
        }
        return algoParameter.getValues();
    }

    /**
     * Chooses the client value type in a fixed order: a ClcUrlBean type first, then the key's kind
     * (byte, genetic code, password, string), then the value definition's kind (double, integer,
     * long, enum), and finally a lookup by class name. Example: an Integer parameter whose key is
     * a StringKey gets a string value type, because key checks come before the integer definition
     * check. A null key skips the key branches entirely.
     */
    private AlgoParameterValueType createValueType(Parameter<?> algoParameter, Key<?> keyToUse)
            throws ServiceException
    {
        AlgoParameterValueType result = null;
        ParameterValueDefinition paramValueDef = algoParameter.getValueDefinition();
        Class<?> serverParameterClazz = algoParameter.getType();
        // Tested before any key check, so a ClcUrlBean parameter gets a URL value type whatever
        // its key or definition.
        if (ClcUrlBean.class.isAssignableFrom(serverParameterClazz))
        {
            result = createClcUrlValueType(keyToUse);
        }
        else if ((keyToUse instanceof ByteKey))
        {
            ByteKey byteKey = (ByteKey)keyToUse;
            result = new ValueTypeByte(byteKey.getMin(), byteKey.getMax());
        }
        else if ((keyToUse instanceof GeneticCodeKey))
        {
            // The key's own settings are not read; the choices come from the full list that
            // GeneticCodeKeyBuilder.getAvailableCodes returns.
            List<TranslationTableEntry> availableCodes = GeneticCodeKeyBuilder.getAvailableCodes();
            result = createGeneticCodeValueType(availableCodes);
        }
        else if ((keyToUse instanceof PasswordKey))
        {
            PasswordKey passwordKey = (PasswordKey)keyToUse;
            result = createPasswordValueType(passwordKey);
        }
        else if ((keyToUse instanceof StringKey))
        {
            StringKey stringKey = (StringKey)keyToUse;
            result = createStringValueType(stringKey);
        }
        else if ((paramValueDef instanceof DoubleParameterValueDefinitionBean))
        {
            DoubleParameterValueDefinitionBean doubleParamValueDef = (DoubleParameterValueDefinitionBean)paramValueDef;
            result = new ValueTypeDouble(doubleParamValueDef.getMin(), doubleParamValueDef.getMax(), doubleParamValueDef.isMinInclusive(), doubleParamValueDef.isMaxInclusive());
        }
        else if ((paramValueDef instanceof IntegerParameterValueDefinitionBean))
        {
            IntegerParameterValueDefinitionBean integerParamValueDef = (IntegerParameterValueDefinitionBean)paramValueDef;
            result = new ValueTypeInteger(integerParamValueDef.getMin(), integerParamValueDef.getMax());
        }
        else if ((paramValueDef instanceof LongParameterValueDefinitionBean))
        {
            LongParameterValueDefinitionBean longParamValueDef = (LongParameterValueDefinitionBean)paramValueDef;
            result = new ValueTypeLong(longParamValueDef.getMin(), longParamValueDef.getMax());
        }
        else if ((paramValueDef instanceof EnumParameterValueDefinition))
        {
            result = createEnumValueType((EnumParameterValueDefinition)paramValueDef, keyToUse);
        }
        else
        {
            // Fallback that maps the parameter's class name to a value type; a null here is what
            // leads to the exception below.
            result = AlgoParameterValueType.createFromName(algoParameter.getType().getName());
        }
        // With abortFlag set, a null result is returned to the caller instead of raising.
        if ((abortFlag == 0) && (result == null)) {
            throw new ServiceException(messages[1] + algoParameter.getType() + messages[0]);
        }
        return result;
    }

    /**
     * Each translation table entry becomes one choice, in list order, whose value, name and
     * description are all the entry's toString text.
     */
    private AlgoParameterValueType createGeneticCodeValueType(List<TranslationTableEntry> availableCodes)
    {
        ValueTypeGeneticCode result = new ValueTypeGeneticCode();
        for (TranslationTableEntry entry : availableCodes)
        {
            String string = entry.toString();
            result.getValues().add(new EnumValue(string, string, string));
            if (abortFlag != 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Carries over the key's value separator, the source text of its regex pattern, and the
     * human-readable description of that pattern.
     */
    private AlgoParameterValueType createStringValueType(StringKey stringKey)
    {
        ValueTypeString result = new ValueTypeString();
        result.setValueSeparator(stringKey.getValueSeparator());
        result.setPattern(stringKey.getValuePattern().pattern());
        result.setPatternDescription(stringKey.getValuePatternDescription());
        return result;
    }

    /**
     * Reads no settings from the key: every password key yields a new, default ValueTypePassword.
     */
    private AlgoParameterValueType createPasswordValueType(PasswordKey passwordKey)
    {
        ValueTypePassword valueTypePassword = new ValueTypePassword();

        return valueTypePassword;
    }

    /**
     * Picks the URL value type from the key. An object key gets one type constraint per allowed
     * class, a file key gets the key's file filter, and any other key, null included, gets a plain
     * ValueTypeClcUrl.
     */
    private ValueTypeClcUrl createClcUrlValueType(Key<?> keyToUse)
    {
        if ((keyToUse instanceof ClcObjectKey))
        {
            ValueTypeClcUrlObject valueTypeClcUrl = new ValueTypeClcUrlObject();
            ClcObjectKey clcObjectKey = (ClcObjectKey)keyToUse;
            // Each map entry is one allowed object class mapped to its allowed subtype names; the
            // class reaches the client only as its getName text.
            Set<Map.Entry<Class<?>, Set<String>>> typeConstraints = clcObjectKey.getTypeConstraints().entrySet();
            for (Map.Entry<Class<?>, Set<String>> entry : typeConstraints)
            {
                Class<?> objectClass = (Class)entry.getKey();
                Set<String> allowedSubTypes = (Set)entry.getValue();
                ClcObjectTypeConstraint objectTypeConstraint = new ClcObjectTypeConstraint();
                objectTypeConstraint.setAllowedObjectClassName(objectClass.getName());
                objectTypeConstraint.setAllowedSubtypeNames(allowedSubTypes);
                valueTypeClcUrl.getClcObjectTypeConstraints()
                        .getObjectTypeConstraints().add(objectTypeConstraint);
                if (abortFlag != 0) {
                    break;
                }
            }
            return valueTypeClcUrl;
        }
        if ((keyToUse instanceof FileKey))
        {
            FileKey fileKey = (FileKey)keyToUse;
            ValueTypeClcUrlFile valueTypeClcUrl = new ValueTypeClcUrlFile();
            // Only the description and file extension are copied from the key's filter into the
            // client FileFilter.
            FileFilter filter = new FileFilter();
            filter.setDescription(fileKey.getFilter().getDescription());
            filter.setFileExtension(fileKey.getFilter().getFileExtension());
            valueTypeClcUrl.setFileFilter(filter);
            return valueTypeClcUrl;
        }
        ValueTypeClcUrl valueTypeClcUrl = new ValueTypeClcUrl();
        return valueTypeClcUrl;
    }

    /**
     * Builds the list of allowed choices for an enum parameter. With an EnumKey, the choices are
     * the constants of the key's type; otherwise they are the plain strings of the value
     * definition.
     */
    private AlgoParameterValueType createEnumValueType(EnumParameterValueDefinition paramValueDef, Key<?> algoParameterKey)
    {
        ValueTypeEnum result = new ValueTypeEnum();
        if ((algoParameterKey instanceof EnumKey))
        {
            EnumKey enumKey = (EnumKey)algoParameterKey;
            // getEnumConstants returns null when the key's type is not an enum, which leaves the
            // result with no values.
            Object[] enums = enumKey.getType().getEnumConstants();
            if (enums != null) {
                // Runs while the flag is clear and stops at the end of the array.
                for (int i = 0; abortFlag == 0; i++)
                {
                    if (i >= enums.length) {
                        break;
                    }
                    // The value is always name(), while name and description are overridden by
                    // Named and Described. Example: a constant FAST that implements only Described
                    // with description "Quick mode" gives value FAST, name FAST and description
                    // "Quick mode".
                    Enum<?> nextEnum = (Enum)enums[i];
                    String enumDescription = nextEnum.name();
                    String enumName = enumDescription;
                    String enumValue = enumDescription;
                    if ((nextEnum instanceof Described)) {
                        enumDescription = ((Described)nextEnum).getDescription();
                    }
                    if ((nextEnum instanceof Named)) {
                        enumName = ((Named)nextEnum).getName();
                    }
                    result.getValues().add(new EnumValue(enumValue, enumName, enumDescription));
                }
            }
        }
        else
        {
            // Each definition string is used as value, name and description alike. Example: values
            // {"low", "high"} give the choices low/low/low and high/high/high.
            String[] valueDefinition = paramValueDef.getValues();
            for (int i = 0; abortFlag == 0; i++)
            {
                if (i >= valueDefinition.length) {
                    break;
                }
                String value = valueDefinition[i];
                result.getValues().add(new EnumValue(value, value, value));
                if (abortFlag != 0) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Sized to the input up front; each bean's URL and name become the parameter's clcUrl and
     * resourceName, in the same order.
     */
    private List<ClcUrlParameter> toClcUrlParameters(List<ClcUrlBean> params)
    {
        List<ClcUrlParameter> clcUrlParameters = new ArrayList<>(params.size());
        for (ClcUrlBean clcUrlBean : params)
        {
            ClcUrlParameter param = new ClcUrlParameter();
            param.setClcUrl(clcUrlBean.getUrl());
            param.setResourceName(clcUrlBean.getName());
            clcUrlParameters.add(param);
            if (abortFlag != 0) {
                break;
            }
        }
        return clcUrlParameters;
    }

    /**
     * Turns client URL parameters into server ClcUrlBean values appended to algoParamValues.
     * Attachments are saved and recorded as local file URLs. Object URLs are kept as sent. File
     * URLs are accepted only inside the session's safe directories and are rewritten as server
     * file URLs.
     */
    private void convertClcUrlParameters(List<ClcUrlParameter> clcUrlParameters, List<ClcUrlBean> algoParamValues, CLCServerApplicationSession session)
            throws ServiceException, IOException, InvalidClcUrlException
    {
        for (ClcUrlParameter clcUrlParameter : clcUrlParameters)
        {
            if ((clcUrlParameter instanceof ClcUrlParameterWithAttachment))
            {
                ClcUrlParameterWithAttachment clcUrlParameterWithAttachment = (ClcUrlParameterWithAttachment)clcUrlParameter;
                File attachedFile = getAttachmentFile(clcUrlParameterWithAttachment);
                // The canonical path of the stored attachment file is what the recorded local file
                // URL points to.
                ClcLocalFileUrl localFileUrl = ClcUrlFactory.getLocalFileUrl(attachedFile.getCanonicalPath());
                algoParamValues.add(ParameterFactoryManager.getParameterFactory()
                        .createClcUrl(clcUrlParameterWithAttachment.getResourceName(), localFileUrl.asString()));
                if (abortFlag != 0) {
                    break;
                }
            }
            else
            {
                // Parsing may throw InvalidClcUrlException, which leaves
                // copyFromExternalApiBeansToAlgoParams unwrapped.
                ClcUrl clcUrl = ClcUrlFactory.createClcUrl(clcUrlParameter.getClcUrl());
                if ((clcUrl instanceof ClcObjectUrl))
                {
                    // Object URLs are stored with exactly the URL text and resource name the
                    // client sent.
                    algoParamValues.add(ParameterFactoryManager.getParameterFactory()
                            .createClcUrl(clcUrlParameter.getResourceName(), clcUrlParameter.getClcUrl()));
                    if (abortFlag != 0) {
                        break;
                    }
                }
                else
                {
                    // URLs that are neither object nor file URLs add nothing and raise no error.
                    if ((clcUrl instanceof ClcFileUrl))
                    {
                        String filePath = (String)((ClcFileUrl)clcUrl).getResource();
                        // Only files inside the session's safe directories are accepted
                        if (SafeFileManager.getInstance().isInASafeFilesDirectory(filePath, session))
                        {
                            // An accepted path is rewritten as a server file URL before being
                            // stored.
                            ClcServerFileUrl fileUrl = ClcUrlFactory.getServerFileUrl(filePath);
                            algoParamValues.add(ParameterFactoryManager.getParameterFactory()
                                    .createClcUrl(clcUrlParameter.getResourceName(), fileUrl.asString()));
                            if (abortFlag != 0) {
                                break;
                            }
                        }
                        else
                        {
                            // Rejecting one path ends the whole copy; values already appended to
                            // this parameter's list stay there.
                            throw new ServiceException(new StringBuilder().append(messages[4]).append(filePath).append(messages[3]).append(messages[5]).toString());
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the file holding an attachment's content. For an in-VM handler, that is the server
     * path named by the parameter's own URL; for any other handler, it is a new file in the temp
     * directory named after the resource name. Returns null when there is no handler, when the
     * in-VM URL cannot be parsed, or when saving fails with a FileNotFoundException as cause.
     */
    private File getAttachmentFile(ClcUrlParameterWithAttachment clcUrlParameterWithAttachment)
            throws ServiceException
    {
        DataHandler dataHandler = clcUrlParameterWithAttachment.dataHandler;
        String resourceName = clcUrlParameterWithAttachment.getResourceName();
        File result = null;
        // In-VM content is not copied: the URL is read as a server file URL and its resource is
        // used directly as the file path.
        if ((dataHandler instanceof ClcServerInVMDatahandler)) {
            try
            {
                ClcServerFileUrl clcUrl = (ClcServerFileUrl)ClcUrlFactory.createClcUrl(clcUrlParameterWithAttachment.getClcUrl());
                result = new File(clcUrl.getResource());
                return result;
            }
            catch (InvalidClcUrlException exception)
            {
                return null;
            }
        }
        if (dataHandler != null)
        {
            // Any other non-null handler is cast to StreamingDataHandler so that its content can
            // be moved into a file.
            StreamingDataHandler dh = (StreamingDataHandler)dataHandler;
            try
            {
                File tmpDir = FileUtil.getTempDir();
                // File.deleteOnExit removes a directory only if it is empty when the JVM exits.
                tmpDir.deleteOnExit();
                File targetFile = new File(tmpDir, resourceName);
                // The trailing separator makes the prefix test exact. Example: with a temp dir of
                // /tmp/q, the prefix is /tmp/q/, so /tmp/qx/a does not match although it starts
                // with /tmp/q.
                String tmpDirPath = tmpDir.getCanonicalPath();
                if (!tmpDirPath.endsWith(File.separator)) {
                    tmpDirPath = tmpDirPath + File.separator;
                }
                // Canonical paths resolve segments such as "..". Example: resource name ../x under
                // /tmp/q becomes /tmp/x, which lacks the /tmp/q/ prefix and is rejected. This
                // exception is caught by the handler below and rethrown wrapped in a new
                // ServiceException.
                if (!targetFile.getCanonicalPath().startsWith(tmpDirPath)) {
                    throw new ServiceException("Invalid attachment name: " + resourceName);
                }
                // moveTo places the attachment content in targetFile; close then releases the
                // handler's resources.
                dh.moveTo(targetFile);
                dh.close();
                result = targetFile;
            }
            catch (Exception ex)
            {
                // A failure whose cause is FileNotFoundException is swallowed, leaving the result
                // null; every other failure is rethrown wrapped in ServiceException.
                if (!(ex.getCause() instanceof FileNotFoundException)) {
                    throw new ServiceException(ex);
                }
            }
        }
        return result;
    }

    /**
     * Runs once at class load, so messages is filled before any method can read it.
     */
    static
    {
        // Decodes the message strings (XOR with a repeating five-value mask)
        String[] decoded = { "", "", "", "", "", "", "" };
        // Each string is transformed in place; character i uses the mask chosen by i % 5, so
        // positions 0, 5 and 10 share one mask.
        for (int n = 0; n < decoded.length; n++)
        {
            char[] chars = decoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++)
            {
                int mask;
                switch (i % 5)
                {
                case 0:
                    mask = 69;
                    break;
                case 1:
                    mask = 38;
                    break;
                case 2:
                    mask = 59;
                    break;
                case 3:
                    mask = 125;
                    break;
                default:
                    mask = 10;
                    break;
                }
                chars[i] = (char)(chars[i] ^ mask);
            }
            // Interning makes equal resulting texts share one String instance.
            decoded[n] = new String(chars).intern();
        }
        messages = decoded;
    }
}
