package com.zalvevio.api.clc.util.multiplexing;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.clc.algorithms.DeepObjectList;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.colorspace.ColorSpaceEncodingTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;

public class MultiPlexingTools
{

	/**
	 * This method used the specified protocol, to output, for each tag. It also
	 * outputs the reads, that does not match any of the protocols defined tags.
	 * These reads will be in a list called "Not grouped". This list will be the
	 * first in the resulting list.
	 * 
	 * @param it
	 *            A Iterator over basic sequences. This iterator is assumed to
	 *            not return nulls.
	 * @param maxCount
	 *            The maximum number of iterations it does before stopping.
	 * @param preTagRegex
	 *            The regex whose capture groups give the key for the protocol.
	 * @param tagRegex
	 *            The regex whose capture groups give the part of the read that
	 *            is kept.
	 * @param protocol
	 *            The that defines the barcodes and which name they get.
	 * @param forward
	 *            If true, the reverse complement is also tried when the read
	 *            does not match.
	 * @param act
	 *            The activity, where progress is published.
	 * @param manager
	 *            The object manager, which the builders are registered to.
	 * @return The sequence lists.
	 * @throws InterruptedException
	 *             If the user cancels.
	 */

	public static List<SequenceList> multiplexByTag(	final Iterator<BasicSequence> it,
														final long maxCount,
														final String preTagRegex,
														final String tagRegex,
														final MultiPlexByTagNamingProtocol protocol,
														final boolean forward,
														final Activity act,
														final TemporaryObjectManager manager)
			throws InterruptedException
	{
		final SequenceListFactory slf = FactoryManager.getInstance().getSequenceListFactory();
		final SequenceFactory sf = FactoryManager.getInstance().getSequenceFactory();

		long count = 0;
		// The LinkedHashMap keeps output lists in order of first occurrence after "Not grouped".
		// The paired and extractTags variants use HashMap, so their order is unspecified.
		final Map<String, SequenceListBuilder> nameToBuilder = new LinkedHashMap<String, SequenceListBuilder>();

		// The "Not grouped" builder is created only when the input has at least one element, and
		// finishBuilders reads this entry first.
		if (it.hasNext())
		{
			final SequenceListBuilder builder = slf.createBuilder();
			manager.registerCleanupable(builder);
			nameToBuilder.put(NOT_BINNED, builder);
		}

		final Pattern pattern2 = Pattern.compile(preTagRegex);
		final Pattern pattern3 = Pattern.compile(tagRegex);

		// The matchers are created once and reset for each read.
		final Matcher mat2 = pattern2.matcher("");
		final Matcher mat3 = pattern3.matcher("");

		while (it.hasNext() && count < maxCount)
		{
			// Progress is reported and cancellation checked every 1024 reads, starting with the
			// first.
			if ((count & 1023) == 0)
			{
				act.setProgress((double) count / maxCount);
				act.checkStop();
			}
			count++;
			BasicSequence bs = it.next();

			final String stringSequence = bs.getString();
			mat2.reset(stringSequence);
			mat3.reset(stringSequence);
			// The reverse complement is tried only when the key regex fails and forward is set.
			// Both matchers are reset to the same string so they always see one orientation. bs is
			// swapped only if the reverse complement matches.
			if (!mat2.matches() && forward)
			{
				BasicSequence rc = sf.createReverseComplement(bs);
				String rcString = rc.getString();
				mat2.reset(rcString);
				mat3.reset(rcString);
				if (mat2.matches())
					bs = rc;
			}

			// bs is assumed to be in forward direction.
			if (mat2.matches())
			{
				final BasicSequence matched = getSequence(mat3, bs, sf, true);
				if (matched != null)
				{
					final String key = getKey(mat2);
					final String name = protocol.getName(key);
					if (!nameToBuilder.containsKey(name))
					{
						final SequenceListBuilder builder = slf.createBuilder();
						manager.registerCleanupable(builder);
						nameToBuilder.put(name, builder);
					}
					nameToBuilder.get(name).addSequence(matched);
				}
				else
					// pre matched but not all postreges was matched.
					nameToBuilder.get(NOT_BINNED).addSequence(sf.createBasicSequence(bs));
			}
			else
				nameToBuilder.get(NOT_BINNED).addSequence(sf.createBasicSequence(bs));
		}

		return finishBuilders(nameToBuilder, manager, false);
	}

