/*
 * Immutable holder for a transcript's ID, name, region, priority and de novo flag. The length is
 * fixed from the region size when the object is built. fromFeature fills these fields from an
 * annotated feature, using TranscriptUtils for the ID and name and getPriority for the priority.
 * Equality and hashing use only the ID, so two instances with the same ID but different regions
 * are equal.
 */
package com.zalvevio.api.genomics.genomics.base.fusion.util;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.text.NumberFormat;
import java.text.ParseException;

public class Transcript
{
	private final String transcriptId;
	private final String transcriptName;
	/**
	 * Cached from region.getSize() in the constructor, so the region must not be null.
	 */
	private final int length;
	/**
	 * Set to Long.MAX_VALUE by getPriority when the annotation cannot be parsed.
	 */
	private final long priority;
	private final Region region;
	private final boolean isDeNovo;

	public static final String TRANSCRIPT_SEPARATOR = ",";

	public Transcript(String transcriptId,
					  String transcriptName,
					  Region region,
					  long priority,
					  boolean isDeNovo)
	{
		this.transcriptId = transcriptId;
		this.transcriptName = transcriptName;
		this.length = region.getSize();
		this.priority = priority;
		this.region = region;
		this.isDeNovo = isDeNovo;
	}

	public String getTranscriptId()
	{
		return transcriptId;
	}

	public String getTranscriptName()
	{
		return transcriptName;
	}

	public int getLength()
	{
		return length;
	}

	public Region getRegion()
	{
		return region;
	}

	public long getPriority()
	{
		return priority;
	}

	public boolean isSameTranscript(Transcript that)
	{
		// Returns false whenever this transcript has no ID, even when compared with itself.
		return transcriptId != null && transcriptId.equals(that.getTranscriptId());
	}

	public boolean isDeNovoTranscript() {
		return isDeNovo;
	}

	@Override
	public String toString()
	{
		return transcriptId;
	}

	/**
	 * A numeric annotation is truncated by longValue, so 2.7 becomes 2. Any other value is turned
	 * into text and parsed with the default-locale NumberFormat, which reads a leading number, so
	 * "3abc" gives 3. A missing annotation becomes the text "null", fails to parse and yields
	 * Long.MAX_VALUE.
	 */
	public static long getPriority(Feature feature)
	{
		final Object priorityAnnotation = feature.getFirstAnnotation(TranscriptAnnotations.PRIORITY);
		long priority;
		if (priorityAnnotation instanceof Number) {
			priority = ((Number)priorityAnnotation).longValue();
		} else {
			String priorityAsString = String.valueOf(priorityAnnotation);
			try {
				priority = NumberFormat.getInstance().parse(priorityAsString).longValue();
			} catch (ParseException e) {
				priority = Long.MAX_VALUE;
			}
		}
		return priority;
	}

	/**
	 * Creates a transcript from a transcript feature.
	 */
	public static Transcript fromFeature(final Feature feature)
	{
		final String transcriptId = TranscriptUtils.getTranscriptId(feature);
		final String transcriptName = TranscriptUtils.getTranscriptName(feature);
		final Region region = feature.getRegion();
		final long priority = getPriority(feature);
		// Only the presence of the annotation counts; its value is ignored.
		final boolean isDenovoByAnnotation = feature.getFirstAnnotation(TranscriptAnnotations.DE_NOVO) != null;
		return new Transcript(transcriptId, transcriptName, region, priority, isDenovoByAnnotation);
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (!(obj instanceof Transcript)) {
			return false;
		}

		// Only IDs are compared, consistent with hashCode.
		return transcriptId.equals(((Transcript)obj).getTranscriptId());
	}

	@Override
	public int hashCode()
	{
		return transcriptId.hashCode();
	}
}
