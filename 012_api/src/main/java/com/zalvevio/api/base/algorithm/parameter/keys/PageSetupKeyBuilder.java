/*
 * Builds page-setup keys whose stored value is the string form of a PageSetup, defaulting to
 * PageSetup.DEFAULT_PAGE_SETUP. The static fromEntry and toEntry helpers convert between the
 * object and that string for PageSetupKeyImpl.
 */
package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.util.pagesetup.PageSetup;

import java.util.Arrays;
import java.util.Collections;

public class PageSetupKeyBuilder extends AbstractKeyBuilder<String, PageSetupKeyBuilder> {

  protected PageSetupKeyBuilder(AlgoParameters parameters, String uniqueKey) {
    super(parameters, uniqueKey);
    this.defaultValues = Collections.singletonList(PageSetup.DEFAULT_PAGE_SETUP);
    // default short description for PageSetupKeys
    this.shortDescription = "Page setup";
  }

  public PageSetupKeyBuilder(PageSetupKey copyKey) {
    super(copyKey, PageSetupKeyImpl.class);
  }

  @Override
  public PageSetupKey done() {
    return new PageSetupKeyImpl(this);
  }

  @Override
  public PageSetupKeyBuilder defaultsTo(String... defaultValues) {
    this.defaultValues = Arrays.asList(defaultValues.clone());
    return this;
  }

  static String fromEntry(PageSetup entry) {
    return entry == null ? null : entry.toString();
  }

  /**
   * Null maps to null in both directions; otherwise a round trip needs the PageSetup constructor
   * to accept the text that toString produced.
   */
  static PageSetup toEntry(String description) {
    if (description == null) {
      return null;
    }
    return new PageSetup(description);
  }
}
