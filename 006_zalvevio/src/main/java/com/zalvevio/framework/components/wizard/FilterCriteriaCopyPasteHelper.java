package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.clc.datatypes.bioinformatics.ClcFactoryManager;
import com.zalvevio.api.clc.filter.FilterCriteria;
import com.zalvevio.api.clc.filter.FilterCriteriaFactory;
import com.zalvevio.api.clc.filter.FilterCriteriaOperator;
import com.zalvevio.api.clc.gui.wizard.CopyPasteStringKeyHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.collections.api.block.function.primitive.IntFunction;
import org.eclipse.collections.impl.block.factory.Comparators;

/**
 * Abstract implementation of CopyPasteStringKeyHelper, which can handle pasting of old textual representation and new custom format for filter criteria.
 */
public abstract class FilterCriteriaCopyPasteHelper extends CopyPasteStringKeyHelper {

	private static final String UNCHANGED = "Filter criteria unchanged";

	/**
	 * Messages picked by PasteResult.of from two facts: whether the criteria list changed and
	 * whether any pasted criteria were skipped as unrecognized.
	 */
	protected static final PossiblePasteResults PASTE_RESULTS = new PossiblePasteResultsBuilder()
			.noChanges(new PasteResult(
					UNCHANGED,
					"The added criteria duplicated filter criteria already defined.\n" +
							"No changes have been made.",
					false))
			.noMatches(new PasteResult(
					UNCHANGED,
					"Criteria referred to attributes not among the loaded attributes.\n" +
							"No changes have been made.",
					false))
			.someMatchesChanges(new PasteResult(
					"Some filter criteria ignored",
					"Valid filter criteria have been added.\n" +
							"Criteria referring to attributes not among the loaded attributes have been ignored.",
					true))
			.someMatchesNoChanges(new PasteResult(
					UNCHANGED,
					"The added criteria duplicated filter criteria already defined or referred to attributes not among the loaded attributes.\n" +
							"No changes have been made.",
					false))
			.finish();

	private static final String PARAMETER_HISTORY_PREFIX = "Criteria = ";

	private static final List<? extends FilterCriteriaOperator> OPERATORS_PREFERRED_FIRST;

	static {
		// longest user representation first, so that e.g. "<=" is matched before "<"
		OPERATORS_PREFERRED_FIRST = new ArrayList<>(List.of(FilterCriteriaOperator.values()));
		// Collections.sort is stable, so operators whose representations have the same length keep
		// their values() order.
		Collections.sort(OPERATORS_PREFERRED_FIRST, Comparators.reverse(Comparators.byIntFunction(
				(IntFunction<FilterCriteriaOperator> & Serializable) operator -> operator.getUserRepresentation().length())));
	}

	/**
	 * @return the selected criteria in the wizard widget. If none, the {@link List} may still contain one blank {@link FilterCriteria} instance
	 */
	protected abstract List<? extends FilterCriteria> getCriteria();

	/**
	 * Sets the valid criteria in the wizard widget
	 * @param criteria
	 */
	protected abstract void setCriteria(List<? extends FilterCriteria> criteria);

	/**
	 * @param criteria
	 * @return true if a held attribute equals the specified criteria's field
	 */
	protected abstract boolean isCriteriaRecognized(FilterCriteria criteria);

	@Override
	public List<? extends String> getStringsToCopy() {
		// The list may be a single blank placeholder. Its text is copied too, but pasting it back
		// drops it as blank.
		List<? extends FilterCriteria> criterias = getCriteria();
		List<String> result = new ArrayList<>(criterias.size());
		for (FilterCriteria criteria : criterias) {
			result.add(criteria.getTextualRepresentation());
		}
		return result;
	}

