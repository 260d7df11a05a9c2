/*
 * Models one element of a tag layout: a fixed-length linker, a set of barcodes, or a sequence with
 * a length range, chosen by LinkerType. Each LinkerType constant supplies a label, a colour, a
 * data format, and the description and regex logic, and the linker's wrapper methods delegate to
 * it by passing this. State round-trips through a '#'-delimited key/value string.
 * serializeToString writes the type plus only the fields that differ from DEFAULT_VALUES. The
 * String constructor starts from setToDefault and overwrites only the keys it finds. Barcode keys
 * and names are lists joined with '/'.
 */
package com.zalvevio.api.clc.util.multiplexing;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

/**
 * Serializable class representing a single linker element.<br>
 * In this case a instance is either a fixed length linker, a barcode or a nucleotide
 * sequence with a length range.
 */
public class MultiPlexingByTagLinker implements Serializable
{
	private static final Logger LOGGER = ClcLogger.getLogger( ClcLogger.Core, "MultiPlexingByTagLinker" );
	
	private static final long serialVersionUID = 5324379730595429119L;

	// edit these fields with care. These values are saved in serialize strings
	private LinkerType type;

	// linker fields
	private BasicSequence sequence;

	// sequence fields
	private int minLength;

	private int maxLength;

	// barcode fields
	private int fixedLength;

	/**
	 * Barcode strings for a barcode linker. Deserialization uppercases them, and setFixedLength
	 * clears them when the first key's length no longer matches.
	 */
	private List<String> sampleKeys;

	/**
	 * Creates a barcode linker with default values
	 */
	public MultiPlexingByTagLinker()
	{
		this( LinkerType.MULTIPLEX_BARCODE );
	}

	@Override
	public String toString()
	{
		return serializeToString();
	}

	/**
	 * Every type starts from the same defaults. Fields the type does not use keep those values and
	 * are written out only if changed.
	 */
	public MultiPlexingByTagLinker( final LinkerType type )
	{
		this.type = type;
		setToDefault();
	}
	
	/**
	 * The String constructor relies on these defaults too, so keys absent from a serialized string
	 * keep exactly the values serializeToString left out as default.
	 */
	private void setToDefault()
	{
		sequence = FactoryManager.getInstance().getSequenceFactory().createSequence( "name", "", AlphabetTools.DNATYPE );
		minLength = 1;
		maxLength = 500;
		fixedLength = 1;
		sampleKeys = new ArrayList<String>();
		names = new ArrayList<String>();
	}


	/**
	 * Serialize to string that can be deserialized later
	 */
	String serializeToString()
	{
		// Example: a barcode with fixedLength 4 and keys ACGT, TTGA gives "linker
		// type#MULTIPLEX_BARCODE#fixedLength#4#sample keys#ACGT/TTGA". minLength, maxLength and
		// the empty sequence are omitted because they equal DEFAULT_VALUES.
		StringBuilder sb = new StringBuilder();
		addKeyValue( UKEY_TYPE, type.name(), sb );
		// Sequences are compared by their string content, not by identity.
		if ( !sequence.getString().equals( DEFAULT_VALUES.sequence.getString() ) )
		{
			addKeyValue( UKEY_SEQUENCE, sequence.getString(), sb );
		}
		if ( minLength != DEFAULT_VALUES.minLength )
			addKeyValue( UKEY_MINLENGTH, Integer.toString( minLength ), sb );
		if ( maxLength != DEFAULT_VALUES.maxLength )
			addKeyValue( UKEY_MAXLENGTH, Integer.toString( maxLength ), sb );
		if ( fixedLength != DEFAULT_VALUES.fixedLength )
			addKeyValue( UKEY_FIXEDLENGTH, Integer.toString( fixedLength ), sb );
		// Empty lists are skipped, so the reader keeps its own empty default lists.
		if ( !sampleKeys.isEmpty() )
			addKeyValue( UKEY_SAMPLE_KEYS, sampleKeys, sb );
		if ( !names.isEmpty() )
			addKeyValue( UKEY_NAMES, names, sb );
		return sb.toString();
	}

