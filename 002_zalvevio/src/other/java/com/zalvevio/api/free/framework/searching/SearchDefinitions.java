package com.zalvevio.api.free.framework.searching;

import com.zalvevio.api.base.attribute_custom.CustomAttribute;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchDefinitions {

	public static boolean bypassValidation = false;

	public static final SearchAttribute contentsAttribute;

	public static final SearchAttribute nameAttribute;

	public static final SearchAttribute latinnameAttribute;

	public static final SearchAttribute lengthAttribute;

	public static final SearchType clcObjectSearchType;

	public static final SearchType sequenceSearchType;

	public static final SearchType proteinSequenceSearchType;

	public static final SearchType nucleotideSequenceSearchType;

	private static List<SearchType> searchTypes = new ArrayList<SearchType>();

	private static final String[] strings = { decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")),
			decode(prepare("")) };

	/**
	 * Decodes an encoded string constant by xor-ing each character with a
	 * repeating five-value key. At least one character is expected.
	 */
	private static String decode(char[] c) {
		int i = 0;
		do {
			switch (i % 5) {
			case 0:
				c[i] = (char) (c[i] ^ 52);
				break;
			case 1:
				c[i] = (char) (c[i] ^ 105);
				break;
			case 2:
				c[i] = (char) (c[i] ^ 31);
				break;
			case 3:
				c[i] = (char) (c[i] ^ 57);
				break;
			default:
				c[i] = (char) (c[i] ^ 49);
				break;
			}
			i++;
		} while (i < c.length);
		return new String(c).intern();
	}

	/**
	 * Converts an encoded string constant to characters; single-character
	 * constants get an extra xor on their only character.
	 */
	private static char[] prepare(String s) {
		char[] c = s.toCharArray();
		if (c.length < 2) {
			c[0] ^= 0x31;
		}
		return c;
	}

	public static String ATTR_CONTENTS = decode(prepare(""));

	public static String ATTR_NAME = decode(prepare(""));

	public static String ATTR_LATINNAME = decode(prepare(""));

	public static String ATTR_LENGTH = decode(prepare(""));

	public static String OP_EQUALS = "";

	public static String OP_GTE = decode(prepare(""));

	public static String OP_LTE = decode(prepare(""));

	public static String OP_CONTAINS = decode(prepare(""));

	static {

		// Attributes
		contentsAttribute = SearchFactory.createSearchAttribute(
				getTextDomain(), decode(prepare("")), ATTR_CONTENTS);

		nameAttribute = SearchFactory.createSearchAttribute(getTextDomain(),
				decode(prepare("")), ATTR_NAME);

		latinnameAttribute = SearchFactory.createSearchAttribute(
				getTextDomain(), decode(prepare("")), ATTR_LATINNAME);

		lengthAttribute = SearchFactory.createSearchAttribute(
				getIntegerDomain(), decode(prepare("")), ATTR_LENGTH);

		// Types
		clcObjectSearchType = SearchFactory.createSearchType(
				new Class[] { ClcObject.class }, new SearchAttribute[] {
						contentsAttribute, nameAttribute },
				decode(prepare("")));

		sequenceSearchType = SearchFactory.createSearchType(
				new Class[] { Sequence.class }, new SearchAttribute[] {
						contentsAttribute, nameAttribute, lengthAttribute,
						latinnameAttribute }, decode(prepare("")));

		proteinSequenceSearchType = SearchFactory.createSearchType(
				new Class[] { ProteinSequence.class }, new SearchAttribute[] {
						contentsAttribute, nameAttribute, lengthAttribute,
						latinnameAttribute }, decode(prepare("")));

		nucleotideSequenceSearchType = SearchFactory.createSearchType(
				new Class[] { NucleotideSequence.class },
				new SearchAttribute[] { contentsAttribute, nameAttribute,
						lengthAttribute, latinnameAttribute },
				decode(prepare("")));

		searchTypes.add(sequenceSearchType);
		searchTypes.add(proteinSequenceSearchType);
		searchTypes.add(nucleotideSequenceSearchType);
		searchTypes.add(clcObjectSearchType);
		searchTypes = Collections.unmodifiableList(searchTypes);
	}

	public static List<SearchType> getSearchTypes() {
		return searchTypes;
	}

	/**
	 * Validator function which will validate all text entries, i.e. this
	 * validator accepts any value
	 * 
	 */
	public static final class TextValidator implements
			SearchValueDomainValidatorFunction {

		/**
		 * Serial version UID
		 */
		private static final long serialVersionUID = -1564852787223039315L;

		/**
		 * Validate
		 * 
		 * {@inheritDoc}
		 */
		public boolean validate(SearchValue value) {
			return true;
		}

	}

	/**
	 * Returns a search value domain which allows simple textual comparison,
	 * i.e. "equals" or "contains".
	 * 
	 * @return a search value domain
	 */
	public static SearchValueDomain getTextDomain() {
		return SearchFactory
				.createSearchValueDomain(
						new TextValidator(),
						new SearchValueComparator[] {
								SearchFactory.createSearchValueComparator(
										strings[0], OP_EQUALS),
								SearchFactory.createSearchValueComparator(
										strings[6], OP_CONTAINS) },
						strings[1], null);
	}

	/**
	 * Returns a search value domain which allows exact matching i.e. "equals"
	 * 
	 * @return a search value domain
	 */
	public static SearchValueDomain getExactStringDomain() {
		return SearchFactory
				.createSearchValueDomain(
						new TextValidator(),
						new SearchValueComparator[] { SearchFactory
								.createSearchValueComparator(strings[0],
										OP_EQUALS) }, strings[1], null);
	}

	/**
	 * Validator function which will validate integers only. Basically, this
	 * will try to parse an integer from the entered text
	 * 
	 */
	public static final class IntegerValidator implements
			SearchValueDomainValidatorFunction {

		/**
		 * Serial version UID
		 */
		private static final long serialVersionUID = -7957557863141844561L;

		/**
		 * Validate
		 * 
		 * {@inheritDoc}
		 */
		public boolean validate(SearchValue value) {
			try {
				Integer.parseInt(value.getValue());
				return true;
			} catch (NumberFormatException e) {
				return false;
			}
		}

	}

	/**
	 * Returns a search value domain that allows simple numerical operations
	 * such as "equals", "less than or equal", "greater than or equal", along
	 * with a search guide.
	 * 
	 * @return a search value domain
	 */
	public static SearchValueDomain getIntegerDomain() {
		return SearchFactory
				.createSearchValueDomain(
						new IntegerValidator(),
						new SearchValueComparator[] {
								SearchFactory.createSearchValueComparator(
										strings[0], OP_EQUALS),
								SearchFactory.createSearchValueComparator(
										strings[5], OP_LTE),
								SearchFactory.createSearchValueComparator(
										strings[2], OP_GTE) },
						strings[3],
						new SearchGuide(strings[4], "", new SearchGuide.GuideSelection[] {
								new SearchGuide.GuideSelection(1, 6),
								new SearchGuide.GuideSelection(4, 7) }));

	}

	/**
	 * Validates a value by delegating to a custom attribute.
	 * 
	 */
	public static final class CustomAttributeValidator implements
			SearchValueDomainValidatorFunction {

		/**
		 * Serial version UID
		 */
		private static final long serialVersionUID = -151503415045934099L;

		/**
		 * The custom attribute this validator checks
		 */
		private CustomAttribute customAttribute;

		/**
		 * Create a new validator
		 * 
		 */
		public CustomAttributeValidator() {
		}

		/**
		 * Set the custom attribute this validator checks
		 * 
		 * @param customAttribute
		 *            the custom attribute
		 */
		public void setCustomAttribute(CustomAttribute customAttribute) {
			this.customAttribute = customAttribute;
		}

		/**
		 * Validate entry using the custom attribute; fails if no custom
		 * attribute has been set
		 * 
		 * {@inheritDoc}
		 */
		public boolean validate(SearchValue value) {
			if (!bypassValidation) {
				if (customAttribute == null) {
					return false;
				}
			}
			return customAttribute.validate(value.getValue());
		}

	}

}
