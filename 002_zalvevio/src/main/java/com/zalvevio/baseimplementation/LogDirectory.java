/*
 * Declares no fields or methods; instances carry only their identity.
 */
package com.zalvevio.baseimplementation;

public class LogDirectory {
}