	private static final String UKEY_TYPE = "linker type";

	private static final String UKEY_SEQUENCE = "sequence";

	private static final String UKEY_MINLENGTH = "minLength";

	private static final String UKEY_MAXLENGTH = "maxLength";

	private static final String UKEY_FIXEDLENGTH = "fixedLength";

	private static final String UKEY_SAMPLE_KEYS = "sample keys";

	private static final String UKEY_NAMES = "names";

	private static final Alphabet DNAALPHABET = AlphabetTools.getDnaAlphabet();

	/**
	 * deserialize from string
	 */
	public MultiPlexingByTagLinker(final String serialized)
	{
		setToDefault();
		if ( serialized == null )
			throw new NullPointerException();

	    final String delim = "#";

	    // String.split treats "#" literally and drops trailing empty strings, so the example above
	    // yields six parts, or three pairs. Every key needs a value, so an odd count is rejected.
	    // An empty input splits to one empty part and is rejected as well.
	    final String [ ] split = serialized.split( delim );
	    if ( split.length == 0 || split.length % 2 != 0 )
	    	throw new IllegalArgumentException( "Can't deserialize linker: " + serialized );
	
		for ( int ii = 0; ii < split.length; ii += 2 )
		{
			final String key = split[ ii ];
			final String value = split[ ii + 1 ];
			
			// Keys are matched ignoring case, and a repeated key overwrites the earlier value.
			if ( key.equalsIgnoreCase( UKEY_SEQUENCE ) )
			{
		        sequence = FactoryManager.getInstance().getSequenceFactory().createBasicSequence( "Sequence", value, AlphabetTools.DNATYPE );
			} else	if ( key.equalsIgnoreCase( UKEY_FIXEDLENGTH ) )
			{
				fixedLength = Integer.parseInt( value );
			} else	if ( key.equalsIgnoreCase( UKEY_MAXLENGTH ) )
			{
				maxLength = Integer.parseInt( value );
			} else	if ( key.equalsIgnoreCase( UKEY_MINLENGTH ) )
			{
				minLength = Integer.parseInt( value );
			} else if ( key.equalsIgnoreCase( UKEY_NAMES ) )
			{
				// Arrays.asList gives a fixed-size list, so a list read back here cannot grow or
				// shrink, unlike the ArrayList defaults.
				names = Arrays.asList( value.split( LIST_SEPARATOR ) );
			} else if ( key.equalsIgnoreCase( UKEY_SAMPLE_KEYS ) )
			{
				// Barcodes are uppercased before splitting, so "acgt/ttga" reads back as ACGT and
				// TTGA.
				sampleKeys = Arrays.asList( value.toUpperCase().split( LIST_SEPARATOR ) );
			} else if ( key.equalsIgnoreCase( UKEY_TYPE ) )
			{
				// valueOf throws IllegalArgumentException for an unknown name. type is assigned
				// only when this key appears.
				type = LinkerType.valueOf( value.toUpperCase() );
			} else
		    	LOGGER.error( "Invalid key: " + key );
	    }
	}

	private void addKeyValue( final String key, final String value, final StringBuilder sb )
	{
		// The separator goes only between pairs, so the result neither starts nor ends with '#'.
		if ( sb.length() > 0 )
			sb.append( MAIN_SEPARATOR );
		sb.append( key );
		sb.append( MAIN_SEPARATOR );
		sb.append( value );
	}

	/**
	 * Joins the values with LIST_SEPARATOR, so [ACGT, TTGA] becomes "ACGT/TTGA". A value
	 * containing '/' or '#' would not read back as the same list.
	 */
	private void addKeyValue( final String key, final List<String> values, final StringBuilder sb )
	{
		if ( sb.length() > 0 )
			sb.append( MAIN_SEPARATOR );
		sb.append( key );
		sb.append( MAIN_SEPARATOR );
		boolean first = true;
		for ( final String value : values )
		{
			if ( !first )
				sb.append( LIST_SEPARATOR );
			sb.append( value );
			first = false;
		}
	}

	public LinkerType getType()
	{
		return type;
	}

	public Color getColor()
	{
		return type.color;
	}

