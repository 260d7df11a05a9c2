package com.zalvevio.api.free.framework.persistence.model;

import com.zalvevio.api.base.persistence.model.PersistenceModel;

import java.util.Arrays;

/**
 * Simple bean class to represent a {@link PersistenceModel}<br>
 * A {@link PersistenceModel} consists of two parts: The full class name (the implementation
 * class name) and the array of arguments to create an instance with.
 */
public final class PersistenceModelDescriptionBean {
    /*
     * **************************************************************************** Get- and
     * Set-methods
     * ****************************************************************************
     */
    public String getModelClass() {
        return modelClass;
    }

    public void setModelClass(String modelClass) {
        this.modelClass = modelClass;
    }

    public Object[] getArguments() {
        return arguments;
    }

    /**
     * The array is stored and returned as given, without copying. Callers share it with the bean.
     */
    public void setArguments(Object[] arguments) {
        this.arguments = arguments;
    }

    /*
     * **************************************************************************** Public Methods
     * ****************************************************************************
     */
    public PersistenceModelDescriptionBean() {
    }

    /**
     * pm must not be null. The name recorded is the runtime class of pm, not the declared type, so
     * a subclass records its own name.
     */
    public PersistenceModelDescriptionBean(PersistenceModel pm) {
        this.modelClass = pm.getClass().getName();
        this.arguments = pm.getArgumentsToStaticCreate();
    }

    public PersistenceModelDescriptionBean(String modelClass, Object[] arguments) {
        this.modelClass = modelClass;
        this.arguments = arguments;
    }

    /*
     * **************************************************************************** Overridden Public
     * Methods ****************************************************************************
     */
    public String toString() {
        // Arrays.toString prints "null" for a null array, so this works on a bean made with the
        // no-argument constructor.
        return modelClass + "; " + Arrays.toString(arguments);
    }

    /*
     * **************************************************************************** Private
     * Variables ****************************************************************************
     */
    private String modelClass;

    private Object[] arguments;
}
