/*
 * Marks a field with a runtime-retained marker that carries no values.
 */
package com.zalvevio.server.model.command.direct;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface DirectResource
{

}