	public LinkerTypeDataFormat getFormat()
	{
		return type.format;
	}

	public BasicSequence getSequence()
	{
		return sequence;
	}

	public int getMinLength()
	{
		return minLength;
	}

	public int getMaxLength()
	{
		return maxLength;
	}

	public int getFixedLength()
	{
		return fixedLength;
	}

	public List< String > getSampleKeys()
	{
		return sampleKeys;
	}

	public String getShortDescription()
	{
		return type.getDescription( this );
	}
	
	public String getHistoryDescription()
	{
		return type.getHistoryDescription( this );
	}

	public String getRegex()
	{
		return type.getRegex( this );
	}

	public String getMismatchTolerantRegex()
	{
		return type.getMismatchTolerantRegex( this );
	}

	public boolean isBarcodeRegexGroup()
	{
		return type.isBarcodeRegexGroup( this );
	}

	public boolean isSequenceRegexGroup()
	{
		return type.isSequenceRegexGroup( this );
	}

	/**
	 * Only barcode linkers produce bins, one per sample key. The other types report zero.
	 */
	int getNumberOfBins()
	{
		switch ( type )
		{
			case MULTIPLEX_BARCODE:
				return sampleKeys.size();
			default:
				return 0;
		}
	}

	/**
	 * Appends the residues of symbol ss. If the symbol maps to more than one residue, they are
	 * wrapped in a character class: residues A and G give "[AG]", while a single residue gives
	 * just its letter.
	 */
	private void addResidue( final byte ss, final StringBuilder sb )
	{ // used in regex generation
		final List<Integer> residues = DNAALPHABET.getResidues( ss );
		if ( residues.size() > 1 )
			sb.append( '[' );
		for ( final int residue : residues )
		{
			sb.append( DNAALPHABET.getSymbol( (byte)residue ).getCharName() );
		}
		if ( residues.size() > 1 )
			sb.append( ']' );
	}

	/**
	 * Same as above, but the residue equal to exclude is left out. The brackets still depend on
	 * the full residue count, so a four-residue symbol with one excluded yields three letters in
	 * brackets.
	 */
	private void addResidue( final byte ss, final StringBuilder sb, final byte exclude )
	{ // used in regex generation
		final List<Integer> residues = DNAALPHABET.getResidues( ss );
		if ( residues.size() > 1 )
			sb.append( '[' );
		for ( final int residue : residues )
		{
			if ( residue == exclude )
				continue;
			sb.append( DNAALPHABET.getSymbol( (byte)residue ).getCharName() );
		}
		if ( residues.size() > 1 )
			sb.append( ']' );
	}

	public void setType( final LinkerType type )
	{
		this.type = type;
	}

	public void setSequence( final BasicSequence sequence )
	{
		this.sequence = sequence;
	}

	public void setMinLength( final int minLength )
	{
		this.minLength = minLength;
	}

	public void setMaxLength( final int maxLength )
	{
		this.maxLength = maxLength;
	}

	/**
	 * Only the first key's length is checked. If barcodes exist and that length differs from the
	 * new one, both barcodes and names are cleared.
	 */
	public void setFixedLength( final int length )
	{
		fixedLength = length;
		if ( sampleKeys == null || sampleKeys.isEmpty() )
			return;
		if ( sampleKeys.get( 0 ).length() == length )
			return;
		resetBarcode();
	}

	/**
	 * Both lists become immutable empty lists, so adding to getSampleKeys() or getNames() fails
	 * until a setter supplies new lists.
	 */
	public void resetBarcode()
	{
		sampleKeys = Collections.emptyList();
		names = Collections.emptyList();
	}

	/**
	 * Stores the caller's list itself, so later changes to it are seen here.
	 */
	public void setSampleKeys( final List<String> sampleKeys )
	{
		this.sampleKeys = sampleKeys;
	}

	public void setNames( final List<String> names )
	{
		this.names = names;
	}
	
	/**
	 * Serialized under "names" and cleared together with sampleKeys by resetBarcode.
	 */
	private List<String> names;

