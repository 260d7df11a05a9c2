package com.zalvevio.baseimplementation;

/**
 * The bypass flag that JarClassLoader reads when it loads a class. Nothing sets it, so it stays 0
 * and the loader always looks in its cache first.
 */
final class Flags {

    static int bypass;

    private Flags() {
    }
}
