/*
 * Keeps an ordered list of URL builders and finds, for a context and a query string, the first
 * builder that accepts them. The no-argument constructor fills the list from the knownurls
 * resource through KnownUrlRuleReader. lookupUrlBuilder consults a per-context cache of earlier
 * hits before it scans the list, and it records each new hit. The nested builders share name,
 * description, context and the context check through AbstractUrlBuilder. They differ in how they
 * test a query and fill URL and link text: constant text, literal {0} replacement, or regex groups
 * passed to MessageFormat.
 */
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
 * Three kinds of URL builders
 * <ul>
 * <li>
 * Constant output for any query. This is used when a constant web page is relevant
 * for the nucleotide sequence as a whole.
 * <li>
 * Verbatim query. This used when we simply insert the query string in the URL.
 * <li>
 * Pattern queries. This used when we need to split the query into it's individual pattern groups before putting them
 * into the URL pattern.
 * </ul>
 */
public final class KnownUrlsImpl extends KnownUrls {

    public static final int UNOBFUSCATED = 0;

    /**
     * Order matters, since lookupUrlBuilder scans front to back and takes the first match. Only
     * the constructors fill this list, and list exposes it read-only.
     */
    private final List<KnownUrlBuilder> builders = new ArrayList<KnownUrlBuilder>();
    /**
     * Holds, per context, the builders that have matched before. It grows with lookups and is
     * never cleared.
     */
    private final MapOfLists<KnownUrlContext, KnownUrlBuilder> builderCache = MapOfLists.createEmpty();

    /**
     * Reads url builders from the {@code knownurls} resource.
     */
    public KnownUrlsImpl() {
        this(KnownUrlRuleReader.read("knownurls", LOGGER));
    }

    /**
     * Creates a list of url builders preserving the list in the specified collection.
     *
     * @param builders collection of builder
     */
    public KnownUrlsImpl(List<KnownUrlBuilder> builders) {
        this.builders.addAll(builders);
    }

    /**
     * Returns null when nothing matches. Cached builders are tried first, so once a builder is
     * cached for a context it is tried ahead of earlier list entries. For example, with a
     * digits-only pattern builder P followed by a ConstantUrlBuilder C in one context, query "x"
     * caches C, and a later query "5" returns C from the cache rather than P.
     */
    @Override
    public KnownUrlBuilder lookupUrlBuilder(KnownUrlContext context, String query) {
        for (KnownUrlBuilder builder : builderCache.get(context)) {
            if (builder.matches(context, query)) {
                return builder;
            }
        }
        for (KnownUrlBuilder builder : builders) {
            if (builder.matches(context, query)) {
                // A builder reaching this line is not yet cached for this context, because a
                // cached builder that matches would have been returned by the first loop. Each
                // builder is therefore added at most once per context.
                builderCache.add(context, builder);
                return builder;
            }
        }
        return null;
    }

    @Override
    public List<KnownUrlBuilder> list() {
        // Returns a read-only view of the internal list, so callers cannot add or remove builders.
        // The cache is not exposed.
        return Collections.unmodifiableList(builders);
    }

    /**
     * Serves as the base for all builder kinds. matches is final, so every kind first requires an
     * equal context and only then calls matchesQuery.
     */
    abstract static class AbstractUrlBuilder implements KnownUrlBuilder {

        private final String name;
        private final String description;
        private final KnownUrlContext context;

        /**
         * name and context pass through Null.check but description does not. For that reason
         * baseEquals and baseHashCode handle description through the Null helpers.
         */
        AbstractUrlBuilder(String name, String description, KnownUrlContext context) {
            Null.check(name);
            Null.check(context);
            this.name = name;
            this.description = description;
            this.context = context;
        }

        public final String getName() {
            return name;
        }

        public final String getDescription() {
            return description;
        }

        public final boolean matches(KnownUrlContext context, String query) {
            return this.context.equals(context) && matchesQuery(query);
        }

        abstract boolean matchesQuery(String query);

