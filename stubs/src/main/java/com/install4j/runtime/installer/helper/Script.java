// Stand-in for the install4j installer runtime API (the host program, not rebuilt),
// written from its callers in 001_part (I4jScript_Internal_4, I4jScript_Internal_6),
// not recalled from the maker's code.
// The base class of the installer scripts; the installer calls evaluate with its arguments.
package com.install4j.runtime.installer.helper;

public abstract class Script {

    protected abstract Object evaluate(Object[] args) throws Exception;
}