	@Override
	public PasteResult pasteStrings(List<? extends String> strings) throws IllegalArgumentException {
		// Throws IllegalArgumentException if any non-blank string cannot be parsed. In that case
		// the widget's criteria are never set.
		List<FilterCriteria> incomingCriteria = new ArrayList<>(strings.size());

		// when pasting from history, some entries will not contain the custom parameter name, but others might, so we have to check each string
		boolean hasParameterName = false;
		// One prefixed string switches the whole batch to history mode. In that mode strings
		// without the prefix are skipped instead of parsed.
		for (String s : strings) {
			if (s.contains(PARAMETER_HISTORY_PREFIX)) {
				hasParameterName = true;
				break;
			}
		}

		for (String s : strings) {
			// Strings that are empty or whitespace-only are ignored. Non-blank strings are parsed
			// untrimmed.
			String trimmed = StringUtils.trimToNull(s);
			if (trimmed == null) {
				continue;
			}

			if (hasParameterName) {
				if (s.contains(PARAMETER_HISTORY_PREFIX)) {
					/*
					We're pasting from a history, where the parameter name is added to the start of each value, and there is a value for this
					string, i.e. we should parse it as a history entry
					 */
					FilterCriteria criterion = tryParseFromHistory(s);
					if (criterion != null) {
						if (!isCriteriaBlank(criterion)) {
							incomingCriteria.add(criterion);
						}
					} else {
						// This shouldn't be possible, as we're pasting from history, where all entries should be parseable
						throw new IllegalArgumentException("Could not parse custom criteria " + s);
					}
				} else {
					/*
					We're pasting from history, where custom string parameters only repeat the custom parameter name for the first
					entry but omit for the following, i.e. we should skip this string.
					 */
					continue;
				}
			} else {
				FilterCriteria criterion = parse(s);
				if (!isCriteriaBlank(criterion)) {
					incomingCriteria.add(criterion);
				}
			}
		}

		boolean skippedCriteria = false;

		/*
		Remove paste results for criteria referring to attributes not among the loaded attributes.
		 */
		List<FilterCriteria> recognizedIncomingCriteria;
		// If every pasted criterion is unrecognized, return before touching the widget. Pasting
		// only blanks gives an empty incoming list, which never clears existing criteria while
		// merging.
		if (incomingCriteria.size() > 0) {
			recognizedIncomingCriteria = new ArrayList<>(incomingCriteria.size());
			for (FilterCriteria incoming : incomingCriteria) {
				if (isCriteriaRecognized(incoming)) {
					recognizedIncomingCriteria.add(incoming);
				} else {
					skippedCriteria = true;
				}
			}

			if (recognizedIncomingCriteria.isEmpty()) {
				return PASTE_RESULTS.getNoMatches();
			}
		} else {
			recognizedIncomingCriteria = Collections.emptyList();
		}

		List<? extends FilterCriteria> existingCriterias = getCriteria();

		// A lone blank placeholder is replaced by the pasted criteria rather than kept ahead of
		// them.
		if (existingCriterias.size() == 1 && isCriteriaBlank(existingCriterias.get(0))) {
			// treat an empty filter criteria as no criteria present
			FilterCriteriaWizardWidget.assertLeaveEmptyCriteriaWhenNone();
			existingCriterias = Collections.emptyList();
		}

		List<FilterCriteria> newCriterias;
		if (isPasteMerges() && !existingCriterias.isEmpty()) {
			newCriterias = new ArrayList<FilterCriteria>(existingCriterias);
			// Duplicates are detected by textual representation, against existing criteria and
			// among the pasted ones. Pasting the same criterion twice adds it once.
			Set<String> visitedString = new HashSet<>();
			for (FilterCriteria oldCriteria : existingCriterias) {
				visitedString.add(oldCriteria.getTextualRepresentation());
			}

			for (FilterCriteria incoming : recognizedIncomingCriteria) {
				if (visitedString.add(incoming.getTextualRepresentation())) {
					newCriterias.add(incoming);
				}
			}

		} else {
			newCriterias = recognizedIncomingCriteria;
		}

		// The comparison is order-sensitive. A merged list starts with the existing criteria, so
		// it matches only when nothing was added.
		boolean areSameContents = areSameContents(existingCriterias, newCriterias);
		if (!areSameContents) {
			setCriteria(newCriterias);
		}

		return PasteResult.of(areSameContents, skippedCriteria, PASTE_RESULTS);
	}

