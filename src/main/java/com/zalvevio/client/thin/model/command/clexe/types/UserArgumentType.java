package com.zalvevio.client.thin.model.command.clexe.types;

public enum UserArgumentType {
    TYPE_IMPORT_COMMAND_INPUT;
}
