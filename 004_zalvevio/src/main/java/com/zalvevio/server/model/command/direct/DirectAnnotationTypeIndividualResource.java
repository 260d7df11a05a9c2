/*
 * A runtime marker for annotation types; BeanPersistedField and DirectResource carry it.
 */
package com.zalvevio.server.model.command.direct;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value=RetentionPolicy.RUNTIME)
@Target(value={ElementType.TYPE})
public @interface DirectAnnotationTypeIndividualResource {

}
