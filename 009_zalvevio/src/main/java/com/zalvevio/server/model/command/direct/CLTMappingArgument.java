/*
 * Describes one argument by path, mapping and help strings, each optional.
 */
package com.zalvevio.server.model.command.direct;

public @interface CLTMappingArgument
{
	String path() default "";

	String mapping() default "";

	String help() default "";

}
