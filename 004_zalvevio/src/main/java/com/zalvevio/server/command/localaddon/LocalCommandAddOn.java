/*
 * Marker interface with no members; implementations are held per thread by
 * LocalCommandAddOnRegistry.
 */
package com.zalvevio.server.command.localaddon;

public interface LocalCommandAddOn {
}
