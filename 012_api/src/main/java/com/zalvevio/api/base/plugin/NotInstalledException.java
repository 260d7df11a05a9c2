package com.zalvevio.api.base.plugin;

/**
 * An NotInstallableException is supposed to be thrown when an installation
 * of a PluginEntry fails. For example, if a Dialog-class cannot be
 * instantiated by its default constructor.
 *
 */
public class NotInstalledException extends Exception {

	/**
	 * Serializable through Exception; the fixed id keeps serialized form stable while fields are
	 * unchanged.
	 */
	private static final long serialVersionUID = -5904039688807224994L;

	public NotInstalledException(PluginClassEntry<?> e,Throwable t) {
		// The message embeds the entry's toString, and the cause keeps the original failure for
		// the handler.
		super("Installation of '"+e+"' failed.",t);
	}
}