	/**
	 * 
	 * This method uses the specified protocol, to output, for each tag. It also
	 * outputs the reads, that does not match any of the protocols defined tags.
	 * These reads will be in a list called "Not grouped". This list will be the
	 * first in the resulting list. In addition the input to this method is
	 * expected to be basic sequences in pairs. They will be grouped in the
	 * output lists in pairs and names.
	 * 
	 * @param it
	 *            A Iterator over basic sequences. This iterator is assumed to
	 *            not return nulls.
	 * @param maxCount
	 *            The maximum number of iterations it does before stopping.
	 * @param preKeyRegex1
	 *            The regex whose capture groups give the key part of the first
	 *            read.
	 * @param first
	 *            The regex whose capture groups give the part of the first read
	 *            that is kept.
	 * @param preKeyRegex2
	 *            The regex whose capture groups give the key part of the second
	 *            read.
	 * @param second
	 *            The regex whose capture groups give the part of the second read
	 *            that is kept.
	 * @param protocol
	 *            The that defines the barcodes and which name they get.
	 * @param forward
	 *            If true, the reverse complements are also tried when the pair
	 *            does not match.
	 * @param act
	 *            The activity, where progress is published.
	 * @param manager
	 *            The object manager, which the builders are registered to.
	 * @return The sequence lists.
	 * @throws InterruptedException
	 *             If the user cancels.
	 */

	public static List<SequenceList> multiplexByTagPaired(	final Iterator<BasicSequence> it,
															final long maxCount,
															final String preKeyRegex1,
															final String first,
															final String preKeyRegex2,
															final String second,
															final MultiPlexByTagNamingProtocol protocol,
															final boolean forward,
															final Activity act,
															final TemporaryObjectManager manager)
			throws InterruptedException
	{

		final SequenceListFactory slf = FactoryManager.getInstance().getSequenceListFactory();
		final SequenceFactory sf = FactoryManager.getInstance().getSequenceFactory();

		int count = 0;
		final Map<String, SequenceListBuilder> nameToBuilder = new HashMap<String, SequenceListBuilder>();

		if (it.hasNext())
		{
			final SequenceListBuilder builder = slf.createBuilder();
			nameToBuilder.put(NOT_BINNED, builder);
			manager.registerCleanupable(builder);
		}

		final Pattern pattern1 = Pattern.compile(preKeyRegex1);
		final Pattern pattern2 = Pattern.compile(first);
		final Pattern pattern3 = Pattern.compile(preKeyRegex2);
		final Pattern pattern4 = Pattern.compile(second);

		final Matcher mat1 = pattern1.matcher("");
		final Matcher mat2 = pattern2.matcher("");
		final Matcher mat3 = pattern3.matcher("");
		final Matcher mat4 = pattern4.matcher("");

		while (it.hasNext() && count < maxCount)
		{
			if ((count & 1023) == 0)
			{
				act.setProgress((double) count / maxCount);
				act.checkStop();
			}
			// Each pass consumes two reads, first mate then second, so count stays even. The check
			// below then fires every 512 pairs (1024 reads).
			count += 2;
			BasicSequence bs1 = it.next();
			BasicSequence bs2 = it.next();

			final String first1 = bs1.getString();
			final String second2 = bs2.getString();

			mat1.reset(first1);
			mat2.reset(first1);
			mat3.reset(second2);
			mat4.reset(second2);

			if (!isMatch(mat1, mat3) && forward)
			{
				final BasicSequence rc1 = sf.createReverseComplement(bs1);
				final BasicSequence rc2 = sf.createReverseComplement(bs2);

				final String firstRc = rc1.getString();
				final String secondRc = rc2.getString();

				mat1.reset(firstRc);
				mat2.reset(firstRc);
				mat3.reset(secondRc);
				mat4.reset(secondRc);

				if (isMatch(mat1, mat3))
				{ // We have a reverse complement match
					bs1 = rc1;
					bs2 = rc2;
				}
			}

			if (isMatch(mat1, mat3))
			{
				// bs1, bs2 is assumed to be in forward direction.
				final BasicSequence matched1 = getSequence(mat2, bs1, sf, true);
				final BasicSequence matched2 = getSequence(mat4, bs2, sf, true);

				// Creating an unique string from the two keys.
				final String key = getKey(mat1, mat3);
				final String name = protocol.getName(key);

				if (!nameToBuilder.containsKey(name))
				{
					final SequenceListBuilder builder = slf.createBuilder();
					nameToBuilder.put(name, builder);
					manager.registerCleanupable(builder);
				}

				// Make sure that all were caught.
				if (matched1 != null)
					nameToBuilder.get(name).addSequence(matched1); // Add first sequence
				if (matched2 != null)
					nameToBuilder.get(name).addSequence(matched2); // Add second sequence
			}
			else
			{
				nameToBuilder.get(NOT_BINNED).addSequence(sf.createBasicSequence(bs1));
				nameToBuilder.get(NOT_BINNED).addSequence(sf.createBasicSequence(bs2));
			}
		}

		return finishBuilders(nameToBuilder, manager, true);
	}

