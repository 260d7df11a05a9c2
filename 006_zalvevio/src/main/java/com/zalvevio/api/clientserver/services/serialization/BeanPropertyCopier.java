/*
 * Copies bean properties from one object onto another, using java.beans introspection of the
 * source's runtime class. Each property with both a getter and a setter is read from source and
 * written to target; read-only and write-only properties are skipped. The generic bound T extends
 * S ties the target's declared type to the source's, so that the source's accessors can be invoked
 * on it.
 */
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
     * Null arguments are rejected with IllegalArgumentException. Introspection failures and
     * reflective read or write failures are wrapped in the unchecked BeanPropertyCopierException.
     */
    public static <S, T extends S> void beanCopy(S source, T target) throws IllegalArgumentException, BeanPropertyCopierException {
        if (source == null) {
            throw new IllegalArgumentException("The source cannot be null");
        }
        if (target == null) {
            throw new IllegalArgumentException("The target cannot be null");
        }
        Class<?> sourceClass = source.getClass();
        BeanInfo beanInfo;
        try {
            beanInfo = Introspector.getBeanInfo(sourceClass);
        } catch (IntrospectionException e) {
            throw new BeanPropertyCopierException("Cannot get bean-info for " + sourceClass, e);
        }

        PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();

        for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
            // An indexed property aborts the whole copy, even after earlier properties have
            // already been written to target.
            if (propertyDescriptor instanceof IndexedPropertyDescriptor) {
                throw new BeanPropertyCopierException("Cannot support indexed properties, got " + propertyDescriptor.getName() + " on " + source.getClass());
            }
            Method readMethod = propertyDescriptor.getReadMethod();
            if (readMethod == null) {
                continue;
            }
            Method writeMethod = propertyDescriptor.getWriteMethod();
            // The read-only "class" property that introspection reports for every bean is skipped
            // here, because it has no setter.
            if (writeMethod == null) {
                continue;
            }
            Object value;
            try {
                value = readMethod.invoke(source);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new BeanPropertyCopierException("Failed to read from " + readMethod, e);
            }
            try {
                writeMethod.invoke(target, value);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new BeanPropertyCopierException("Failed to write to " + writeMethod, e);
            }
        }

    }
}
