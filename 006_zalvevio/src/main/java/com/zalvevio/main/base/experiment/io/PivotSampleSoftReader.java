/*
 * Parses a pivot-layout text file into one expression array per platform entry in three stages.
 * Leading header lines are scanned first: fields containing ^PLATFORM create builders, fields
 * containing ^SAMPLE= give sample names, and !Sample or !Platform lines are skipped. The following
 * lines, up to the one starting with a quoted ID_REF, define each array's column kinds. Each later
 * data line gives a probe id to every builder and hands consecutive blocks of the remaining
 * columns to the builders in turn. Builders, sample names and column lists are matched only by
 * position, so their orders must agree.
 */
package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.main.base.data.experiment.ExpressionArray;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PivotSampleSoftReader
{
	/**
	 * PLATFORM carries no equals sign, while SAMPLE does so it can be cut from a field to leave
	 * the bare sample name.
	 */
	public static final String PLATFORM = "^PLATFORM";
	public static final String SAMPLE = "^SAMPLE=";

	/**
	 * The private constructor leaves parse as the only way to use the class.
	 */
	private PivotSampleSoftReader()
	{

	}

	/**
	 * Parse a pivot file indicated in BufferReader and return a list of
	 * expressionArrays with metadata annotated.
	 */
	public static List<ExpressionArray> parse( final BufferedReader bufferedReader, final ApplicationContext ctx, final Activity progressMeasurer, String separation ) throws IOException, ParseException, PersistenceException
	{
		// Counts data lines from zero, starting after the ID_REF header line; it becomes the row
		// index for every builder.
		int row;
		final List<ExpressionArrayBuilder> expressionArrays = new ArrayList<ExpressionArrayBuilder>();
		final List<String> sampleNames = new ArrayList<String>();
		final List<List<SampleColumnEnum<?>>> arrayEnums = new ArrayList<List<SampleColumnEnum<?>>>();
		// On empty input readLine returns null, and the replaceAll on the next line then throws a
		// NullPointerException.
		String zeroLine = bufferedReader.readLine();
		// Quotes are stripped from the first line only; later header lines are tested with their
		// quotes still in place.
		String line = zeroLine.replaceAll( "\"", "" );
		row = 0;

		while ( line != null )
		{
			if ( line.contains( PLATFORM ) )
			{
				String[] splitInput;
				// With the quote-comma-quote separator, the first comma is dropped and the line is
				// split on double commas instead of on the separator itself.
				if ( separation.equals( "\",\"" ) )
				{
					line = line.replaceFirst( ",", "" );
					splitInput = line.split( ",," );
				}
				else
				{
					splitInput = line.split( separation );
				}
				// One builder is added for each field holding the platform marker, and the count
				// adds up across all ^PLATFORM lines.
				for ( int i = 0 ; i < splitInput.length ; i++ )
				{
					if ( splitInput[ i ].contains( PLATFORM ) )
					{
						final ExpressionArrayBuilder builder = new ExpressionArrayBuilder();
						expressionArrays.add( builder );

					}
				}
				line = bufferedReader.readLine();
			}
			else if ( line.contains( SAMPLE ) )
			{
				String[] splitInput;
				if ( separation.equals( "\",\"" ) )
				{
					line = line.replaceFirst( ",", "" );
					splitInput = line.split( ",," );
				}
				else
				{
					splitInput = line.split( separation );
				}
				for ( int i = 0 ; i < splitInput.length ; i++ )
				{
					// For a field such as "^SAMPLE=GSM1", quote stripping and marker removal leave
					// GSM1. A name is added only when the field really holds the marker.
					final String tmp1 = splitInput[ i ].replaceAll( "\"", "" );
					final String name = tmp1.replace( SAMPLE, "" );
					if ( splitInput[ i ].contains( SAMPLE ) )
					{
						sampleNames.add( name );
					}
				}
				line = bufferedReader.readLine();
			}
			else if ( line.contains( "!Sample" ) || line.contains( "!Platform" ) )
			{
				// Annotation lines add nothing and are skipped.
				line = bufferedReader.readLine();
			}
			else
			{
				// The first line that matches none of the header markers ends the scan, and line
				// still holds it for the column stage.
				break;
			}
		}

		if ( line != null )
		{
			// The loop tests each line before processing it, so the line starting with a quoted
			// ID_REF is not itself turned into column lists.
			while ( !line.startsWith( "\"ID_REF" ) )
			{
				String[] splitInput;
				if ( separation.equals( "\",\"" ) )
				{
					line = line.replaceFirst( ",", "" );
					splitInput = line.split( ",," );
				}
				else
				{
					splitInput = line.split( separation );
				}
				// For a line ID_REF,VALUE,ID_REF,VALUE, the first ID_REF opens list 0 and the
				// VALUE goes to list 0, moving arraynumber to 1. The second ID_REF then opens list
				// 1 and its VALUE goes to list 1.
				int arraynumber = 0;
				for ( int i = 0 ; i < splitInput.length ; i++ )
				{
					try
					{
						if ( splitInput[ i ].contains( "ID_REF" ) )
						{
							final List<SampleColumnEnum<?>> enums = new ArrayList<SampleColumnEnum<?>>();
							enums.add( SampleColumnEnum.PROBE_ID );
							arrayEnums.add( enums );
						}
						else if ( splitInput[ i ].contains( "VALUE" ) )
						{
							arrayEnums.get( arraynumber ).add( SampleColumnEnum.EXPR_VAL );
							arraynumber++;
						}
						else if ( splitInput[ i ].contains( "ABS_CALL" ) )
						{
							arrayEnums.get( arraynumber ).add( SampleColumnEnum.ABS_PRES_CALL );
							arraynumber++;
						}
						else if ( splitInput[ i ].contains( "DETECTION P-VALUE" ) )
						{
							arrayEnums.get( arraynumber ).add( SampleColumnEnum.ABS_PRES_PVALUE );
							arraynumber++;
						}

					}
					catch ( final NullPointerException ne )
					{
						// A NullPointerException inside the field checks is reported as a
						// ParseException at offset 0, naming the array number reached so far.
						throw new ParseException( "Feature ID's not available for array number " + arraynumber , 0);
					}

				}
				line = bufferedReader.readLine();
			}

			// Builder w is paired with sample name w and column list w, so there must be at least
			// as many names and lists as builders, or get throws.
			int w = 0;
			for ( final Iterator<ExpressionArrayBuilder> i = expressionArrays.iterator() ; i.hasNext() ; )
			{
				final ExpressionArrayBuilder expressionArray = i.next();

				expressionArray.addExpressionArray( sampleNames.get( w ), arrayEnums.get( w ) );

				w++;
			}

			// The ID_REF header line is skipped so the data rows start on the next line.
			if ( line.startsWith( "\"ID_REF" ) )
			{
				line = bufferedReader.readLine();
			}

			while ( line != null )
			{
				// Data lines are split directly on the separator, without the double-comma
				// handling used for the header lines.
				String[] splitInput = line.split( separation );

				final List<String> splitInput1 = new ArrayList<String>();

				for ( int i = 0 ; i < splitInput.length ; i++ )
				{
					// A field holding both quotes and commas is unquoted and split again on
					// commas. With a tab separator, "1.2,P" becomes the two columns 1.2 and P.
					if ( splitInput[ i ].contains( "\"" ) && splitInput[ i ].contains( "," ) )
					{
						final String replaced = splitInput[ i ].replaceAll( "\"", "" );
						final String[] sp = replaced.split( "," );
						for ( int j = 0 ; j < sp.length ; j++ )
						{
							splitInput1.add( sp[ j ] );
						}
					}
					else
					{
						splitInput1.add( splitInput[ i ] );
					}
				}

				final String[] splitInput2 = splitInput1.toArray( new String[] {} );
				splitInput = splitInput2;

				// Column 0 is the probe id shared by all arrays, stored at column 0 of the current
				// row in each builder.
				final String probeId = splitInput[ 0 ].replaceAll( "\"", "" );
				int q = 0;
				for ( final Iterator expressionArray = expressionArrays.iterator() ; expressionArray.hasNext() ; q++ )
				{
					final ExpressionArrayBuilder expressionArray1 = (ExpressionArrayBuilder) expressionArray.next();

					expressionArray1.addData( sampleNames.get( q ), row, 0, probeId );
				}

				int arrayIndex = 0;
				int arrayStartColumn = 1;
				for ( final Iterator expressionArray = expressionArrays.iterator() ; expressionArray.hasNext() ; arrayIndex++ )
				{
					final ExpressionArrayBuilder expressionArray1 = (ExpressionArrayBuilder) expressionArray.next();
					final int otherEnumSize = arrayEnums.get( arrayIndex ).size() - 1;
					int col = 1;
					// Each array takes the next size-minus-one columns. With lists [PROBE_ID,
					// EXPR_VAL, ABS_PRES_CALL] and [PROBE_ID, EXPR_VAL], array 0 reads columns 1
					// and 2, and array 1 reads column 3 into its column 1.
					for ( int j = arrayStartColumn ; j < otherEnumSize + arrayStartColumn ; j++ )
					{
						expressionArray1.addData( sampleNames.get( arrayIndex ), row, col, splitInput[ j ].replaceAll( "\"", "" ) );
						col++;
					}

					arrayStartColumn += otherEnumSize;
				}

				row++;
				line = bufferedReader.readLine();
			}
		}

		final List<ExpressionArray> retList = new ArrayList<ExpressionArray>();
		for ( Iterator<ExpressionArrayBuilder> i = expressionArrays.iterator() ; i.hasNext() ; )
		{
			final ExpressionArrayBuilder expressionArray = i.next();

			// Only the first object built by each builder is kept, labelled with a fixed
			// description.
			retList.add( (ExpressionArray) expressionArray.createExpressionArrays( "Imported from Pivot file", ctx ).get( 0 ) );
		}
		return retList;
	}
}
