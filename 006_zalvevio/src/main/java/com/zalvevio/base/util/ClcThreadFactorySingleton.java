package com.zalvevio.base.util;

/**
 * Holds an application wide {@link ClcThreadFactory} instance that can be used to create threads and handle lifecycle
 * management for those threads. Its {@link ClcThreadFactory#shutdown()} method should be invoked on application shutdown.
 */
public final class ClcThreadFactorySingleton {
  /**
   * One instance per class loader, and its shutdown succeeds only once, because a second call
   * throws.
   */
  private static final ClcThreadFactory INSTANCE = new ClcThreadFactoryImpl();

  /**
   * @return an application wide thread factory which is used to create threads and handle lifecycle management
   */
  public static ClcThreadFactory instance() {
    return INSTANCE;
  }
}
