package com.zalvevio.api.base.algorithm.parameter;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.framework.algorithm.ClcUrlBeanImplValue;

import java.io.ObjectStreamException;

/**
 * Parameter Bean - represent a "clcurl" object that
 * points to a clc object.<br/>
 *
 *
 */
public class ClcUrlBeanImpl
    implements Replaceable, ClcUrlBean {

    private String name;

    private String url;
    /**
     * Transient and left out of writeReplace, so it is null after restoreState. Users such as the
     * history helper then fall back to parsing the url.
     */
    private transient PersistenceStructure persistenceStructure;

    /**
     * Creates a new ClcUrlBeanImpl based on the given name, url and, optionally, the
     * PersistenceStructure it represents.
     *
     * @param name to use
     * @param url to use
     * @param persistenceStructure optionally the PersistenceStructure represented by this ClcUrlBeanImpl
     */
    public ClcUrlBeanImpl(String name, String url, PersistenceStructure persistenceStructure) {
        super();
        this.name = name;
        this.url = url;
        // A ClcObject is replaced by its object holder, so the bean keeps the holder rather than
        // the object itself.
        if (persistenceStructure instanceof ClcObject) {
            this.persistenceStructure = ((ClcObject)persistenceStructure).getObjectHolder();
        } else {
            this.persistenceStructure = persistenceStructure;
        }
    }

    /**
     * Constructs a new ClcUrlBeanImpl.
     */
    public ClcUrlBeanImpl() {
    }

    /**
     * Creates a new ClcUrlBeanImpl based on the given name and url.
     *
     * @param name to use
     * @param url to use
     */
    public ClcUrlBeanImpl(String name, String url) {
        this(name, url, null);
    }

    /**
     * Get the PersistenceStructure represented by this bean, if known.
     *
     * @return the PersistenceStructure, or null
     */
    public PersistenceStructure getPersistenceStructure() {
        return persistenceStructure;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return name;
    }


    /**
     * Set the name.
     *
     * @param name The name to set.
     */
    public void setName(String name) {
        this.name = name;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getUrl() {
        return url;
    }


    /**
     * Set the url.
     *
     * @param url The url to set.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
        // Equality uses only name and url and accepts any ClcUrlBean implementation. The
        // persistence structure is ignored.
        boolean result = (this == obj);
        if (!result && (obj instanceof ClcUrlBean)) {
            final ClcUrlBean anOther = (ClcUrlBean)obj;
            result = Null.equals(name, anOther.getName());
            result = result && Null.equals(url, anOther.getUrl());
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Must use the same fields as equals, so that equal beans hash alike.
        int result = 19;
        result = 31 * result + Null.hashCode(name);
        result = 31 * result + Null.hashCode(url);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "Name: " + name + ", Url: " + url;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object writeReplace() throws ObjectStreamException {
        // Only name and url are persisted.
        final ClcUrlBeanImplValue bean = new ClcUrlBeanImplValue();
        bean.name = name;
        bean.url = url;
        return bean;
        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restoreState(Object obj) throws ObjectStreamException {
        final ClcUrlBeanImplValue bean = (ClcUrlBeanImplValue)obj;
        name = bean.name;
        url = bean.url;
    }

}
