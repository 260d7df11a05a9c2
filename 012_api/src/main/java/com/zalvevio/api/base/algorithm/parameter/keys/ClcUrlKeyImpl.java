/*
 * Shared base for keys whose values are ClcUrlBeans. It stores them in the parameter set under
 * uniqueKey and rebuilds the whole parameter on each write from the key's option, descriptions,
 * mandatory flag and a value definition made from urlValueDefinition. Reads take the value or
 * values back from that stored parameter.
 */
package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.Null;

import java.util.List;

/**
 * Base class of key types representing {@link ClcUrlBean}s.
 */
abstract class ClcUrlKeyImpl extends AbstractKey<ClcUrlBean> implements ClcUrlKey {

    final protected String urlValueDefinition;

    protected final static Mapper<ClcUrlBean, String> NAME_MAPPER = new Mapper<ClcUrlBean, String>() {
        @Override
        public String getMappingOf(ClcUrlBean source) {
            String name = source.getName();
            return Null.cond(name, source.getUrl());
        }
    };

    /**
     * urlValueDefinition is passed in by the subclass; ClcObjectKeyImpl passes the builder's type
     * description.
     */
    ClcUrlKeyImpl(AbstractKeyBuilder<ClcUrlBean, ?> builder, String urlValueDefinition) {
        super(ClcUrlBean.class, builder);
        this.urlValueDefinition = urlValueDefinition;
    }

    @Override
    public final String getUrlValueDefinition() {
        return urlValueDefinition;
    }

    @Override
    protected final void write(ClcUrlBean url) {
        // A null value writes an empty parameter that still carries the descriptions and value
        // definition; it does not remove the entry.
        if (url == null){
            parameters.putClcUrl(uniqueKey, pf.createEmptyClcUrlParameter(option, shortDescription, longDescription, pf.createUrlValueDefinition(urlValueDefinition), isMandatory));
        }else{
          parameters.putClcUrl(uniqueKey, pf.createClcUrlParameter(option, shortDescription, longDescription, pf.createUrlValueDefinition(urlValueDefinition), isMandatory, url));
        }
    }

    @Override
    protected final void writeAll(List<ClcUrlBean> urls) {
        parameters.putClcUrl(uniqueKey, pf.createClcUrlParameter(option, shortDescription, longDescription, pf.createUrlValueDefinition(urlValueDefinition), isMandatory, urls));
    }

    /**
     * get and getAll call getValue and getValues on the stored parameter with no null check, so a
     * parameter must have been written under uniqueKey before.
     */
    @Override
    public final ClcUrlBean get() {
        return parameters.getClcUrl(uniqueKey).getValue();
    }

    @Override
    public final List<ClcUrlBean> getAll() {
        return parameters.getClcUrl(uniqueKey).getValues();
    }
}