	/**
	 * Taking the input and extracting all the tags, whose main sequence matches
	 * the first regex. Grouping them together with the keys extraxted by the
	 * first regex.
	 * 
	 * @param c
	 *            The deep list of basic sequences.
	 * @param pattern1
	 *            The entire first regex.
	 * @param pattern2
	 *            The entire second regex.
	 * @param act
	 *            The activity that might cancel this algorithm. This algorithm
	 *            will occasionally publish its progress as well.
	 * @return The manipulated sequences
	 * @throws InterruptedException
	 *             If the user cancels the job.
	 */

	public static List<SequenceList> extractTags(	final DeepObjectList c,
													final String pattern1,
													final String pattern2,
													final Activity act)
			throws InterruptedException
	{
		final TemporaryObjectManager manager = new TemporaryObjectManager();
		try
		{
			final SequenceListFactory slf = FactoryManager.getInstance().getSequenceListFactory();
			final SequenceFactory sf = FactoryManager.getInstance().getSequenceFactory();

			final Map<String, SequenceListBuilder> nameToBuilder = new HashMap<String, SequenceListBuilder>();

			final Iterator<?> it = c.iterator();

			if (it.hasNext())
			{
				final SequenceListBuilder builder = slf.createBuilder();
				nameToBuilder.put(NOT_BINNED, builder);
				manager.registerCleanupable(builder);
			}

			final Pattern mainPattern = Pattern.compile(pattern1);
			final Pattern namePattern = Pattern.compile(pattern2);

			// The size counts all elements, but only BasicSequence elements advance count, so
			// progress may stay below 1.
			final int max = c.size();
			int count = 0;
			final Matcher mat1 = mainPattern.matcher("");
			final Matcher mat2 = namePattern.matcher("");

			while (it.hasNext())
			{
				final Object o = it.next();
				if (!(o instanceof BasicSequence))
					continue;
				final BasicSequence bs = (BasicSequence) o;
				final String s = bs.getString();
				mat1.reset(s);
				mat2.reset(s);
				// Reads failing the main regex are copied to "Not grouped". Reads matching it but
				// not the name regex are dropped and not counted.
				if (!mat1.matches())
				{
					nameToBuilder.get(NOT_BINNED).addSequence(sf.createBasicSequence(bs));
				}
				else
				{
					if (!mat2.matches())
						continue;
					final BasicSequence newBs = getSequence(mat2, bs, sf, false);
					// The raw key becomes the list name here. No naming protocol is applied.
					final String key = getKey(mat1);
					if (!nameToBuilder.containsKey(key))
					{
						final SequenceListBuilder builder = slf.createBuilder();
						nameToBuilder.put(key, builder);
						manager.registerCleanupable(builder);
					}
					nameToBuilder.get(key).addSequence(newBs);
				}
				count++;
				if ((count & 4095) == 0)
				{
					act.checkStop();
					act.setProgress((double) count / max);
				}
			}

			return finishBuilders(nameToBuilder, manager, false);
		}
		finally
		{
			// disposeAll runs even on cancellation, cleaning up builders and unreturned lists.
			// Returned lists were deregistered by finishBuilders.
			manager.disposeAll();
		}
	}

