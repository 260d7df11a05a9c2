/*
 * A runtime annotation for methods that sets their audit log preference. When no value is given,
 * it is AUDIT_LOG_ALWAYS.
 */
package com.zalvevio.server.model.command.direct;

import com.zalvevio.server.model.command.execution.AuditLogPreference;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value=RetentionPolicy.RUNTIME)
@Target(value=ElementType.METHOD)
public @interface HasLogPreference {
    AuditLogPreference auditLogPreference () default AuditLogPreference.AUDIT_LOG_ALWAYS;

}
