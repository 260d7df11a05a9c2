package com.zalvevio.api.free.framework.searching;

import java.io.Serializable;

/**
 * Tells whether a value is valid in a {@link SearchValueDomain}. Implementations need a constructor
 * without arguments, as a domain is restored from the class of its validator.
 */
public interface SearchValueDomainValidatorFunction extends Serializable {

    public boolean validate(SearchValue value);
}
