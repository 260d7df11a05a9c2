/*
 * Stores a PageSetup as a plain string key, converting on each put and get through the builder's
 * helpers, so null passes through as null.
 */
package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.util.pagesetup.PageSetup;

final class PageSetupKeyImpl extends AbstractStringKey implements PageSetupKey {

  PageSetupKeyImpl(PageSetupKeyBuilder builder) {
    super(builder);
  }

  @Override
  public void putSetup(PageSetup entry) {
    put(PageSetupKeyBuilder.fromEntry(entry));
  }

  @Override
  public PageSetup getSetup() {
    return PageSetupKeyBuilder.toEntry(get());
  }
}
