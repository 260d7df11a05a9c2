package com.zalvevio.api.clientserver.services.serialization;

import java.beans.BeanInfo;
import java.beans.IndexedPropertyDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BeanPropertyCopier {

    /**
     * <p>
     * Copies all properties of the source class onto the target. Source
     * properties which do not have a read method are skipped, and properties
     * which do not have a write method are skipped as well.
     * </p>
     * <p>
     * Indexed properties are not supported and cause a
     * BeanPropertyCopierException.
     * </p>
     * 
     * @param <S> the source type
     * @param <T> the target type
     * @param source the bean to read the properties from
     * @param target the bean to write the properties to
     */
    public static <S, T extends S> void beanCopy( final S source, final T target ) throws IllegalArgumentException,
            BeanPropertyCopierException {
        if( source == null ) {
            throw new IllegalArgumentException( "The source cannot be null" );
        }
        if( target == null ) {
            throw new IllegalArgumentException( "The target cannot be null" );
        }

        final Class<?> sourceClass = source.getClass();
        final BeanInfo beanInfo;
        try {
            beanInfo = Introspector.getBeanInfo( sourceClass );
        } catch( IntrospectionException e ) {
            throw new BeanPropertyCopierException( "Cannot get bean-info for " + sourceClass, e );
        }

        for( PropertyDescriptor pd : beanInfo.getPropertyDescriptors() ) {
            if( pd instanceof IndexedPropertyDescriptor ) {
                throw new BeanPropertyCopierException( "Cannot support indexed properties, "
                        + "got " + pd.getName() + " on " + source.getClass() );
            }
            final Method getter = pd.getReadMethod();
            // The read method might not exists or support reading
            if( getter == null ) {
                continue;
            }

            final Method setter = pd.getWriteMethod();
            // The setter might not exists or support writing
            if( setter == null ) {
                continue;
            }

            final Object getterResponse;
            try {
                getterResponse = getter.invoke( source );
            } catch( IllegalAccessException | InvocationTargetException e ) {
                throw new BeanPropertyCopierException( "Failed to read from "
                        + getter, e );
            }
            try {
                setter.invoke( target, getterResponse );
            } catch( IllegalAccessException | InvocationTargetException e ) {
                throw new BeanPropertyCopierException( "Failed to write to "
                        + setter, e );
            }
        }

    }

    private static IntrospectionException passThroughIntrospectionException( IntrospectionException ex ) {
        return ex;
    }

}
