/*
 * Tags a method with a command name, a version number and a default access scope, all optional and
 * retained at runtime.
 */
package com.zalvevio.server.model.command.direct;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface DirectServerCommandAttributes
{
	String commandName() default "";

	double commandVersion() default 0.0;

	MethodAccessScope defaultAccessScope() default MethodAccessScope.ALL_AUTHORIZED_USERS;

}
