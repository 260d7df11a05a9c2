/*
 * Marks a field with a persistence access scope, which defaults to all authorized users and is
 * kept at runtime for reflection.
 */
package com.zalvevio.server.model.command.direct;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface BeanPersistedField
{
	PersistenceAccessScope userAccessScope() default PersistenceAccessScope.ALL_AUTHORIZED_USERS;
}
