/*
 * Describes a parameter whose allowed values are the constant names of an enum, kept as a string
 * array and reported as its bracketed list text. Serialization replaces it with an
 * EnumParameterValueDefinitionBeanValue holding the same array reference, which restoreState takes
 * back. The no-arg constructor leaves values null until setValues or restoreState fills it.
 */
package com.zalvevio.api.base.algorithm.parameter;

import com.zalvevio.data.framework.algorithm.EnumParameterValueDefinitionBeanValue;

import java.io.ObjectStreamException;
import java.util.Arrays;

public class EnumParameterValueDefinition implements ParameterValueDefinition, ClcBean {
    private String[] values;

    public EnumParameterValueDefinition(){
       
    }
    
    
    public <E extends Enum<E>> EnumParameterValueDefinition(Class<E> enumClass){
        super();
        // getEnumConstants returns constants in declaration order, so an enum with constants A and
        // B gives values {"A", "B"} and getDefinition "[A, B]".
        Enum[] enumValues = enumClass.getEnumConstants();
        this.values = new String[enumValues.length];
        for(int i = 0; i < enumValues.length; i++){
            this.values[i] = enumValues[i].name();
            
        }
    }
    
    
   
    @Override
    public String getDefinition() {
        return Arrays.toString(values);
    }

    public String[] getValues() {
        return values;
    }

    public void setValues(String[] values) {
        this.values = values;
    }    
    
    /*
     * Methods for Java Serialization.
     */
    
    public Object writeReplace() throws ObjectStreamException {
        EnumParameterValueDefinitionBeanValue ev = new EnumParameterValueDefinitionBeanValue();
        ev.values = this.values;
        return ev;
    }
    
    public void restoreState(Object obj) throws ObjectStreamException {
        EnumParameterValueDefinitionBeanValue ev = (EnumParameterValueDefinitionBeanValue) obj;
        this.values = ev.values;
    }    
}
