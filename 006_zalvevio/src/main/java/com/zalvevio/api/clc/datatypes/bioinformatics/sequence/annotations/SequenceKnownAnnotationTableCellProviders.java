/*
 * Keeps an ordered list of table-cell providers and, for an annotation name, picks the first
 * provider that supports it. New providers go to the front, so the latest registration wins. The
 * link provider added in the static block therefore stays as the fallback at the back. That
 * provider defers to SequenceKnownAnnotationLinkProviders and returns HtmlString cells.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations;

import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.link.SequenceKnownAnnotationLinkHtml;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.link.SequenceKnownAnnotationLinkProvider;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.link.SequenceKnownAnnotationLinkProviders;

import java.util.ArrayList;
import java.util.List;

/**
 Manages providers for known annotation sequence table cells. The providers are used for returning same cell value as well as optional url for the cell.
  */
public class SequenceKnownAnnotationTableCellProviders {

  private static final List<SequenceKnownAnnotationTableCellProvider> REGISTERED = new ArrayList<SequenceKnownAnnotationTableCellProvider>();

  static {
    register(new LinkTableCellProvider());
  }

  public static void register(SequenceKnownAnnotationTableCellProvider formatter) {
    // Inserts at the front: after register(p), getProvider tries p before the link provider, so p
    // overrides it for any name both support.
    REGISTERED.add(0, formatter);
  }

  public static void deregister(SequenceKnownAnnotationTableCellProvider formatter) {
    REGISTERED.remove(formatter);
  }

  public static boolean hasProvider(String knownAnnotationName) {
    for (SequenceKnownAnnotationTableCellProvider provider : REGISTERED) {
      if (provider.supports(knownAnnotationName)) {
        return true;
      }
    }
    return false;
  }

  public static SequenceKnownAnnotationTableCellProvider getProvider(String knownAnnotationName) {
    for (SequenceKnownAnnotationTableCellProvider provider : REGISTERED) {
      if (provider.supports(knownAnnotationName)) {
        return provider;
      }
    }
    // Returns null when no provider supports the name; callers can check hasProvider first.
    return null;
  }

  private static class LinkTableCellProvider implements SequenceKnownAnnotationTableCellProvider {

    @Override
    public boolean supports(String annotation) {
      return SequenceKnownAnnotationLinkProviders.hasProvider(annotation);
    }

    @Override
    public HtmlString getForTable(String annotation, Object value) {
      // A null value throws NullPointerException here. The link provider is used without a null
      // check, so this relies on supports having returned true for the annotation.
      String stringValue = value.toString();
      SequenceKnownAnnotationLinkProvider linkProvider = SequenceKnownAnnotationLinkProviders.getProvider(annotation);
      if (!linkProvider.supportsUrlForValue(annotation, value)) {
        return new HtmlString(stringValue);
      }
      String html = SequenceKnownAnnotationLinkHtml.constructHtmlWithLinks(linkProvider, annotation, value);
      HtmlString htmlString = new HtmlString(html);
      // The cell holds the link HTML, while its string is set to the plain value text.
      htmlString.setString(stringValue);
      return htmlString;
    }

  }

}
