/*
 * A runtime marker for fields. It has no elements and is itself marked with
 * DirectAnnotationTypeIndividualResource.
 */
package com.zalvevio.server.model.command.direct;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value=RetentionPolicy.RUNTIME)
@Target(value=ElementType.FIELD)
@DirectAnnotationTypeIndividualResource
public @interface DirectResource {

}