        /**
         * Does not check the runtime class. Each subclass does that with instanceof before calling
         * this method, then adds its own fields.
         */
        boolean baseEquals(AbstractUrlBuilder that) {
            return name.equals(that.name) &&
                Null.equals(description, that.description) &&
                context.equals(that.context);
        }

        /**
         * Uses a seed of 19 and a multiplier of 31, the same scheme as the subclasses, which fold
         * this value in as one term.
         */
        int baseHashCode() {
            int result = 19;
            result = 31 * result + name.hashCode();
            result = 31 * result + Null.hashCode(description);
            result = 31 * result + context.hashCode();
            return result;
        }

        /**
         * Gives the shared prefix of the subclass toString text. description is left out.
         */
        String baseToString() {
            return name + ", " + context;
        }
    }

    /**
     * Used for rules that have neither a query field nor an example field. The query plays no part
     * in matching or output.
     */
    static final class ConstantUrlBuilder extends AbstractUrlBuilder {

        private final String url;
        private final String linkText;

        public ConstantUrlBuilder(String name, String description, KnownUrlContext context, String url, String linkText) {
            super(name, description, context);
            Null.check(url);
            Null.check(linkText);
            this.url = url;
            this.linkText = linkText;
        }

        /**
         * Accepts every query, including null, so within its context it matches whatever a lookup
         * passes.
         */
        boolean matchesQuery(String query) {
            return true;
        }

        /**
         * The fixed url doubles as the example, since there is nothing to substitute.
         */
        public String getExampleUrl() {
            return url;
        }

        public String getUrl(String query) {
            return url;
        }

