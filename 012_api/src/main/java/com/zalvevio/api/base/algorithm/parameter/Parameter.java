package com.zalvevio.api.base.algorithm.parameter;

import java.io.Serializable;
import java.util.List;

/**
 * The basic parameter interface for parameters. All parameters are implemented
 * as a list of values even if they are single valued parameters.
 * 
 * @param <T> Type
 * 
 */
public interface Parameter<T> 
	extends Serializable
{
	/**
     * Returns the option name for this parameter.
     * 
     * @return option name
     */
    public String getOption();
    
    public String getShortDescription();
    
    public String getLongDescription();
    
    /**
     * The definition may be typed on a supertype of T, so one definition can serve several
     * parameter types.
     */
    public ParameterValueDefinition<? super T> getValueDefinition();
    
    public boolean isMandatory();
    
    public List<T> getValues();
    /**
     * The single-value accessors act on the same value list as getValues and setValues.
     */
    public T getValue();
    
    public void setValue( T value );
    public void setValues( List<T> values );
    
    public Class<T> getType();

    /**
     * For use in grouping the various parameters of a given algorithm into meaningful groups.
     */
    public String getRole();
    
    public void setRole( final String role );

}