	/**
	 * Returns true if any element is a single read or an unpaired nucleotide list. A null or empty
	 * array gives false.
	 */
	public static boolean inputContainsNormalReads(ClcObject[] objects)
	{
		if (objects == null)
			return false;
		for (int i = 0; i < objects.length; i++)
		{
			if (objects[i] instanceof BasicSequence)
				return true;
			if ((objects[i] instanceof NucleotideSequenceList) && !PairedSequenceListTools.isPairedSequenceList(objects[i]))
				return true;
		}
		return false;
	}

	/**
	 * Makes a basic sequence out of a matcher which has a regex inside
	 * paretheses. It creates a basic sequence containing only what was inside
	 * parenteses.
	 * 
	 * @see java.util.regex
	 * @param m
	 *            The matcher.
	 * @param bs
	 *            The basic sequence that should be matched.
	 * @param sf
	 *            The factory that creates the sequence.
	 * @param keepMetaData
	 *            If false, all annotations except quality scores, trace data
	 *            and color space encoding are removed.
	 * @return A new basic sequence which only consist of what was inside
	 *         paretheses. If it was no mathces, it returns null.
	 */

	private static BasicSequence getSequence(	final Matcher m,
												final BasicSequence bs,
												final SequenceFactory sf,
												final boolean keepMetaData)
	{

		if (m.matches() && (m.groupCount() != 0))
		{
			// Only works if the matcher matches.
			final List<SimpleInterval> regions = new ArrayList<SimpleInterval>(m.groupCount());

			// Group 0 is the whole match, so capturing groups are numbered from 1. End offsets are
			// exclusive, and one interval is added per capturing group.
			for (int i = 0; i < m.groupCount(); i++)
			{
				final int start = m.start(i + 1);
				final int end = m.end(i + 1);
				regions.add(new SimpleInterval(start, end));
			}
			BasicSequence subsequence = sf.createSubSequence(bs, new Region(regions));

			// Only quality scores, trace data and color space encoding survive. Other annotations
			// of the source read are removed.
			if (!keepMetaData)
			{
				if (subsequence instanceof ClcObject)
					((ClcObject) subsequence).startNoUndoBlock();
				// Removal runs over a copy of the key set, so it does not depend on whether
				// getAnnotations() returns a live view.
				List<String> keys = new ArrayList<String>(subsequence.getAnnotations().keySet());
				for (String key : keys)
					if (!TraceDataTools.isQualityScoresAnnotationKey(key) && !TraceDataTools.isTraceDataAnnotationKey(key)
							&& !ColorSpaceEncodingTools.isColorSpaceEncodingKey(key))
						subsequence.removeAnnotation(key);
				if (subsequence instanceof ClcObject)
					((ClcObject) subsequence).endNoUndoBlock();
			}
			return subsequence;
		}
		else
			return null;
	}

	/**
	 * Get the key linked to the regex, corresponding to an iterator. If the
	 * iterator has more than one return element then all keys are concatenated
	 * with a '-'.
	 * 
	 * @param m
	 *            The matcher for which the size and result is assumed valid.
	 * @return The key or '-'-joined keys
	 */
	private static String getKey(final Matcher m)
	{

		// Without capturing groups every matching read gets the key "Sample". Several groups are
		// joined with '-', for example "ACGT" and "TTAA" give "ACGT-TTAA".
		if (m.groupCount() == 1)
		{
			final String key = m.group(1);
			return key;
		}
		else if (m.groupCount() > 1)
		{
			final StringBuilder key = new StringBuilder();
			for (int i = 0; i < m.groupCount(); i++)
			{
				if (i > 0)
					key.append('-');
				// A group that did not take part in the match returns null, and StringBuilder
				// appends it as "null".
				key.append(m.group(i + 1));
			}
			return key.toString();
		}
		else
			return SAMPLE_BIN;
	}

