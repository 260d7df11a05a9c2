/*
 * Converts server-side algorithm parameter definitions into client-side AlgoParameterBean objects.
 * convertParameters indexes the keys by unique key and pairs each parameter with the key of the
 * same identifier. It calls toParameterBean for each pair and drops any parameter whose conversion
 * throws ServiceException. toParameterBean copies the descriptive fields, then derives values,
 * value type, multiplicity and parameter group. getValueType picks the type first from the
 * parameter class, then from the key class, then from the value definition, and finally by type
 * name.
 */
package com.zalvevio;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.DoubleParameterValueDefinitionBean;
import com.zalvevio.api.base.algorithm.parameter.EnumParameterValueDefinition;
import com.zalvevio.api.base.algorithm.parameter.IntegerParameterValueDefinitionBean;
import com.zalvevio.api.base.algorithm.parameter.LongParameterValueDefinitionBean;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.ParameterValueDefinition;
import com.zalvevio.api.base.algorithm.parameter.keys.ByteKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.algorithm.parameter.keys.GeneticCodeKey;
import com.zalvevio.api.base.algorithm.parameter.keys.GeneticCodeKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.PasswordKey;
import com.zalvevio.api.base.algorithm.parameter.keys.SampleIdKey;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.translation.TranslationTableEntry;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.clientserver.transformation.AlgoParameterGroupBeanTransformer;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterValueType;
import com.zalvevio.client.thin.model.command.algo.parameter.DefaultBeanParameterValueDefinition;
import com.zalvevio.client.thin.model.command.algo.parameter.ParameterGroupBean;
import com.zalvevio.client.thin.model.command.algo.parameter.type.DoubleInt;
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
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeSampleId;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeString;
import com.zalvevio.client.thin.model.constrain.ClcObjectTypeConstraint;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AlgoParameterBeanConverter {

    /**
     * The result uses the parameter map's identifiers; a parameter without a matching key is
     * converted with a null key and gets defaults. A null key collection is allowed.
     */
    public Map<String, AlgoParameterBean> convertParameters(Map<String, Parameter<?>> algoParameters, Collection<Key<?>> algoKeys) {
        Map<String, AlgoParameterBean> parameters = new HashMap<>();
        Set<Map.Entry<String, Parameter<?>>> entries = algoParameters.entrySet();

        // Map algo parameter keys by unique identifier
        Map<String, Key<?>> keyMap = new HashMap<>();
        if (algoKeys != null) {
            for (Key<?> algoKey : algoKeys) {
                keyMap.put(algoKey.getUniqueKey(), algoKey);
            }
        }

        // Add the parameters to the bean
        for (Map.Entry<String, Parameter<?>> entry : entries) {
            Parameter<?> parameter = entry.getValue();
            String uniqueKey = entry.getKey();
            Key<?> algoKey = keyMap.get(uniqueKey);

            // Only ServiceException is caught, so one unsupported parameter is logged and skipped
            // while the rest are still converted.
            try {
                parameters.put(uniqueKey, toParameterBean(parameter, algoKey));
            } catch (ServiceException e) {
                Logger.getLogger(getClass().getPackage().getName()).log(Level.WARNING, "Skipping unsupported Algo Parameter of type:" + parameter.getType().getName());
            }
        }

        return parameters;
    }

    /**
     * Fails with ServiceException when no value type can be found for the parameter, in which case
     * no bean is returned.
     */
    public static AlgoParameterBean toParameterBean(Parameter<?> point, Key<?> key) throws ServiceException {
        AlgoParameterBean bean = new AlgoParameterBean();

        bean.setLongDescription(point.getLongDescription());
        bean.setMandatory(point.isMandatory());
        bean.setOption(point.getOption());
        bean.setShortDescription(point.getShortDescription());

        DefaultBeanParameterValueDefinition d = new DefaultBeanParameterValueDefinition();
        ParameterValueDefinition x = point.getValueDefinition();

        try {
            // The definition is copied into a new client-side wrapper rather than passing the
            // server object through.
            d.setDefinition(x.getDefinition());
            bean.setValueDefinition(d);

            bean.setValues(getParameterValues(point, key));
            // This is the step that can throw for an unsupported type, abandoning the partly
            // filled bean.
            bean.setValueType(getValueType(point, key));

            // Determine Multiplicity
            if (key == null || key.getMultiplicity() == null) {
                // With no key or no multiplicity, an empty DoubleInt is used; otherwise both
                // bounds n1 and n2 are copied.
                bean.setMultiplicity(new DoubleInt());
            } else {
                bean.setMultiplicity(new DoubleInt(key.getMultiplicity().n1, key.getMultiplicity().n2));
            }

            // Set Parameter Group
            bean.setParameterGroup(createParameterGroup(key));

            bean.setRole(point.getRole());
        } catch (ServiceException e) {
            throw passThrough(e);
        }

        return bean;
    }

    /**
     * A null key yields an empty group bean; otherwise the key's group is transformed.
     */
    private static ParameterGroupBean createParameterGroup(Key<?> key) {
        if (key == null) {
            return new ParameterGroupBean();
        }
        return AlgoParameterGroupBeanTransformer.createFrom(key.getGroup());
    }

    /**
     * URL-typed parameters have their values turned into ClcUrlParameter objects; all other values
     * are returned unchanged. The unchecked cast relies on URL-typed parameters holding ClcUrlBean
     * values.
     */
    private static List<? extends Object> getParameterValues(Parameter<?> parameter, Key<?> key) {
        if (ClcUrlBean.class.isAssignableFrom(parameter.getType())) {
            return toClcUrlParameters((List<ClcUrlBean>) parameter.getValues());
        }
        return parameter.getValues();
    }

    /**
     * Branch order decides the result: a URL parameter type wins over any key, and key classes are
     * checked before value definitions. For example, a StringKey whose definition is an enum
     * definition still yields a string type.
     */
    private static AlgoParameterValueType getValueType(Parameter<?> parameter, Key<?> key) throws ServiceException {

        AlgoParameterValueType valueType = null;

        ParameterValueDefinition x = parameter.getValueDefinition();

        Class<? extends Object> type = parameter.getType();
        if (ClcUrlBean.class.isAssignableFrom(type)) {
            valueType = clcUrlValueType(key);
        } else if (key instanceof ByteKey) {
            valueType = new ValueTypeByte(((ByteKey) key).getMin(), ((ByteKey) key).getMax());
        } else if (key instanceof GeneticCodeKey) {
            valueType = geneticCodeValueType(GeneticCodeKeyBuilder.getAvailableCodes());
        } else if (key instanceof PasswordKey) {
            valueType = passwordValueType((PasswordKey) key);
        } else if (key instanceof SampleIdKey) {
            valueType = sampleIdValueType((SampleIdKey) key);
        } else if (key instanceof StringKey) {
            valueType = stringValueType((StringKey) key);
        } else if (x instanceof DoubleParameterValueDefinitionBean) {
            DoubleParameterValueDefinitionBean def = (DoubleParameterValueDefinitionBean) x;
            valueType = new ValueTypeDouble(def.getMin(), def.getMax(), def.isMinInclusive(), def.isMaxInclusive());
        } else if (x instanceof IntegerParameterValueDefinitionBean) {
            IntegerParameterValueDefinitionBean def = (IntegerParameterValueDefinitionBean) x;
            // A Byte parameter described by an integer definition has its bounds narrowed with
            // byteValue; for example, min 0 and max 100 become bytes 0 and 100.
            if (Byte.class.isAssignableFrom(type)) {
                valueType = new ValueTypeByte((def.getMin()).byteValue(), (def.getMax()).byteValue());
            } else {
                valueType = new ValueTypeInteger(def.getMin(), def.getMax());
            }

        } else if (x instanceof LongParameterValueDefinitionBean) {
            LongParameterValueDefinitionBean def = (LongParameterValueDefinitionBean) x;
            valueType = new ValueTypeLong(def.getMin(), def.getMax());
        } else if (x instanceof EnumParameterValueDefinition) {
            valueType = enumValueType((EnumParameterValueDefinition) x, key);

        } else {
            // As a last resort, the type is looked up by class name; if that yields null, the
            // check below reports the parameter as unsupported.
            valueType = AlgoParameterValueType.createFromName(type.getName());
        }

        try {
            if (valueType == null) {
                // The message names the parameter type so the skipped parameter can be identified
                // in the log.
                throw new ServiceException("Unsupported Algorithm parameter type '" + parameter.getType() + "'. Expand the server API to support more types.");
            }
        } catch (ServiceException x1) {
            throw passThrough(x1);
        }

        return valueType;
    }

    /**
     * Copies the separator, the pattern's string form and its description from the key.
     */
    private static AlgoParameterValueType sampleIdValueType(SampleIdKey key) {
        ValueTypeSampleId vtSampleId = new ValueTypeSampleId();
        vtSampleId.setValueSeparator(key.getValueSeparator());
        vtSampleId.setPattern(key.getValuePattern().pattern());
        vtSampleId.setPatternDescription(key.getValuePatternDescription());
        return vtSampleId;
    }

    /**
     * Each translation table entry's toString is used as its value, long text and description
     * alike.
     */
    private static AlgoParameterValueType geneticCodeValueType(List<TranslationTableEntry> values) {
        ValueTypeGeneticCode x = new ValueTypeGeneticCode();
        for (TranslationTableEntry ttt : values) {
            String sValue = ttt.toString();
            x.getValues().add(new EnumValue(sValue, sValue, sValue));
        }
        return x;
    }

    private static AlgoParameterValueType stringValueType(StringKey key) {
        ValueTypeString vt = new ValueTypeString();
        vt.setValueSeparator(key.getValueSeparator());
        vt.setPattern(key.getValuePattern().pattern());
        vt.setPatternDescription(key.getValuePatternDescription());
        return vt;
    }

    private static AlgoParameterValueType passwordValueType(PasswordKey key) {
        return new ValueTypePassword();
    }

    /**
     * An object key produces one constraint per allowed class, carrying the class name and its
     * allowed subtype names. A file key copies the filter's description and extension and the
     * directories-only flag. Any other key, including null, gives a plain URL type.
     */
    private static ValueTypeClcUrl clcUrlValueType(Key<?> key) {
        if (key instanceof ClcObjectKey) {

            ValueTypeClcUrlObject x = new ValueTypeClcUrlObject();
            Map<Class<?>, Set<String>> typeConstraints = ((ClcObjectKey) key).getTypeConstraints();
            for (Map.Entry<Class<?>, Set<String>> entry : typeConstraints.entrySet()) {
                Class<?> allowedClass = entry.getKey();
                Set<String> allowedSubtypes = entry.getValue();
                ClcObjectTypeConstraint c = new ClcObjectTypeConstraint();
                c.setAllowedObjectClassName(allowedClass.getName());
                c.setAllowedSubtypeNames(allowedSubtypes);
                x.getClcObjectTypeConstraints().getObjectTypeConstraints().add(c);
            }
            return x;

        } else if (key instanceof FileKey) {

            FileKey fileKey = (FileKey) key;
            ValueTypeClcUrlFile x = new ValueTypeClcUrlFile();
            FileFilter filter = new FileFilter();
            filter.setDescription(fileKey.getFilter().getDescription());
            filter.setFileExtension(fileKey.getFilter().getFileExtension());
            x.setDirectoriesOnly(fileKey.directoriesOnly());
            x.setFileFilter(filter);
            return x;
        } else {
            return new ValueTypeClcUrl();
        }
    }

    /**
     * For an EnumKey, each constant gives its name, a long text from Named.getName and a
     * description from Described.getDescription, both defaulting to the name. A constant FAST
     * implementing neither gives EnumValue("FAST", "FAST", "FAST"). Without an EnumKey, the
     * definition's string values are used as all three fields.
     */
    private static AlgoParameterValueType enumValueType(EnumParameterValueDefinition x, Key<?> key) {
        ValueTypeEnum vte = new ValueTypeEnum();
        if (key instanceof EnumKey) {

            Class<? extends Enum> enumType = ((EnumKey) key).getType();
            Object[] enumConstants = enumType.getEnumConstants();
            // getEnumConstants returns null for a class that is not an enum, leaving the value
            // list empty.
            if (enumConstants != null) {
                for (int i = 0; i < enumConstants.length; i++) {
                    Enum enumValue = (Enum) enumConstants[i];
                    String name = enumValue.name();
                    String desc = name;
                    String longDesc = name;

                    if (enumValue instanceof Described) {
                        desc = ((Described) enumValue).getDescription();
                    }

                    if (enumValue instanceof Named) {
                        longDesc = ((Named) enumValue).getName();
                    }

                    vte.getValues().add(new EnumValue(name, longDesc, desc));
                }
            }
        } else {
            String[] values = x.getValues();
            for (int i = 0; i < values.length; i++) {
                String value = values[i];
                vte.getValues().add(new EnumValue(value, value, value));
            }
        }
        return vte;
    }

    /**
     * Keeps the input order, copying each bean's URL and name into a new parameter object.
     */
    private static List<ClcUrlParameter> toClcUrlParameters(List<ClcUrlBean> values) {
        List<ClcUrlParameter> u = new ArrayList<>(values.size());
        for (ClcUrlBean b : values) {
            ClcUrlParameter p = new ClcUrlParameter();
            p.setClcUrl(b.getUrl());
            p.setResourceName(b.getName());
            u.add(p);
        }
        return u;
    }


    /**
     * Returns the given exception unchanged so that callers can throw it.
     */
    private static ServiceException passThrough(ServiceException serviceException) {
        return serviceException;
    }

}
