/*
 * Holds the settings for small RNA annotation as named parameters in the inherited store and
 * exposes typed getters and setters for them. Each setter builds a new parameter through the
 * factory pf and puts it under one of the KEY_ names, and each getter reads it back by the same
 * name and casts the value. The databases are kept as URL beans and are only turned back into
 * objects when a getter is given an ApplicationContext. setToDefault fills in every key that
 * getKeys lists. The grouped-sample flags are checked against the miRBase switch when deciding
 * which outputs count.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters.smallrna;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

public class SmallRnaAnnotateParameters extends AlgoParametersInterpreter
{
	private final static Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, SmallRnaAnnotateParameters.class);
	/**
	 * Upper bound for the four extension and truncation settings, whose allowed range is 0 to 5.
	 */
	public static final int MAX_VALUE = 5;
	/**
	 * Starting value for the extension, truncation and mismatch settings; 2 also fits the narrower
	 * 0 to 3 mismatch range.
	 */
	public static final int DEFAULT_VALUE = 2;
	public static final String KEY_USE_MIRBASE = "Use miRBase";
	public static final String KEY_MIRBASE = "miRBase";
	public static final String KEY_USE_OTHER_SOURCES = "Use other sources";
	public static final String KEY_OTHER_SOURCES = "Other sources";
	public static final String KEY_MIRBASE_LOWPRIORITY = "miRBase has lowest priority";
	public static final String KEY_SELECTED_SPECIES = "Selected species";
	public static final String KEY_LEFT_EXTENSION = "Additional upstream bases";
	public static final String KEY_RIGHT_EXTENSION = "Additional downstream bases";
	public static final String KEY_LEFT_TRUNCATION = "Missing upstream bases";
	public static final String KEY_RIGHT_TRUNCATION = "Missing downstream bases";
	public static final String KEY_MAX_MISMATCH = "Maximum mismatches";
	public static final String KEY_STRAND_SPECIFIC = "Strand specific";
	public static final String KEY_CREATE_REPORT = "Create report";
	public static final String KEY_CREATE_ANNOTATED_SAMPLE = "Create annotated sample";
	public static final String KEY_CREATE_UNANNOTATED_SAMPLE = "Create unannotated sample";
	/**
	 * MessageFormat pattern where {0} becomes a Grouping constant's text, so each constant has its
	 * own flag key.
	 */
	public static final String KEY_PATTERN_CREATE_GROUPED_SAMPLE = "Create {0}-grouped sample";
	public SmallRnaAnnotateParameters(AlgoParameters p)
	{
		super(p);
	}
	public boolean isCreateReport()
	{
		return (Boolean)this.getBooleanParameter(KEY_CREATE_REPORT).getValue();
	}
	public void setCreateReport(final boolean createReport)
	{
		this.putBooleanParameter(KEY_CREATE_REPORT,
				pf.createBooleanParameter("create-report", KEY_CREATE_REPORT, null,
                		pf.createBooleanParameterValueDefinition(),
                		false,
                		createReport));
	}
	/**
	 * The names must match those the setters write, including one formatted name per Grouping
	 * constant, built just as setCreateGroupedSamples builds them.
	 */
	@Override
	public Set<String> getKeys()
	{
		final Set<String> result = CreateSet.of();
		result.add(KEY_CREATE_REPORT);
		result.add(KEY_CREATE_ANNOTATED_SAMPLE);
		result.add(KEY_CREATE_UNANNOTATED_SAMPLE);
		result.add(KEY_USE_MIRBASE);
		result.add(KEY_USE_OTHER_SOURCES);
		result.add(KEY_MIRBASE);
		result.add(KEY_OTHER_SOURCES);
		result.add(KEY_LEFT_EXTENSION);
		result.add(KEY_LEFT_TRUNCATION);
		result.add(KEY_RIGHT_EXTENSION);
		result.add(KEY_RIGHT_TRUNCATION);
		result.add(KEY_MAX_MISMATCH);
		result.add(KEY_SELECTED_SPECIES);
		result.add(KEY_MIRBASE_LOWPRIORITY);
		result.add(KEY_STRAND_SPECIFIC);
		for (final Grouping g : Grouping.values())
		{
			result.add(MessageFormat.format(KEY_PATTERN_CREATE_GROUPED_SAMPLE, g));
		}
		return result;
	}
	/**
	 * Writes every key that getKeys lists. By default it uses no databases and no species, sets 2
	 * for each numeric setting, and turns on strand-specific matching, the annotated sample, the
	 * report and only the REFERENCE grouping.
	 */
	@Override
	public void setToDefault()
	{
        setUseMirBase(false);
        setUseOtherSources(false);
        setMirBase(null);
        setMirBaseHasLowPriority(false);
        setOtherSources(null);
        setSelectedSpecies(null);
        setLeftExtension(DEFAULT_VALUE);
        setLeftTruncation(DEFAULT_VALUE);
        setRightExtension(DEFAULT_VALUE);
        setRightTruncationn(DEFAULT_VALUE);
        setMaxMismatch(DEFAULT_VALUE);
        setStrandSpecific(true);
        setCreateAnnotatedSample(true);
        setCreateUnannotatedSample(false);
        setCreateGroupedSamples(EnumSet.of(Grouping.REFERENCE));
        setCreateReport(true);
	}
	public boolean useMirBase()
	{
		return  (Boolean)this.getBooleanParameter(KEY_USE_MIRBASE).getValue();
	}
	public void setUseMirBase(final boolean doUseMirBase)
	{
		this.putBooleanParameter(KEY_USE_MIRBASE,
				pf.createBooleanParameter("use-mirbase", KEY_USE_MIRBASE, null,
                		pf.createBooleanParameterValueDefinition(),
                		false,
                		doUseMirBase));
	}
	/**
	 * A null list stores an empty URL list instead of a URL, so getMirBase has no bean to load.
	 */
	public void setMirBase(final SequenceList mb)
	{
		if (mb == null)
		{
        	this.putClcUrl(KEY_MIRBASE,
            		pf.createClcUrlParameter("mirbase", KEY_MIRBASE, null,
            				pf.createParameterValueDefinition("mirbase"),
            				true,
            				new ArrayList<ClcUrlBean>()));
		}
		else
		{
        	this.putClcUrl(KEY_MIRBASE,
            		pf.createClcUrlParameter("mirbase", KEY_MIRBASE, null,
            				pf.createParameterValueDefinition("mirbase"),
            				true,
            				pf.createClcUrl(mb)));
		}
	}
	public void setUseOtherSources(final boolean doUse)
	{
		this.putBooleanParameter(KEY_USE_OTHER_SOURCES,
				pf.createBooleanParameter("use-other-sources", KEY_USE_OTHER_SOURCES, null,
                		pf.createBooleanParameterValueDefinition(),
                		false,
                		doUse));
	}
	public boolean useOtherSources()
	{
		return  (Boolean)this.getBooleanParameter(KEY_USE_OTHER_SOURCES).getValue();
	}
	/**
	 * A null array is stored like an empty one. Each object becomes one URL bean, in array order.
	 */
	public void setOtherSources(final ClcObject[] objects)
    {
        final List<ClcUrlBean> values = new ArrayList<ClcUrlBean>();
        if (objects != null)
        {
	        for (final ClcObject current : objects)
	        {
            	values.add(pf.createClcUrl(current));
	        }
        }
    	putClcUrl(KEY_OTHER_SOURCES,
                pf.createClcUrlParameter("other-sources", KEY_OTHER_SOURCES, null,
                		pf.createParameterValueDefinition("nucleotide sequences"),
                		true,
                		values));
    }
	/**
	 * Loads the stored miRBase list through the context. It returns null when no URL bean is
	 * stored or when loading fails; a failure is only logged as a warning.
	 */
	public SequenceList getMirBase(final ApplicationContext context)
	{
		final ClcUrlBean b = (ClcUrlBean)getClcUrl(KEY_MIRBASE).getValue();
		if (b != null)
		{
			try
			{
				return (SequenceList) pf.getClcObjectFromUrl(b, context);
			}
			catch (final PersistenceException
					| InvalidClcUrlException
					| AuthenticationFailureException e)
			{
				LOGGER.warn("", e);
			}
		}
		return null;
	}
	/**
	 * Null URL entries are skipped, and any entry that fails to load is logged and left out, so
	 * the result can be shorter than the stored list.
	 */
	public List<ClcObject> getOtherSources(final ApplicationContext context)
	{
		final List<ClcUrlBean> urls = getClcUrl(KEY_OTHER_SOURCES).getValues();
		final List<ClcObject> result = new ArrayList<>();
		for (final ClcUrlBean url : urls)
		{
			if (url != null)
			{
				try
				{
					result.add(pf.getClcObjectFromUrl(url, context));
				}
				catch (final PersistenceException
						| InvalidClcUrlException
						| AuthenticationFailureException e)
				{
					LOGGER.warn("", e);
				}
			}
		}
		return result;
	}
	/**
	 * The ids are joined with ", ", so ["a", "b"] is stored as "a, b". A null or empty list stores
	 * "", which getSelectedSpecies reads back as an empty list.
	 */
	public void setSelectedSpecies(final List<String> speciesIds)
	{
		if (speciesIds == null)
		{
			this.putStringParameter(KEY_SELECTED_SPECIES,
					pf.createStringParameter("selected-species", KEY_SELECTED_SPECIES, null,
							pf.createStringParameterValueDefinition(),
							false,
							""));
			return;
		}
		final StringBuilder sb = new StringBuilder();
		for (final String s : speciesIds)
		{
			if (sb.length() > 0)
			{
				sb.append(", ");
			}
			sb.append(s);
		}
		this.putStringParameter(KEY_SELECTED_SPECIES,
				pf.createStringParameter("selected-species", KEY_SELECTED_SPECIES, null,
						pf.createStringParameterValueDefinition(),
						false,
						sb.toString()));
	}
	/**
	 * For the round trip to give back the same ids, no id may contain ", ".
	 */
	public List<String> getSelectedSpecies()
	{
		final String s = (String)this.getStringParameter(KEY_SELECTED_SPECIES).getValue();
		if (s.length() == 0)
		{
			return Collections.emptyList();
		}
		// Arrays.asList gives a fixed-size list, so callers cannot add to it or remove from it.
		return Arrays.asList(s.split(", "));
	}
	public int getLeftExtension()
	{
		return (Integer)this.getIntegerParameter(KEY_LEFT_EXTENSION).getValue();
	}
	public int getRightExtension()
	{
		return (Integer)this.getIntegerParameter(KEY_RIGHT_EXTENSION).getValue();
	}
	public int getLeftTruncation()
	{
		return (Integer)this.getIntegerParameter(KEY_LEFT_TRUNCATION).getValue();
	}
	public int getRightTruncation()
	{
		return (Integer)this.getIntegerParameter(KEY_RIGHT_TRUNCATION).getValue();
	}
	public void setLeftExtension(final int value)
	{
		this.putIntegerParameter(KEY_LEFT_EXTENSION,
				pf.createIntegerParameter("left-extension", KEY_LEFT_EXTENSION, null,
						pf.createIntegerParameterValueDefinition(0, MAX_VALUE),
						false,
						value));
	}
	public void setRightExtension(final int value)
	{
		this.putIntegerParameter(KEY_RIGHT_EXTENSION,
				pf.createIntegerParameter("right-extension", KEY_RIGHT_EXTENSION, null,
						pf.createIntegerParameterValueDefinition(0, MAX_VALUE),
						false,
						value));
	}
	public void setLeftTruncation(final int value)
	{
		this.putIntegerParameter(KEY_LEFT_TRUNCATION,
				pf.createIntegerParameter("left-truncation", KEY_LEFT_TRUNCATION, null,
						pf.createIntegerParameterValueDefinition(0, MAX_VALUE),
						false,
						value));
	}
	public void setRightTruncationn(final int value)
	{
		this.putIntegerParameter(KEY_RIGHT_TRUNCATION,
				pf.createIntegerParameter("right-truncation", KEY_RIGHT_TRUNCATION, null,
						pf.createIntegerParameterValueDefinition(0, MAX_VALUE),
						false,
						value));
	}
	/**
	 * The mismatch limit allows only 0 to 3, narrower than the 0 to MAX_VALUE range of the
	 * extension and truncation settings.
	 */
	public void setMaxMismatch(final int max)
	{
		this.putIntegerParameter(KEY_MAX_MISMATCH,
				pf.createIntegerParameter("max-mismatch", KEY_MAX_MISMATCH, null,
						pf.createIntegerParameterValueDefinition(0, 3),
						false,
						max));
	}
	public int getMaxMismatch()
	{
		return  (Integer)this.getIntegerParameter(KEY_MAX_MISMATCH).getValue();
	}
	public boolean getMirBaseHasLowPriority()
	{
		return (Boolean)this.getBooleanParameter(KEY_MIRBASE_LOWPRIORITY).getValue();
	}
	public void setMirBaseHasLowPriority(final boolean miRBaseHasLowestPriority)
	{
		this.putBooleanParameter(KEY_MIRBASE_LOWPRIORITY,
				pf.createBooleanParameter("mirbase-low-priority", KEY_MIRBASE_LOWPRIORITY, null,
						pf.createBooleanParameterValueDefinition(),
						false,
						miRBaseHasLowestPriority));
	}
	/**
	 * Writes a flag for every Grouping constant, not just the ones in the set, so any constant
	 * left out is stored as false.
	 */
	public void setCreateGroupedSamples(final Set<Grouping> groupings)
	{
		final String patternId = "create-{0}-grouped-sample";
		for (final Grouping g : Grouping.values())
		{
			// The option id is lower-cased and each "/" becomes "-or-"; for a constant printed as
			// "A/B" the id becomes "create-a-or-b-grouped-sample".
			this.putBooleanParameter(MessageFormat.format(KEY_PATTERN_CREATE_GROUPED_SAMPLE, g),
					pf.createBooleanParameter(
									MessageFormat.format(patternId, g).toLowerCase().replaceAll("/", "-or-"),
									MessageFormat.format(KEY_PATTERN_CREATE_GROUPED_SAMPLE, g), null,
									pf.createBooleanParameterValueDefinition(),
									false,
									groupings.contains(g)));
		}
	}
	/**
	 * With checkMirBase false, this returns every flagged grouping. With true, it also drops the
	 * groupings that require miRBase whenever useMirBase is off.
	 */
	public Set<Grouping> getCreateGroupedSamples(final boolean checkMirBase)
	{
		final Set<Grouping> result = EnumSet.noneOf(Grouping.class);
		for (final Grouping g : Grouping.values())
		{
			if ((Boolean)this.getBooleanParameter(MessageFormat.format(KEY_PATTERN_CREATE_GROUPED_SAMPLE, g)).getValue())
			{
				// The test reads as: keep g unless the check is on, g needs miRBase and miRBase is
				// not in use.
				if (checkMirBase == false || !(g.requiresMirBase && !this.useMirBase()))
				{
					result.add(g);
				}
			}
		}
		return result;
	}
	public void setCreateAnnotatedSample(final boolean createAnnotatedSample)
	{
		this.putBooleanParameter(KEY_CREATE_ANNOTATED_SAMPLE,
				pf.createBooleanParameter("create-annotated-sample", KEY_CREATE_ANNOTATED_SAMPLE, null,
						pf.createBooleanParameterValueDefinition(),
						false,
						createAnnotatedSample));
	}
	public void setCreateUnannotatedSample(final boolean createUnannotatedSample)
	{
		this.putBooleanParameter(KEY_CREATE_UNANNOTATED_SAMPLE,
				pf.createBooleanParameter("create-unannotated-sample", KEY_CREATE_UNANNOTATED_SAMPLE, null,
						pf.createBooleanParameterValueDefinition(),
						false,
						createUnannotatedSample));
	}
	public boolean isCreateAnnotatedSample()
	{
		return (Boolean)this.getBooleanParameter(KEY_CREATE_ANNOTATED_SAMPLE).getValue();
	}
	public boolean isCreateUnannotatedSample()
	{
		return (Boolean)this.getBooleanParameter(KEY_CREATE_UNANNOTATED_SAMPLE).getValue();
	}
	public boolean isStrandSpecific()
	{
		return (Boolean)this.getBooleanParameter(KEY_STRAND_SPECIFIC).getValue();
	}
	public void setStrandSpecific(final boolean value)
	{
		this.putBooleanParameter(KEY_STRAND_SPECIFIC,
				pf.createBooleanParameter("strand-specific", KEY_STRAND_SPECIFIC, null,
						pf.createBooleanParameterValueDefinition(),
						false,
						value));
	}
	/**
	 * Valid when at least one output is requested. Grouped samples count only if one survives the
	 * miRBase check, so a miRBase-only grouping with miRBase off does not count.
	 */
	public boolean isOutputValid()
	{
		return isCreateAnnotatedSample() || isCreateUnannotatedSample() || isCreateReport() || !getCreateGroupedSamples(true).isEmpty();
	}
	/**
	 * Only one set is ever returned. If other sources are off, the result holds just those keys
	 * and the priority key, even when miRBase is off too; the miRBase keys are reported only when
	 * other sources are on.
	 */
	public final Set<String> getIgnoredKeys()
	{
		if (!useOtherSources())
		{
			return CreateSet.of(KEY_OTHER_SOURCES, KEY_MIRBASE_LOWPRIORITY);
		}
		if (!useMirBase())
		{
			return CreateSet.of(KEY_MIRBASE, KEY_MIRBASE_LOWPRIORITY, KEY_SELECTED_SPECIES);
		}
		return Collections.emptySet();
	}


	/**
	 * A fixed string, so renaming the class does not change this key.
	 */
	@Override
	public String getClassKey()
	{
		return "SmallRnaAnnotateParameters";
	}
}