	/**
	 * Get the key linked to the two regex on pairs, corresponding to two
	 * iterators. If the iterators have more than one return elements then all
	 * keys are concatenated with a '-'. The key is made up from the first
	 * iterator and the second iterator respectively.
	 * 
	 * @param m1
	 *            The matcher for which the size and result is assumed valid.
	 * @param m2
	 *            The second matcher for which the size and result is assumed
	 *            valid.
	 * @return The key or '-'- joined keys.
	 */
	private static String getKey(final Matcher m1, final Matcher m2)
	{
		final List<String> keys = new ArrayList<String>(m1.groupCount() + m2.groupCount());
		for (int i = 0; i < m1.groupCount(); i++)
			keys.add(m1.group(i + 1));
		for (int i = 0; i < m2.groupCount(); i++)
			keys.add(m2.group(i + 1));

		if (keys.size() == 1)
			return keys.get(0);
		else if (keys.size() > 1)
		{
			final StringBuilder key = new StringBuilder();
			for (int i = 0; i < keys.size(); i++)
			{
				if (i == 0)
					key.append(keys.get(i));
				else
				{
					key.append('-');
					key.append(keys.get(i));
				}
			}
			return key.toString();
		}
		else
			return NOT_BINNED;
	}

	/**
	 * This method finishes all builders and makes sure to discard and register
	 * them.
	 */

	private static List<SequenceList> finishBuilders(	Map<String, SequenceListBuilder> nameToBuilder,
														final TemporaryObjectManager manager,
														boolean paired)
	{
		// Creating the result value.
		final List<SequenceList> result = new ArrayList<SequenceList>(nameToBuilder.size());

		// "Not grouped" is always placed first in the result, whatever its position in the map.
		SequenceListBuilder builder = nameToBuilder.get(NOT_BINNED);
		manager.deregisterCleanupable(builder);

		SequenceList sl = builder.finish();
		manager.registerClcObject(sl);

		// With paired set, every list, "Not grouped" included, is marked as paired.
		if (paired)
			PairedSequenceListTools.setPairedSequenceList(sl);

		sl.startNoUndoBlock();
		sl.setName(NOT_BINNED);
		sl.endNoUndoBlock();

		result.add(sl);

		// Setting the remaining sequencelists.
		for (String name : nameToBuilder.keySet())
		{
			if (name.equals(NOT_BINNED))
				continue;
			builder = nameToBuilder.get(name);
			manager.deregisterCleanupable(builder);
			sl = builder.finish();
			manager.registerClcObject(sl);

			if (paired)
				PairedSequenceListTools.setPairedSequenceList(sl);

			sl.startNoUndoBlock();
			sl.setName(name);
			sl.endNoUndoBlock();
			result.add(sl);
		}

		// Each finished list is registered while the remaining builders finish, so a failure part
		// way leaves them to the manager's cleanup. On success all are deregistered here, and the
		// caller owns the returned lists.
		manager.deregisterClcObjects(result);
		return result;
	}

	/**
	 * Return true if both matchers has sucessfully matched.
	 */

	private static boolean isMatch(final Matcher one, final Matcher two)
	{
		return one.matches() && two.matches();
	}

	private final static String NOT_BINNED = "Not grouped";
	private final static String SAMPLE_BIN = "Sample";

	public static ComboBoxModel<MultiPlexingByTagLinker.LinkerType> getTagCountComboBoxModel()
	{
		DefaultComboBoxModel<MultiPlexingByTagLinker.LinkerType> model;
		// The array order is the display order in the combo box.
		MultiPlexingByTagLinker.LinkerType[] elements = { MultiPlexingByTagLinker.LinkerType.TAGCOUNT_BARCODE,
									MultiPlexingByTagLinker.LinkerType.TAGCOUNT_LINKER,
									MultiPlexingByTagLinker.LinkerType.TAGCOUNT_SEQUENCE,
									MultiPlexingByTagLinker.LinkerType.TAGCOUNT_SPACER };
		model = new DefaultComboBoxModel<MultiPlexingByTagLinker.LinkerType>(elements);
		return model;
	}

