/*
 * Converts server-side algorithm parameters, each optionally paired with a parameter key, into the
 * external AlgoParameterBean form. createExternalApiBeansFrom matches every parameter to its key
 * by unique key and hands the pair to createFrom, which copies the descriptive fields and then
 * builds the values, value type, multiplicity and group. The value type is chosen by trying the
 * key's class first and then the value definition's class, and a parameter that fits no branch
 * makes the whole map conversion fail. A missing key is allowed everywhere: each step then falls
 * back to an empty or default bean.
 */
package com.zalvevio.clc.base.workflow.convertion;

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
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.translation.TranslationTableEntry;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.clc.algorithm.parameter.keys.localfile.LocalFileKey;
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
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeString;
import com.zalvevio.client.thin.model.constrain.ClcObjectTypeConstraint;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServerAlgoParameterTransformerToExternal {

    /**
     * Returns a new map with the same keys as paramMap. A parameter whose type cannot be converted
     * aborts the whole call with an IllegalStateException, so no partial map is returned.
     */
    public Map<String, AlgoParameterBean> createExternalApiBeansFrom(Map<String, Parameter<?>> paramMap,
                                                                     Collection<Key<?>> parameterKeys) {
        Map<String, AlgoParameterBean> result = new HashMap<>();

        Set<Map.Entry<String, Parameter<?>>> entries = paramMap.entrySet();

        // prepare map for quick reference param lookups
        Map<String, Key<?>> referenceMap = new HashMap<>();
        // A null key collection is allowed; every parameter is then converted with a null key and
        // gets the defaults for group, multiplicity and value type.
        if (parameterKeys != null) {
            for (Key<?> key : parameterKeys) {
                // If two keys share a unique key, the later one in iteration order replaces the
                // earlier one.
                referenceMap.put(key.getUniqueKey(), key);
            }
        }

        for (Map.Entry<String, Parameter<?>> entry : entries) {
            Parameter<?> val = entry.getValue();
            Parameter<?> pVal = val;
            String key = entry.getKey();
            // The lookup relies on paramMap being keyed by the same string that Key.getUniqueKey
            // returns; a parameter with no matching key gets null here.
            Key<?> referenceParameter = referenceMap.get(key);
            try {
                AlgoParameterBean algoParameterBean = createFrom(pVal, referenceParameter);
                result.put(key, algoParameterBean);
            } catch (ServiceException e) {
                throw new IllegalStateException("Could not convert parameter [" + pVal.getOption() + "] to external format", e);
            }
        }
        return result;
    }

    /**
     * The key may be null; only the value type, multiplicity and group depend on it, and each of
     * these has a fallback for null.
     */
    public static AlgoParameterBean createFrom(Parameter<?> val, Key<?> parameterKey) throws ServiceException {
        AlgoParameterBean result = new AlgoParameterBean();

        result.setLongDescription(val.getLongDescription());
        result.setMandatory(val.isMandatory());
        result.setOption(val.getOption());
        result.setShortDescription(val.getShortDescription());

        DefaultBeanParameterValueDefinition valDef = new DefaultBeanParameterValueDefinition();
        ParameterValueDefinition<?> valueDefinition = val.getValueDefinition();
        // Only the textual definition is carried over, not the typed bounds; the bounds reach the
        // external bean through the value type built below.
        valDef.setDefinition(valueDefinition.getDefinition());
        result.setValueDefinition(valDef);
        result.setValues(createValuesFrom(val, parameterKey));
        result.setValueType(createValueTypeFrom(val, parameterKey));
        // Multiplicity is copied as its two bounds n1 and n2; without a key or a key multiplicity,
        // a default DoubleInt is used.
        if (parameterKey != null && parameterKey.getMultiplicity() != null) {
            result.setMultiplicity(new DoubleInt(parameterKey.getMultiplicity().n1, parameterKey.getMultiplicity().n2));
        } else {
            result.setMultiplicity(new DoubleInt());
        }
        result.setParameterGroup(createGroupFrom(parameterKey));
        result.setRole(val.getRole());
        return result;
    }

    /**
     * An empty group bean is returned for a missing key, so the result never holds a null group.
     */
    private static ParameterGroupBean createGroupFrom(Key<?> parameterKey) {
        if (parameterKey == null) {
            return new ParameterGroupBean();
        } else {
            return AlgoParameterGroupBeanTransformer.createFrom(parameterKey.getGroup());
        }
    }

    /**
     * Values of ClcUrlBean type are converted to ClcUrlParameter beans, because the external form
     * carries URL and resource name as separate fields; values of any other type are passed
     * through as they are.
     */
    private static List<? extends Object> createValuesFrom(Parameter<?> val, Key<?> parameterKey) {
        if (ClcUrlBean.class.isAssignableFrom(val.getType())) {
            Parameter<ClcUrlBean> p = (Parameter<ClcUrlBean>) val;
            List<ClcUrlBean> urls = p.getValues();
            List<ClcUrlParameter> jaxbBeans = createFrom(urls);
            return jaxbBeans;
        }
        return val.getValues();
    }

    /**
     * The branch order matters: a ClcUrlBean type always wins, then the key classes Byte,
     * GeneticCode, Password and String, and only after those the value definition classes Double,
     * Integer, Long and Enum. Thus a StringKey with an enum value definition yields a string type,
     * not an enum type.
     */
    private static AlgoParameterValueType createValueTypeFrom(Parameter<?> val, Key<?> parameterKey) throws ServiceException {
        AlgoParameterValueType valueType = null;
        ParameterValueDefinition valueDefinition = val.getValueDefinition();

        Class<?> typeClass = val.getType();
        Object created = null;
        if (ClcUrlBean.class.isAssignableFrom(typeClass)) {
            created = createValueTypeClcUrlFrom(parameterKey);
        } else {
            if (parameterKey instanceof ByteKey) {
                ByteKey bk = (ByteKey) parameterKey;
                created = new ValueTypeByte(bk.getMin(), bk.getMax());
            } else if (parameterKey instanceof GeneticCodeKey) {
                List<TranslationTableEntry> entries = GeneticCodeKeyBuilder.getAvailableCodes();
                created = createValueTypeGeneticCodeFrom(entries);
            } else if (parameterKey instanceof PasswordKey) {
                PasswordKey pk = (PasswordKey) parameterKey;
                created = createValueTypePasswordFrom(pk);
            } else if (parameterKey instanceof StringKey) {
                StringKey sk = (StringKey) parameterKey;
                created = createValueTypeStringFrom(sk);
            } else if (valueDefinition instanceof DoubleParameterValueDefinitionBean) {
                DoubleParameterValueDefinitionBean dp = (DoubleParameterValueDefinitionBean) valueDefinition;
                created = new ValueTypeDouble(dp.getMin(), dp.getMax(),
                        dp.isMinInclusive(), dp.isMaxInclusive());
            } else if (valueDefinition instanceof IntegerParameterValueDefinitionBean) {
                IntegerParameterValueDefinitionBean ip = (IntegerParameterValueDefinitionBean) valueDefinition;
                // An integer definition on a Byte-typed parameter is narrowed with byteValue; for
                // example bounds 10 and 100 become ValueTypeByte(10, 100).
                if (Byte.class.isAssignableFrom(typeClass)) {
                    created = new ValueTypeByte(ip.getMin().byteValue(), ip.getMax().byteValue());
                } else {
                    created = new ValueTypeInteger(ip.getMin(), ip.getMax());
                }
            } else if (valueDefinition instanceof LongParameterValueDefinitionBean) {
                LongParameterValueDefinitionBean lp = (LongParameterValueDefinitionBean) valueDefinition;
                created = new ValueTypeLong(lp.getMin(), lp.getMax());
            } else if (valueDefinition instanceof EnumParameterValueDefinition) {
                created = createFrom((EnumParameterValueDefinition) valueDefinition, parameterKey);
            } else {
                // Last resort: the type is looked up by the class name, and a null result is
                // turned into the ServiceException below.
                created = AlgoParameterValueType.createFromName(typeClass.getName());
            }
        }
        if (created == null) {
            throw new ServiceException("Unsupported Algorithm parameter type '" + val.getType() + "'. Expand the server API to support more types.");
        } else {
            valueType = (AlgoParameterValueType) created;
        }

        return valueType;
    }

    /**
     * Each translation table entry's toString text is used as the value, the name and the
     * description of its enum entry, in the order the list supplies.
     */
    private static AlgoParameterValueType createValueTypeGeneticCodeFrom(List<TranslationTableEntry> entries) {
        ValueTypeGeneticCode result = new ValueTypeGeneticCode();
        for (TranslationTableEntry translationTableEntry : entries) {
            String tableValue = translationTableEntry.toString();
            result.getValues().add(new EnumValue(tableValue, tableValue, tableValue));
        }
        return result;
    }

    private static AlgoParameterValueType createValueTypeStringFrom(StringKey key) {
        ValueTypeString result = new ValueTypeString();
        result.setValueSeparator(key.getValueSeparator());
        // The external bean receives the pattern's source text rather than the compiled object
        // returned by the key.
        result.setPattern(key.getValuePattern().pattern());
        result.setPatternDescription(key.getValuePatternDescription());
        return result;
    }

    /**
     * Produces a bare ValueTypePassword; nothing from the key is copied into it.
     */
    private static AlgoParameterValueType createValueTypePasswordFrom(PasswordKey key) {
        ValueTypePassword result = new ValueTypePassword();
        return result;
    }

    /**
     * A null or unrecognised key falls through the instanceof checks to a plain ValueTypeClcUrl
     * with no constraints.
     */
    private static ValueTypeClcUrl createValueTypeClcUrlFrom(Key<?> parameterKey) {
        if (parameterKey instanceof ClcObjectKey) {
            ValueTypeClcUrlObject vt = new ValueTypeClcUrlObject();
            ClcObjectKey oKey = (ClcObjectKey) parameterKey;
            Map<Class<?>, Set<String>> typeConstraints = oKey.getTypeConstraints();
            // Each allowed object class becomes one constraint holding the class name and its
            // allowed subtype names; an empty constraint map leaves the constraint list empty.
            for (Map.Entry<Class<?>, Set<String>> entry : typeConstraints.entrySet()) {
                Class<?> allowedObjectClassName = entry.getKey();
                Set<String> allowedSubTypeNames = entry.getValue();
                ClcObjectTypeConstraint cotc = new ClcObjectTypeConstraint();
                cotc.setAllowedObjectClassName(allowedObjectClassName.getName());
                cotc.setAllowedSubtypeNames(allowedSubTypeNames);
                vt.getClcObjectTypeConstraints().getObjectTypeConstraints().add(cotc);
            }
            return vt;
        } else if (parameterKey instanceof FileKey) {
            FileKey fk = (FileKey) parameterKey;
            ValueTypeClcUrlFile vtf = createFileValueType(fk.getFilter());
            vtf.setDirectoriesOnly(fk.directoriesOnly());
            return vtf;
        } else if (parameterKey instanceof LocalFileKey) {
            LocalFileKey fk = (LocalFileKey) parameterKey;
            return createFileValueType(fk.getFilter());
        } else {
            return new ValueTypeClcUrl();
        }
    }

    /**
     * Only the filter's description and file extension are copied into the external FileFilter.
     */
    private static ValueTypeClcUrlFile createFileValueType(ClcFileFilter clcFileFilter) {
        ValueTypeClcUrlFile vtf = new ValueTypeClcUrlFile();
        FileFilter fileFilter = new FileFilter();
        fileFilter.setDescription(clcFileFilter.getDescription());
        fileFilter.setFileExtension(clcFileFilter.getFileExtension());
        vtf.setFileFilter(fileFilter);
        return vtf;
    }

    /**
     * Values come from the key's enum class when the key is an EnumKey, and otherwise from the
     * definition's string values, each used as value, name and description.
     */
    private static AlgoParameterValueType createFrom(EnumParameterValueDefinition valueDefinition, Key<?> parameterKey) {
        ValueTypeEnum result = new ValueTypeEnum();

        if (parameterKey instanceof EnumKey) {
            EnumKey<?> enumKey = (EnumKey<?>) parameterKey;
            Class<?> type = enumKey.getType();
            // getEnumConstants gives null for a class that is not an enum; the check then leaves
            // the result with an empty value list.
            Object[] enums = type.getEnumConstants();
            if (enums != null) {
                for (int i = 0; i < enums.length; i++) {
                    // The constant's name() is always the value, and Described and Named replace
                    // only the description and the display name. For example, a constant FAST that
                    // implements Named with the name "Fast" becomes EnumValue("FAST", "Fast",
                    // "FAST").
                    Enum<?> e = (Enum<?>) enums[i];
                    String value = e.name();
                    String description = value;
                    String name = value;
                    if (e instanceof Described) {
                        Described d = (Described) e;
                        description = d.getDescription();
                    }
                    if (e instanceof Named) {
                        Named n = (Named) e;
                        name = n.getName();
                    }
                    result.getValues().add(new EnumValue(value, name, description));
                }
            }
        } else {
            String[] values = valueDefinition.getValues();
            for (int i = 0; i < values.length; i++) {
                String value = values[i];
                result.getValues().add(new EnumValue(value, value, value));
            }
        }
        return result;
    }

    /**
     * Builds one ClcUrlParameter per bean, in input order, mapping the bean's URL to clcUrl and
     * its name to resourceName.
     */
    private static List<ClcUrlParameter> createFrom(List<ClcUrlBean> urls) {
        List<ClcUrlParameter> result = new ArrayList<>(urls.size());
        for (ClcUrlBean clcUrlBean : urls) {
            ClcUrlParameter p = new ClcUrlParameter();
            p.setClcUrl(clcUrlBean.getUrl());
            p.setResourceName(clcUrlBean.getName());
            result.add(p);
        }
        return result;
    }
}
