package com.zalvevio.base.url;

import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.url.KnownUrlBuilder;
import com.zalvevio.api.clc.url.KnownUrlContext;
import com.zalvevio.api.clc.url.KnownUrls;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves a context and query to the first rule-defined builder that matches, and remembers hits
 * per context.
 */
public final class KnownUrlsImpl extends KnownUrls {
  public static final int UNOBFUSCATED = 0;

  private final List<KnownUrlBuilder> builders = new ArrayList<KnownUrlBuilder>();
  private final MapOfLists<KnownUrlContext, KnownUrlBuilder> builderCache = MapOfLists.createEmpty();

  /**
   * Loads the rules from the "knownurls" resource. A missing resource or a read error is logged
   * rather than thrown, so the list may be empty.
   */
  public KnownUrlsImpl() {
    this(KnownUrlRuleReader.loadRules("knownurls", LOGGER));
  }

  /**
   * The builders are copied, so later changes to the given list have no effect. Their order sets
   * the match priority.
   */
  public KnownUrlsImpl(List<KnownUrlBuilder> list) {
    builders.addAll(list);
  }

  /**
   * Builders already cached for this context are tried first, in the order they were first
   * matched. A builder that matched earlier therefore wins over an earlier-listed one that also
   * matches. Returns null when nothing matches.
   */
  @Override
  public KnownUrlBuilder lookupUrlBuilder(KnownUrlContext context, String query) {
    for (KnownUrlBuilder cached : builderCache.get(context))
      if (cached.matches(context, query))
        return cached;
    for (KnownUrlBuilder builder : builders) {
      if (builder.matches(context, query)) {
        // A builder is cached only when no cached builder matched, so each context's cache holds a
        // given builder at most once.
        builderCache.add(context, builder);
        return builder;
      }
    }
    return null;
  }

  @Override
  public List<KnownUrlBuilder> list() {
    // A read-only view. It can only change if builders changes, and builders is never modified
    // after construction.
    return Collections.unmodifiableList(builders);
  }

  /**
   * An abstract base class for standard {@link KnownUrlBuilder} implementations
   * that provides implementations of
   * {@link KnownUrlBuilder#getName()},
   * {@link KnownUrlBuilder#getDescription()} and
   * {@link KnownUrlBuilder#matches(KnownUrlContext, String)}
   * along with utility methods used to implement
   * {@link Object#equals(Object)},
   * {@link Object#hashCode()} and
   * {@link Object#toString()}.
   */
  static abstract class AbstractUrlBuilder implements KnownUrlBuilder {
    /**
     * description is the only field not checked for null, which is why sameFields and hashFields
     * go through the Null helpers for it.
     */
    private final String name, description;
    private final KnownUrlContext context;

    AbstractUrlBuilder(String name, String description, KnownUrlContext context) {
      Null.check(name);
      Null.check(context);
      this.name = name;
      this.description = description;
      this.context = context;
    }

    @Override
    public final String getName() {
      return name;
    }

    @Override
    public final String getDescription() {
      return description;
    }

    @Override
    public final boolean matches(KnownUrlContext context, String query) {
      // The context must be equal before the query is tested, so matchesQuery only sees queries
      // from this builder's own context.
      return this.context.equals(context) && matchesQuery(query);
    }

    /**
     * Returns <code>true</code> if this <code>KnownUrlBuilder</code> matches
     * the specified query string. Called from the implementation of
     * {@link #matches(KnownUrlContext, String)} after confirming that the
     * specified context matches.
     */
    abstract boolean matchesQuery(String query);

    /**
     * Returns <code>true</code> if the name, description and context of
     * <code>this</code> <code>KnownUrlBuilder</code> is equal to that of the
     * specified other <code>UrlBuilder</code>. For use by subclasses that
     * implement {@link Object#equals(Object)}.
     */
    boolean sameFields(AbstractUrlBuilder other) {
      return name.equals(other.name) && Null.equals(description, other.description) && context.equals(other.context);
    }

