/*
 * One tag for each tagged UserClArg subtype, and each subtype's constructor sets its own tag.
 */
package com.zalvevio.client.thin.model.command.clexe.types;

public enum UserArgumentType {
    TYPE_BINARY_OBJECT,
    TYPE_BOOLEAN,
    TYPE_BOOLEAN_COMPOUND,
    TYPE_CSV_ENUM,
    TYPE_DOUBLE,
    TYPE_EXPORT_COMMAND_OUTPUT,
    TYPE_IMPORT_COMMAND_INPUT,
    TYPE_INTEGER,
    TYPE_SAFE_FILE,
    TYPE_STRING;
}
