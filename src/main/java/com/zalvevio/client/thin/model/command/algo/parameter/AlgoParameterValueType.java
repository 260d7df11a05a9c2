/*
 * Represents the value type of an algorithm parameter by its class name, and builds a fresh type
 * object from a fully qualified class name.
 */
package com.zalvevio.client.thin.model.command.algo.parameter;

import com.google.gwt.user.client.rpc.IsSerializable;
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

import java.io.Serializable;

public class AlgoParameterValueType implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts null; createFromName does not set it here, so its value on a created instance depends
     * on that subclass.
     */
    private String fullClassName;

    public AlgoParameterValueType() {
    }

    /**
     * Matches the name against a fixed list with exact, case-sensitive String.equals and returns a
     * new instance on each call.
     */
    public static AlgoParameterValueType createFromName(String className) {
        // A null name returns null before any equals call, so no NullPointerException is thrown.
        if (className == null) {
            return null;
        }
        if (className.equals("com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeBoolean")) {
            return new ValueTypeBoolean();
        }
        if (className.equals("com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeByte")) {
            return new ValueTypeByte();
        }
        // No name is a prefix match, because equals compares whole strings: the ClcUrl name does
        // not match the ClcUrlFile or ClcUrlObject names, so the order of these checks does not
        // change the result.
        if (className.equals("com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeClcUrl")) {
            return new ValueTypeClcUrl();
        }
        if (className.equals("com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeClcUrlFile")) {
            return new ValueTypeClcUrlFile();
        }
        if (className.equals("com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeClcUrlObject")) {
            return new ValueTypeClcUrlObject();
        }
        if (className.equals("com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeDouble")) {
            return new ValueTypeDouble();
        }
        if (className.equals("com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeEnum")) {
            return new ValueTypeEnum();
        }
        if (className.equals("com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeGeneticCode")) {
            return new ValueTypeGeneticCode();
        }
        // For example, the full ValueTypeInteger class name yields a new ValueTypeInteger, while
        // the simple name "ValueTypeInteger" matches none of the checks and falls through to null.
        if (className.equals("com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeInteger")) {
            return new ValueTypeInteger();
        }
        if (className.equals("com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeLong")) {
            return new ValueTypeLong();
        }
        if (className.equals("com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypePassword")) {
            return new ValueTypePassword();
        }
        if (className.equals("com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeSampleId")) {
            return new ValueTypeSampleId();
        }
        if (className.equals("com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeString")) {
            return new ValueTypeString();
        }
        // Any other name, including an empty string or a name with different case, ends here.
        // Callers must treat null as "unknown type".
        return null;
    }

    public String getFullClassName() {
        return fullClassName;
    }

    public void setFullClassName(String fullClassName) {
        this.fullClassName = fullClassName;
    }
}