    /**
     * Returns the hash code for the name, description and context of
     * <code>this</code> <code>KnownUrlBuilder</code>. For use by subclasses
     * that implement {@link Object#hashCode()}.
     */
    int hashFields() {
      // Uses the usual 31-multiplier combination. Subclasses fold this result into their own hash
      // code.
      int result = 19;
      result = 31 * result + name.hashCode();
      result = 31 * result + Null.hashCode(description);
      result = 31 * result + context.hashCode();
      return result;
    }

    String describe() {
      return name + ", " + context;
    }
  }

  /**
   * An {@link KnownUrlBuilder} that matches any query and always produces the
   * same URL and link text.
   */
  static final class ConstantUrlBuilder extends KnownUrlsImpl.AbstractUrlBuilder implements KnownUrlBuilder {
    private final String url, linkText;

    public ConstantUrlBuilder(String name, String description, KnownUrlContext context, String url, String linkText) {
      super(name, description, context);
      Null.check(url);
      Null.check(linkText);
      this.url = url;
      this.linkText = linkText;
    }

    @Override
    boolean matchesQuery(String query) {
      // Any query matches, including null.
      return true;
    }

    @Override
    public String getExampleUrl() {
      return url;
    }

    @Override
    public String getUrl(String query) {
      return url;
    }

    @Override
    public String getLinkText(String query) {
      return linkText;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == this)
        return true;
      if (!(obj instanceof ConstantUrlBuilder))
        return false;
      ConstantUrlBuilder other = (ConstantUrlBuilder) obj;
      return super.sameFields(other) && url.equals(other.url) && linkText.equals(other.linkText);
    }

    @Override
    public int hashCode() {
      int result = 19;
      result = 31 * result + super.hashFields();
      result = 31 * result + url.hashCode();
      result = 31 * result + linkText.hashCode();
      return result;
    }

