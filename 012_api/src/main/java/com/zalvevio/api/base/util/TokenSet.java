/*
 * Holds an insertion-ordered group of Token values that can only be built through the nested
 * builder. The builder rejects any token already in its set, judged by Token's equals. done()
 * copies the builder's set into a new TokenSet, so adding to the builder later does not change a
 * TokenSet it has already produced. Readers use size, contains, a list snapshot or a read-only
 * iterator, and equality and hash follow the held tokens.
 */
package com.zalvevio.api.base.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A fixed-size set of tokens.
 */
public final class TokenSet<T> implements Iterable<Token<T>> {
  private final Set<Token<T>> tokens;

  // @formatter:off
  public static <T> TokenSetBuilder<T> build() { return new TokenSetBuilder<T>(); }
  // @formatter:on

  private TokenSet(final Set<Token<T>> tokens) {
    // The LinkedHashSet copy keeps the builder's insertion order and stops later builder adds from
    // reaching this set.
    this.tokens = new LinkedHashSet<Token<T>>(tokens);
  }

  // @formatter:off
  public int size() { return this.tokens.size(); }
  /**
   * Each call makes a fresh list in insertion order and wraps it read-only, so calling add or
   * remove on the result throws.
   */
  public List<Token<T>> getTokens() { return Collections.unmodifiableList(new ArrayList<Token<T>>(this.tokens)); }
  public boolean contains(final Token<T> token) { return tokens.contains(token); }
  // @formatter:on

  @Override
  public Iterator<Token<T>> iterator() {
    // Going through the read-only wrapper makes Iterator.remove throw instead of changing this
    // set.
    return Collections.unmodifiableCollection(this.tokens).iterator();
  }

  @Override
  public String toString() {
    return "TokenSet[tokens=" + tokens + "]"; //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Set hashCode sums its element hashes, so this value does not depend on insertion order.
    result = prime * result + ((tokens == null) ? 0 : tokens.hashCode());
    return result;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    final TokenSet<?> other = (TokenSet<?>) obj;
    // Set equality ignores order, so sets holding the same tokens added in a different order are
    // equal.
    if (tokens == null) {
      if (other.tokens != null) return false;
    } else if (!tokens.equals(other.tokens)) return false;
    return true;
  }

  /**
   * A builder for a TokenSet.
   */
  public static final class TokenSetBuilder<T> {
    private final Set<Token<T>> tokens;

    private TokenSetBuilder() {
      this.tokens = new LinkedHashSet<Token<T>>();
    }

    // @formatter:off
    public TokenSetBuilder<T> add(final Token<T> token) {
      // Set.add returns false when an equal token is already present, so the earlier token stays
      // and the call throws.
      if (!this.tokens.add(token)) throw new IllegalArgumentException("Duplicate token ID"); //$NON-NLS-1$
      return this;
    }
    // @formatter:on

    /**
     * Adds a new token built from the given string and payload.
     * 
     * @param token
     *          the token
     * @param payload
     *          the payload
     * @return this
     */
    public TokenSetBuilder<T> add(final String token, final T payload) {
      // Delegates to add(Token), so a duplicate added this way also throws.
      return add(Token.newInstance(token, token, null, payload));
    }

    // @formatter:off
    public TokenSet<T> done() { return new TokenSet<T>(this.tokens); }
    // @formatter:on
  }
}