        public String getLinkText(String query) {
            return linkText;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof ConstantUrlBuilder)) {
                return false;
            }
            ConstantUrlBuilder that = (ConstantUrlBuilder) obj;
            return super.baseEquals(that) &&
                url.equals(that.url) &&
                linkText.equals(that.linkText);
        }

        @Override
        public int hashCode() {
            int result = 19;
            result = 31 * result + super.baseHashCode();
            result = 31 * result + url.hashCode();
            result = 31 * result + linkText.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "ConstantUrlBuilder[" +
                super.baseToString() + ", " + url + ", " + linkText +
                "]";
        }

    }

    /**
     * Builds URLs from the user query. The builder splits the query string into the individual groups
     * before inserting them into the url pattern.
     */
    static final class PatternQueryUrlBuilder extends AbstractUrlBuilder {

        /**
         * Compared through its pattern string in equals and hashCode, because Pattern does not
         * define value equality.
         */
        private final Pattern pattern;
        private final String urlTemplate;
        private final String linkTextTemplate;
        private final String exampleQuery;

        public PatternQueryUrlBuilder(String name,
            String description,
            KnownUrlContext context,
            Pattern pattern,
            String urlTemplate,
            String linkTextTemplate,
            String exampleQuery) {
            super(name, description, context);
            Null.check(pattern);
            Null.check(urlTemplate);
            Null.check(linkTextTemplate);
            Null.check(exampleQuery);
            
            // Checking the example here means getExampleUrl cannot later fail the match check. A
            // failure is an IllegalArgumentException, which loadFile's IOException handler does
            // not catch.
            Matcher matcher = pattern.matcher(exampleQuery);
            if (!matcher.matches()) {
                throw new IllegalArgumentException("Example query '" + exampleQuery +
                    "' does not match pattern '" + pattern.pattern() + "'");
            }
            this.pattern = pattern;
            this.urlTemplate = urlTemplate;
            this.linkTextTemplate = linkTextTemplate;
            this.exampleQuery = exampleQuery;
        }

        /**
         * The whole query must fit the pattern, not just a substring. A null query is not
         * accepted, because pattern.matcher throws NullPointerException.
         */
        @Override
        boolean matchesQuery(String query) {
            Matcher matcher = pattern.matcher(query);
            return matcher.matches();
        }

        public String getExampleUrl() {
            return formatTemplate(urlTemplate, exampleQuery);
        }

        public String getUrl(String query) {
            return formatTemplate(urlTemplate, query);
        }

        public String getLinkText(String query) {
            return formatTemplate(linkTextTemplate, query);
        }

        /**
         * Re-matches the query, so a call without a prior matches still validates it. A
         * non-matching query raises IllegalArgumentException.
         */
        private String formatTemplate(String template, String query) {
            Matcher matcher = pattern.matcher(query);
            if (!matcher.matches()) {
                throw new IllegalArgumentException("Query '" + query +
                    "' does not match pattern '" + pattern.pattern() + "'");
            }
            String[] groups = new String[matcher.groupCount() + 1];
            for (int i = 0; i < groups.length; i++) {
                groups[i] = matcher.group(i);
            }
            // The cast makes the array the varargs argument list rather than a single argument.
            // MessageFormat treats single quotes in the template as quoting.
            return MessageFormat.format(template, (Object[]) groups);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof PatternQueryUrlBuilder)) {
                return false;
            }
            PatternQueryUrlBuilder that = (PatternQueryUrlBuilder) obj;
            return super.baseEquals(that) &&
                pattern.pattern().equals(that.pattern.pattern()) &&
                urlTemplate.equals(that.urlTemplate) &&
                linkTextTemplate.equals(that.linkTextTemplate) &&
                exampleQuery.equals(that.exampleQuery);
        }

        /**
         * exampleQuery is left out of the hash although equals compares it. Equal objects still
         * get equal hashes.
         */
        @Override
        public int hashCode() {
            int result = 19;
            result = 31 * result + super.baseHashCode();
            result = 31 * result + pattern.pattern().hashCode();
            result = 31 * result + urlTemplate.hashCode();
            result = 31 * result + linkTextTemplate.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "PatternQueryUrlBuilder[" +
                super.baseToString() + ", " + pattern.pattern() + ", " + urlTemplate + ", " + linkTextTemplate +
                "]";
        }
    }

    /**
     * Builds URLs from the user query by simply inserting the query in the URL. There is no validation
     * when the URL is built. The {@link #matches(com.zalvevio.api.clc.url.KnownUrlContext, java.lang.String) }
     * method only checks that the query string is not {@code null}. The {@code exampleQuery} is used to
     * build the example URL.
     */
    static final class VerbatimQueryUrlBuilder extends AbstractUrlBuilder {

        private final String url;
        private final String linkText;
        private final String example;

        /**
         * The example is stored without validation, since any non-null query is accepted.
         */
        public VerbatimQueryUrlBuilder(String name,
            String description,
            KnownUrlContext context,
            String url,
            String linkText,
            String exampleQuery) {
            super(name, description, context);
            Null.check(url);
            Null.check(linkText);
            Null.check(exampleQuery);
            this.url = url;
            this.linkText = linkText;
            this.example = exampleQuery;
        }

        @Override
        boolean matchesQuery(String query) {
            return query != null;
        }

        public String getExampleUrl() {
            return url.replace("{0}", example);
        }

        /**
         * Applies the same literal substitution as getExampleUrl, using the caller's query
         * instead.
         */
        public String getUrl(String query) {
            Null.check(query);
            return url.replace("{0}", query);
        }

        public String getLinkText(String query) {
            Null.check(query);
            return linkText.replace("{0}", query);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof VerbatimQueryUrlBuilder)) {
                return false;
            }
            VerbatimQueryUrlBuilder that = (VerbatimQueryUrlBuilder) obj;
            return super.baseEquals(that) &&
                url.equals(that.url) &&
                linkText.equals(that.linkText) &&
                example.equals(that.example);
        }

        /**
         * example is left out of the hash although equals compares it, which keeps the hash
         * consistent with equals.
         */
        @Override
        public int hashCode() {
            int result = 19;
            result = 31 * result + super.baseHashCode();
            result = 31 * result + url.hashCode();
            result = 31 * result + linkText.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "VerbatimQueryUrlBuilder[" +
                super.baseToString() + ", " + url + ", " + linkText +
                "]";
        }
    }
}