    @Override
    public String toString() {
      return "ConstantUrlBuilder[" + super.describe() + ", " + url + ", " + linkText + "]";
    }
  }

  /**
   * An {@link KnownUrlBuilder} that embeds the query verbatim into a URL
   * string and a link text, with "{0}" as the placeholder. This embedding is
   * made with {@link String#replace(CharSequence, CharSequence)}.
   */
  static final class VerbatimQueryUrlBuilder extends KnownUrlsImpl.AbstractUrlBuilder implements KnownUrlBuilder {
    private final String urlTemplate, linkTemplate, exampleQuery;

    public VerbatimQueryUrlBuilder(String name, String description, KnownUrlContext context, String urlTemplate,
        String linkTemplate, String exampleQuery) {
      super(name, description, context);
      Null.check(urlTemplate);
      Null.check(linkTemplate);
      Null.check(exampleQuery);
      this.urlTemplate = urlTemplate;
      this.linkTemplate = linkTemplate;
      this.exampleQuery = exampleQuery;
    }

    @Override
    boolean matchesQuery(String query) {
      // Only a non-null query matches, which lets getUrl and getLinkText require one.
      return query != null;
    }

    @Override
    public String getExampleUrl() {
      return urlTemplate.replace("{0}", exampleQuery);
    }

    @Override
    public String getUrl(String query) {
      Null.check(query);
      // Every "{0}" is replaced by the query without any encoding. For example, "...?id={0}" with
      // "7" gives "...?id=7".
      return urlTemplate.replace("{0}", query);
    }

    @Override
    public String getLinkText(String query) {
      Null.check(query);
      return linkTemplate.replace("{0}", query);
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == this)
        return true;
      if (!(obj instanceof VerbatimQueryUrlBuilder))
        return false;
      VerbatimQueryUrlBuilder other = (VerbatimQueryUrlBuilder) obj;
      return super.sameFields(other) && urlTemplate.equals(other.urlTemplate) && linkTemplate.equals(other.linkTemplate)
          && exampleQuery.equals(other.exampleQuery);
    }

    @Override
    public int hashCode() {
      int result = 19;
      result = 31 * result + super.hashFields();
      result = 31 * result + urlTemplate.hashCode();
      result = 31 * result + linkTemplate.hashCode();
      return result;
    }

    @Override
    public String toString() {
      return "VerbatimQueryUrlBuilder[" + super.describe() + ", " + urlTemplate + ", " + linkTemplate + "]";
    }
  }

  /**
   * An {@link KnownUrlBuilder} that matches queries through a
   * {@link Pattern} and embeds any matched sequences through a
   * {@link MessageFormat}. For information about the available syntax for
   * {@link #queryPattern} see {@link Pattern}, and for
   * {@link #urlTemplate} see {@link MessageFormat}.
   * <p/>
   * Any match groups in regular expressions in the
   * {@link #queryPattern} are referenced in a {@link #urlTemplate} as
   * "{#}", where
   * "#" should be substituted by the match group's number, with number zero
   * being the entire query string.
   * <p/>
   * For instance, a {@link #queryPattern} of
   * "([1-9]\d*):([1-9]\d*:[0-9ABCT]\.\.[0-9ABCT])" would be matched on
   * "9:42:A..T", among other strings. The "9" matched to the first group (to its
   * left) could be added into a URL with "{1}" and "42:A..T" could be added
   * with "{2}".
   */
  static final class PatternQueryUrlBuilder extends KnownUrlsImpl.AbstractUrlBuilder implements KnownUrlBuilder {
    private final Pattern queryPattern;
    private final String urlTemplate, linkTemplate, exampleQuery;

    public PatternQueryUrlBuilder(String name, String description, KnownUrlContext context, Pattern queryPattern,
        String urlTemplate, String linkTemplate, String exampleQuery) {
      super(name, description, context);
      Null.check(queryPattern);
      Null.check(urlTemplate);
      Null.check(linkTemplate);
      Null.check(exampleQuery);
      // The example must match so that getExampleUrl can never fail the pattern check in
      // formatUrl.
      Matcher matcher = queryPattern.matcher(exampleQuery);
      if (!matcher.matches()) {
        throw new IllegalArgumentException("Example query '" + exampleQuery + "' does not match pattern '"
            + queryPattern.pattern() + "'");
      }
      this.queryPattern = queryPattern;
      this.urlTemplate = urlTemplate;
      this.linkTemplate = linkTemplate;
      this.exampleQuery = exampleQuery;
    }

    @Override
    boolean matchesQuery(String query) {
      return query != null && queryPattern.matcher(query).matches();
    }

    @Override
    public String getExampleUrl() {
      return formatUrl(urlTemplate, exampleQuery);
    }

    @Override
    public String getUrl(String query) {
      // Throws IllegalArgumentException if the query does not match queryPattern.
      return formatUrl(urlTemplate, query);
    }

    @Override
    public String getLinkText(String query) {
      return formatUrl(linkTemplate, query);
    }

    /**
     * Group 0 is the whole query. With pattern "(\d+)-(\d+)" and query "3-8", the parameters are
     * {"3-8", "3", "8"}, so "{2}" in the template becomes "8". Because the parameters are Strings,
     * no number formatting is applied. Single quotes in the template act as MessageFormat quotes.
     */
    private String formatUrl(String template, String query) {
      Matcher matcher = queryPattern.matcher(query);
      if (!matcher.matches())
        throw new IllegalArgumentException("Query '" + query + "' does not match pattern '" + queryPattern.pattern()
            + "'");
      // groupCount excludes group 0, hence the extra slot. An optional group that took no part is
      // null, which MessageFormat writes as the text null.
      String[] parameters = new String[matcher.groupCount() + 1];
      for (int i = 0; i < parameters.length; i++)
        parameters[i] = matcher.group(i);
      return MessageFormat.format(template, (Object[]) parameters);
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == this)
        return true;
      if (!(obj instanceof PatternQueryUrlBuilder))
        return false;
      PatternQueryUrlBuilder other = (PatternQueryUrlBuilder) obj;
      return super.sameFields(other) && urlTemplate.equals(other.urlTemplate) && linkTemplate.equals(other.linkTemplate)
          && exampleQuery.equals(other.exampleQuery);
    }

    @Override
    public int hashCode() {
      int result = 19;
      result = 31 * result + super.hashFields();
      result = 31 * result + queryPattern.pattern().hashCode();
      result = 31 * result + urlTemplate.hashCode();
      result = 31 * result + linkTemplate.hashCode();
      return result;
    }

    @Override
    public String toString() {
      return "PatternQueryUrlBuilder[" + super.describe() + ", " + queryPattern.pattern() + ", " + urlTemplate + ", "
          + linkTemplate + "]";
    }
  }
}