	public static interface MultiPlexByTagNamingProtocol
	{
		public String getName(String barcode);
	}
	
	
	private static final class DefaultNamingProtocol implements MultiPlexByTagNamingProtocol
	{

		Map<String, String> mapping = new HashMap<String, String>();

		public String toString()
		{
			return "DefaultNamingProtocol [mapping=" + mapping + "]";
		}

		public DefaultNamingProtocol(List<Pair<List<String>, String>> protocol)
		{
			StringBuilder key = new StringBuilder();
			for (Pair<List<String>, String> p: protocol)
			{
				key.setLength(0);
				for (String s:p.left())
				{
					if (key.length()>0)
						key.append('-');
					// Keys are upper-cased and joined with '-' to match getKey, for example
					// ["acg", "TTA"] gives "ACG-TTA". A repeated key keeps the last name.
					key.append(s.toUpperCase());
				}
				mapping.put(key.toString(), p.right());
			}
		}

		@Override
		public String getName(String barcode)
		{
			// Exact lookup on the upper-cased barcode first.
			String upperBarcode = barcode.toUpperCase();
			String result = mapping.get(upperBarcode);
			if(result!=null)
				return result;
			
			// What we do next is try and allow the user to specify overlapping barcodes. We use the nucleotide code for
			// this.
			for(Map.Entry<String, String> entry : mapping.entrySet())
			{
				if(SequenceTools.areResiduesCompatible(barcode, entry.getKey(), AlphabetTools.getDnaAlphabet()))
					return entry.getValue();
			}
			// A barcode that matches no entry gets the name "Not grouped", so in multiplexByTag
			// its reads land in the same builder as reads that failed the regexes.
			return NOT_BINNED;
		}

	}
	
	
	public static MultiPlexByTagNamingProtocol createDefaultNamingProtocol(List<Pair<List<String>, String>> protocol)
	{
		return new DefaultNamingProtocol(protocol);
	}

	public static MultiPlexByTagNamingProtocol createDefaultNamingProtocol()
	{
		return new MultiPlexByTagNamingProtocol()
		{

			@Override
			public String getName(String barcode)
			{
				// Every distinct key gets its own list, for example "ACGT" gives "Barcode : ACGT".
				return "Barcode : " + barcode;
			}

		};
	}

	
	public static MultiPlexByTagNamingProtocol createNamingProtocol(MultiPlexingTagListModel model)
	{
		return createNamingProtocol(model,null);
	}
	
	/**
	 * Creates a naming protocol from the data in given models
	 * @return The naming protocol
	 */
	public static MultiPlexByTagNamingProtocol createNamingProtocol(MultiPlexingTagListModel model, MultiPlexingTagListModel model2)
	{
		// The LinkedHashSet drops repeated names but keeps first-seen order, so the index i below
		// stays stable.
		Set<String> s = new LinkedHashSet<String>(model.getNames());
		if(model2!=null)
		{
			s.addAll(model2.getNames());		
		}
		List<String> allNames = new ArrayList<String>(s);
		List<Pair<List<String>, String>> protocol = new ArrayList<Pair<List<String>, String>>(allNames.size());
		// Index i picks the i-th name and the i-th barcode of every column. Each column must hold
		// at least allNames.size() barcodes in the same order as the names.
		for(int i=0;i<allNames.size();i++)
		{
			List<String> barcodes = new ArrayList<String>();
			for(int j=0;j<model.getBarcodesCount();j++)
				barcodes.add(model.getBarcode(j).get(i));
			// Columns of model come before those of model2, which mirrors getKey(m1, m2):
			// first-read groups, then second-read groups. With two columns in model and one in
			// model2 the key looks like "A-B-C".
			if(model2!=null)
			{
				for(int j=0;j<model2.getBarcodesCount();j++)
					barcodes.add(model2.getBarcode(j).get(i));				
			}
			protocol.add(Pair.of(barcodes,allNames.get(i)));
		}
		return createDefaultNamingProtocol(protocol);
	}
	
}