	public enum LinkerType
	{
		MULTIPLEX_LINKER( "Linker", Color.BLACK, LinkerTypeDataFormat.FIXEDLENGTH )
		{
			@Override
			public String getDescription( final MultiPlexingByTagLinker linker )
			{
				return "<html>Linker length: " + linker.fixedLength + " nucleotides.</html>";
			}

			@Override
			public String getRegex( final MultiPlexingByTagLinker linker )
			{
				// Example: fixedLength 12 gives "(?:.{12})". This is a non-capturing group,
				// consistent with both group flags returning false for this type.
				final StringBuilder sb = new StringBuilder();
				sb.append( "(?:" );
				sb.append( '.' );
				sb.append( '{' );
				sb.append( linker.fixedLength );
				sb.append( '}' );
				sb.append( ')' );
				return sb.toString();
			}

			@Override
			public String getMismatchTolerantRegex( final MultiPlexingByTagLinker linker )
			{
				return getRegex( linker );
			}

			@Override
			public boolean isBarcodeRegexGroup( MultiPlexingByTagLinker linker )
			{
				return false;
			}

			@Override
			public boolean isSequenceRegexGroup( MultiPlexingByTagLinker linker )
			{
				return false;
			}
		},
		MULTIPLEX_BARCODE( "Barcode", Color.RED, LinkerTypeDataFormat.FIXEDLENGTH )
		{
			@Override
			public String getHistoryDescription( final MultiPlexingByTagLinker linker )
			{
				// Lists at most five keys. At index 4 it appends an ellipsis and stops, even when
				// that key is the last. With no keys it shows the barcode length instead.
				StringBuilder temp = new StringBuilder();
				temp.append( "<html>Barcodes: <b>" );
				if ( !linker.sampleKeys.isEmpty() )
				for ( int ii = 0; ii < linker.sampleKeys.size(); ++ii )
				{
					temp.append( linker.sampleKeys.get( ii ) );
					if ( ii == 4 )
					{
						temp.append( "</b>..., <b>" );
						break;
					}
					if ( ii < linker.sampleKeys.size() - 1 )
						temp.append( "</b>, <b>" );
				} else
				{
					temp.append( "length: " ).append( linker.getFixedLength() ).append( " (Define barcodes in next step)" );
				}
				temp.append( "</b></html>" );
				return temp.toString();
			}
			
			@Override
			public String getDescription( final MultiPlexingByTagLinker linker )
			{
				StringBuilder temp = new StringBuilder();
				temp.append( "<html>Barcodes: <b>" );
				temp.append( "length: " ).append( linker.getFixedLength() ).append( " (Define barcodes in next step)" );
				temp.append( "</b></html>" );
				return temp.toString();
			}

			@Override
			public String getRegex( final MultiPlexingByTagLinker linker )
			{
				final StringBuilder sb = new StringBuilder();
				sb.append( '(' );
				for ( String sampleKey: linker.sampleKeys )
				{
					// A length above 1 means a key already follows "(", so '|' only goes between
					// keys. Keys AC and GT give "(AC|GT)" when each letter maps to one residue. No
					// keys give "()", which matches the empty string.
					if ( sb.length() > 1 )
						sb.append( '|' );
					for ( int ii = 0; ii < sampleKey.length(); ++ii )
						linker.addResidue( DNAALPHABET.getSymbolIndex( sampleKey.charAt( ii ) ), sb );
				}
				sb.append( ')' );
				return sb.toString();
			}

			@Override
			public String getMismatchTolerantRegex( final MultiPlexingByTagLinker linker )
			{
				// For each key and each position, adds one alternative where that position is
				// replaced by the most ambiguous symbol's residues minus the key's own base. Each
				// alternative therefore needs a different base at exactly that position. A key of
				// length n yields n alternatives; AC gives "X C|A Y", where X excludes A and Y
				// excludes C.
				final StringBuilder sb = new StringBuilder();
				sb.append( '(' );
				for ( String sampleKey: linker.sampleKeys )
				{
					for ( int ii = 0; ii < sampleKey.length(); ++ii )
					{
						if ( sb.length() > 1 )
							sb.append( '|' );
						for ( int jj = 0; jj < sampleKey.length(); ++jj )
							if ( jj == ii )
								linker.addResidue( DNAALPHABET.getMostAmbiguousSymbolIndex(), sb, DNAALPHABET.getSymbolIndex( sampleKey.charAt( jj ) ) );
							else
								linker.addResidue( DNAALPHABET.getSymbolIndex( sampleKey.charAt( jj ) ), sb );
					}
				}
				sb.append( ')' );
				return sb.toString();
			}

			@Override
			public boolean isBarcodeRegexGroup( MultiPlexingByTagLinker linker )
			{
				return true;
			}

			@Override
			public boolean isSequenceRegexGroup( MultiPlexingByTagLinker linker )
			{
				return false;
			}
			
		},
		MULTIPLEX_SEQUENCE( "Sequence", Color.BLUE, LinkerTypeDataFormat.LENGTH_RANGE )
		{
			@Override
			public String getDescription( final MultiPlexingByTagLinker linker )
			{
				return "<html>Sequence length from: " + linker.minLength + " to: " + linker.maxLength
						+ " nucleotides.</html>";
			}

			@Override
			public String getRegex( final MultiPlexingByTagLinker linker )
			{
				// A capturing group; minLength 1 and maxLength 500 give "(.{1,500})".
				final StringBuilder sb = new StringBuilder();
				sb.append( '(' );
				sb.append( '.' );
				sb.append( '{' );
				sb.append( linker.minLength );
				sb.append( ',' );
				sb.append( linker.maxLength );
				sb.append( '}' );
				sb.append( ')' );
				return sb.toString();
			}

			@Override
			public String getMismatchTolerantRegex( final MultiPlexingByTagLinker linker )
			{
				return getRegex( linker );
			}

			@Override
			public boolean isBarcodeRegexGroup( MultiPlexingByTagLinker linker )
			{
				return false;
			}

			@Override
			public boolean isSequenceRegexGroup( MultiPlexingByTagLinker linker )
			{
				return true;
			}
		};

