package com.zalvevio.api.base.algorithm.parameter;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.util.DeltaCollections;
import com.zalvevio.api.base.util.Null;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A parameter group is a description of where a key is located in a pre-defined hierarchy. A parameter group is
 * understood to be part of a parameter key, e.g. a view.
 */
public final class ParameterGroup {
	/** The only group considered part of no top level group. */
	public static final ParameterGroup NULL = new ParameterGroup(null, Collections.<String>emptyList());

	/** Group for hidden keys. */
	public static final ParameterGroup HIDDEN = new ParameterGroup("hidden", Collections.<String>emptyList());

	/** Group for hidden keys in a wizard. */
	public static final ParameterGroup HIDDEN_IN_WIZARD = new ParameterGroup("hidden_in_wizard",
			Collections.<String>emptyList());

	/** Parameter group for result handling. */
	public static final ParameterGroup RESULT_HANDLING = topLevel("algo_savestepmodel", "Result handling");

	/** Parameter group for result output options. */
	public static final ParameterGroup OUTPUT_OPTIONS = childOf(RESULT_HANDLING, "Output options");

    /**
     * Get a parameter group with a single entry.
     * @param id The id of the parameter group.
     * @param title The title of the parameter group.
     * @return The parameter group.
     */
    public static ParameterGroup topLevel(final String id, final String title) {
    	Null.check(id);
    	Null.check(title);
		// A top-level group has exactly one title and no parent.
		return new ParameterGroup(id, Collections.singletonList(title));
    }

	/**
	 * Create a parameter group as a child as the supplied parent group with the supplied label directly within the
	 * supplied parent group.
	 *
	 * @param parent The parent of this parameter group.
	 * @param title The specific title for this parameter group.
	 * @return The child parameter group as a child of the parent group.
	 */
	public static ParameterGroup childOf(final ParameterGroup parent, final String title) {
		Null.check(parent);
		Null.check(title);
		// These are identity checks against the constants. HIDDEN_IN_WIZARD is not rejected.
		if (parent == NULL) {
			throw new IllegalArgumentException("Cannot create child of the null group");
		}
		if (parent == HIDDEN) {
			throw new IllegalArgumentException("Cannot create child of the hidden group");
		}
		// The child keeps the parent's id and puts its own title first. For example,
		// OUTPUT_OPTIONS has id "algo_savestepmodel" and titles ["Output options", "Result
		// handling"].
		return new ParameterGroup(parent.getId(),
				DeltaCollections.additionalElementList(parent.titles, 0, title));
	}

	/**
	 * Create a new new single-element parent element chain.
	 *
	 * @param parentId The (single-element) parent id.
	 * @param parentTitle The (single-element) parent label,
	 * @param childTitle The child label.
	 * @return A parameter group with a 'top-level' parent and only one label.
	 */
	public static ParameterGroup singleChildOf(final String parentId, final String parentTitle,
			final String childTitle) {
		final ParameterGroup top = topLevel(parentId, parentTitle);
		return childOf(top, childTitle);
	}

	/** The top-level value. */
	private final String id;

	/** This object stores all of the titles associated with this parameter group. The title of this group is found
	at index 0, followed by the titles of its parents. Empty for groups without a title. */
	private final List<String> titles;

	private ParameterGroup(final String id, final List<String> titles) {
		this.id = id;
		this.titles = titles;
	}

	/**
	 * Get the identifier of this top-level group.
	 *
	 * @return The identifier of this top-level group.
	 */
	public String getId() {
		return id;
	}

	/**
	 * Find whether this parameter group is a descendant of the supplied parameter group, whether this parameter group
	 * is equal to or a descendant of the supplied parameter group.
	 * @param other The possibility a parent.
	 * @return True if this is a descendant, and false otherwise.
	 */
	public boolean isDescendantOf(final ParameterGroup other) {
		// This uses equals, so a group counts as its own descendant.
		if (other.equals(this)) {
			return true;
		}
		final ParameterGroup parent = getParent();
		// Recursion stops at a group with fewer than two titles.
		if (parent == null) {
			return false;
		}
		return parent.isDescendantOf(other);
	}

	/**
	 * Extract the keys which are contained in this parameter group, i.e. are equal to or a descendant of this
	 * parameter group.
	 * @param keys The keys to inspect
	 * @return The contained keys.
	 */
	public Set<Key<?>> extractContainedKeys(final Collection<? extends Key<?>> keys) {
		// Keeps the input order and drops duplicate keys.
		final Set<Key<?>> result = new LinkedHashSet<Key<?>>();
		for (final Key<?> key : keys) {
			if (key.getGroup().isDescendantOf(this)) {
				result.add(key);
			}
		}
		return result;
	}

	/**
	 * Get the title of this group, i.e. the most specific level of the hierarchy.
	 * @return The title of this group (if any)
	 */
	public String getTitle() {
		// NULL and the hidden groups have no titles and return null here.
		if (titles.isEmpty()) {
			return null;
		}
		return titles.get(0);
	}

	/**
	 * Find whether this group has an actual title.
	 * @return True if this group has a title, and false otherwise.
	 */
	public boolean hasTitle() {
		return !titles.isEmpty();
	}

	/**
	 * Get the parent group.
	 *
	 * @return The parent group or <code>null</code> if this is a top-level group.
	 */
	public ParameterGroup getParent() {
		// Each call builds a new instance over a view of this group's titles. Compare groups with
		// equals, not ==.
		if (titles.size() < 2) {
			return null;
		}
		return new ParameterGroup(id, titles.subList(1, titles.size()));
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "ParameterGroup[" + id + ", " + titles + "]";
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof ParameterGroup)) {
			return false;
		}
		final ParameterGroup other = (ParameterGroup) obj;
		// Groups with the same id (possibly null) and the same title chain are equal however they
		// were built, so a rebuilt parent matches the original.
		return Null.equals(id, other.id) && titles.equals(other.titles);
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Uses the same fields as equals, keeping the two consistent.
		return 31 * (31 * Null.hashCode(id) + 19) + titles.hashCode();
	}

}
