package com.zalvevio.api.clc.plugins.editors.structural;

import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/** The contribution registry.
 *
 */
public class ClcObjectInfoEditorContributionRegistry {

	/**
	 * This is an insertion-ordered set. Registering the same instance twice keeps one entry, and
	 * getForObject returns matches in registration order.
	 */
	private static final Set<ClcObjectInfoEditorContribution> CONTRIBUTIONS = new LinkedHashSet<>();

	/** Finds contributions for the given object.
	 *
	 * @param object	The ClcObject to fetch the contributions for.
	 *
	 * @return The contributions supporting the given object.
	 */
	public static Collection<ClcObjectInfoEditorContribution> getForObject(ClcObject object) {
		// A new list is returned on each call. It is empty, not null, when no contribution
		// supports the object.
		Collection<ClcObjectInfoEditorContribution> result = new ArrayList<>();
		for (ClcObjectInfoEditorContribution contribution : CONTRIBUTIONS) {
			if (contribution.supports(object)) {
				result.add(contribution);
			}
		}
		return result;
	}

	/** Register a contribution instance.
	 *
	 * @param contribution	The contribution to register.
	 */
	public static void register(ClcObjectInfoEditorContribution contribution) {
		CONTRIBUTIONS.add(contribution);
	}

	/** Deregister a contribution instance.
	 *
	 * @param contribution	The contribution to deregister.
	 */
	public static void deregister(ClcObjectInfoEditorContribution contribution) {
		CONTRIBUTIONS.remove(contribution);
	}



}