		private final String name;

		private final Color color;

		private final LinkerTypeDataFormat format;

		@Override
		public String toString()
		{
			return name;
		}

		/**
		 * Only MULTIPLEX_BARCODE overrides this; the other types reuse getDescription.
		 */
		public String getHistoryDescription( final MultiPlexingByTagLinker linker )
		{
			return getDescription( linker );
		}
		
		public LinkerTypeDataFormat getFormat()
		{
			return format;
		}

		private LinkerType( final String name, final Color color, final LinkerTypeDataFormat format )
		{
			this.name = name;
			this.color = color;
			this.format = format;
		}

		public abstract String getDescription( final MultiPlexingByTagLinker linker );

		public abstract String getRegex( final MultiPlexingByTagLinker linker );

		public abstract String getMismatchTolerantRegex( final MultiPlexingByTagLinker linker );

		public abstract boolean isBarcodeRegexGroup( final MultiPlexingByTagLinker linker );

		public abstract boolean isSequenceRegexGroup( final MultiPlexingByTagLinker linker );
	}

	/**
	 * Enum describing the quantitative data associated with each linker type
	 */
	public enum LinkerTypeDataFormat
	{
		/**
		 * A fixed length as an int
		 */
		FIXEDLENGTH,
		/**
		 * A min to max length as a range
		 */
		LENGTH_RANGE,
		/**
		 * A sequence as a string
		 */
		SEQUENCE,
		/**
		 * No data needed
		 */
		NONE

	}
	
	/**
	 * Both separators are passed to String.split, which reads them as regexes; '/' and '#' carry
	 * no special meaning there. Neither may appear inside keys or values.
	 */
	public static final String LIST_SEPARATOR = "/";
	public static final String MAIN_SEPARATOR = "#";
	/**
	 * Built by the no-arg constructor during class initialization, so it holds barcode-type
	 * defaults and needs FactoryManager's sequence factory at that time. serializeToString
	 * compares against it to decide which fields to write.
	 */
	private static final MultiPlexingByTagLinker DEFAULT_VALUES = new MultiPlexingByTagLinker();

	public List<String> getNames( )
	{
		return names;
	}

}