	/**
	 * Lists are equal only if they have the same size and each position has the same field, the
	 * same operator instance and the same criteria value.
	 */
	private static boolean areSameContents(List<? extends FilterCriteria> lhsList, List<? extends FilterCriteria> rhsList) {
		if (lhsList.size() != rhsList.size()) {
			return false;
		}

		for (int i = 0 ; i < lhsList.size() ; i ++) {
			FilterCriteria lhs = lhsList.get(i);
			FilterCriteria rhs = rhsList.get(i);

			if (!Objects.equals(lhs.getField(), rhs.getField())) {
				return false;
			}

			if (lhs.getOperator() != rhs.getOperator()) {
				return false;
			}

			if (!Objects.equals(lhs.getCriteria(), rhs.getCriteria())) {
				return false;
			}
		}

		return true;
	}

	private static FilterCriteria parse(String s) throws IllegalArgumentException {
		FilterCriteriaFactory cf = ClcFactoryManager.getInstance().getFilterCriteriaFactory();
		// A string wrapped in single quotes bypasses the textual-representation parser and goes
		// straight to history parsing.
		boolean mightBeFromHistory = s.startsWith("'") && s.endsWith("'") && s.length() >= 2;

		if (!mightBeFromHistory) {
			// pad leading "[" and trailing "]" with a space before parsing the textual representation
			try {
				if (s.startsWith("[")) {
					s = " " + s;
				}
				if (s.endsWith("]")) {
					s = s + " ";
				}
				return cf.createFromTextualRepresentation(s);
			} catch (IllegalArgumentException e) {
				//  do nothing - we'll just try the history approach below
			}
		}

		FilterCriteria fromHistory = tryParseFromHistory(s);
		if (fromHistory != null) {
			return fromHistory;
		} else {
			throw new IllegalArgumentException("Could not parse custom criteria: " + s);
		}
	}

	/**
	 * Drops any history prefix and outer quotes, then splits at the first occurrence of the
	 * longest matching operator. For example, "Criteria = 'x <= 5'" gives field "x", operator "<="
	 * and criteria "5". Returns null if no operator text occurs.
	 */
	static FilterCriteria tryParseFromHistory(String s) {
		if (s.contains(PARAMETER_HISTORY_PREFIX)) {
			s = StringUtils.substringAfter(s, PARAMETER_HISTORY_PREFIX).trim();
		}

		// The length check keeps a lone "'" from reaching substring(1, 0), which would throw.
		if (s.startsWith("'") && s.endsWith("'") && s.length() >= 2) {
			s = s.substring(1, s.length() - 1);
		}

		for (FilterCriteriaOperator operator : OPERATORS_PREFERRED_FIRST) {
			String userRepresentation = operator.getUserRepresentation();
			if (s.contains(userRepresentation)) {
				// substringBefore/After cut at the first occurrence, so a field containing the
				// operator text is split there.
				String field = StringUtils.trimToEmpty(StringUtils.substringBefore(s, userRepresentation));
				String criteria = StringUtils.trimToEmpty(StringUtils.substringAfter(s, userRepresentation));

				FilterCriteriaFactory cf = ClcFactoryManager.getInstance().getFilterCriteriaFactory();
				FilterCriteria filterCriteria = cf.createFilterCriteria();
				filterCriteria.setField(field);
				filterCriteria.setOperator(operator);
				filterCriteria.setCriteria(criteria);
				return filterCriteria;
			}
		}

		return null;
	}

	/**
	 * The operator is ignored: a criterion counts as blank when both field and criteria are blank.
	 */
	private static boolean isCriteriaBlank(FilterCriteria filterCriteria) {
		String field = filterCriteria.getField();
		String criteria = filterCriteria.getCriteria();
		return StringUtils.isBlank(field) && StringUtils.isBlank(criteria);
	}

	/**
	 * @return whether pasted criteria are merged with the existing selection
	 */
	public static boolean isPasteMerges() {
		// Always true, so pasting adds to existing criteria instead of replacing them.
		return true;
	}
}
