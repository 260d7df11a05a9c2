/*
 * Turns the dialog's list of (field, value) lines into a single Swiss-Prot/TrEMBL query string.
 * The whole query is built in the constructor, so getQuery only reads the finished text. Free-text
 * lines go through addAndClause and field lines through addFieldAndClause, while the relative
 * "Created Since" choice becomes an open-ended date range via getCalendar. toString builds a
 * separate readable summary from the same lines.
 */
package com.zalvevio.api.clc.search.swissprot;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.search.DatabaseChoice;
import com.zalvevio.api.clc.search.SearchField;
import com.zalvevio.api.clc.search.SeqDbQuery;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class SwissProtQuery implements SeqDbQuery
{
	final public static SearchField ORGANISM  = new SearchField("Organism");
	final public static SearchField DESCRIPTION = new SearchField("Description");
	/**
	 * These fixed choices must match exactly the strings that getCalendar compares against,
	 * because any other value leaves the start date at the current time.
	 */
	final public static SearchField CREATION_DATE = new SearchField("Created Since") {
			@Override
			public String[] getSearchFieldsValues() {
				return new String[] {"30 Days", "60 Days", "90 Days","180 Days","1 Year","2 Years","5 Years","10 Years"};
			}
		};

   final public static SearchField FEATURE = new SearchField("Annotation");

   private static SearchField[] searchFields = {ORGANISM, DESCRIPTION, CREATION_DATE, FEATURE};
   public static SearchField[] getSearchFields() {
      return searchFields;
   }

	final private StringBuilder query = new StringBuilder();

   private static final String DATE_STRING = "Date";

   private static final String UNIPROT = "libs={swiss_prot trembl}";

   private final String db;
   final private List<Pair<SearchField,String>> parmLines;

	public SwissProtQuery( String db, List<Pair<SearchField,String>> parmLines, boolean useWildcards )
	{

      this.parmLines = parmLines;
      this.db = db;

		// With null parmLines the query stays empty and no reviewed flag is added.
		if( parmLines != null )
		{
			for(Pair<SearchField,String> pair : parmLines)
			{
				SearchField who = pair.left();
            String field = who.toString();
				// Values are trimmed before use, so surrounding spaces never reach the query.
				String query = pair.right().trim();

				if(who == SearchField.QUERY)
				{
					addAndClause( query, useWildcards );
				}
            else if(who == CREATION_DATE)
				{
               // For example, choosing "1 Year" moves the current date back one year and yields
               // created:[yyyyMMdd TO *] with that earlier date. Wildcards are never applied to
               // the date.
               SimpleDateFormat sdFormat = new SimpleDateFormat("yyyyMMdd");
               StringBuffer date = new StringBuffer();
               Calendar c = this.getCalendar( query );
               date.append( "[" );
               date.append( sdFormat.format( c.getTime() ) );
               date.append( " TO *" );
               date.append( "]" );
				   addFieldAndClause( "created", date.toString(), false );
				}
				else if(who == DESCRIPTION)
				{
					// Description maps to the "name" key without wildcards, so "insulin" becomes
					// name:insulin.
					addFieldAndClause( "name", query, false );
				}
            else if(who == FEATURE)
            {
               addFieldAndClause( "FtKey", query, useWildcards);
            }
				else
				{
					// Any other field, ORGANISM included, uses the field's string form as the key
					// and takes wildcards if they are requested.
					addFieldAndClause( field, query, useWildcards );
				}


			} //for

			// refine reviewed flag if searching trembl
			if (DatabaseChoice.TREMBL.getDbName().equals( db ))
				addFieldAndClause("reviewed", "no", false);

		} //if
	} //constructor


   private Calendar getCalendar( String query )
   {
      // Calendar.getInstance starts from the current time in the default time zone. The "Days"
      // choices subtract whole calendar months, so "90 Days" subtracts three months.
      Calendar fromCal = Calendar.getInstance();
      if( query.equals("30 Days") )
         fromCal.add( Calendar.MONTH, -1 );
      else if( query.equals("60 Days") )
         fromCal.add( Calendar.MONTH, -2 );
      else if( query.equals( "90 Days" ) )
         fromCal.add( Calendar.MONTH, -3 );
      else if( query.equals( "180 Days" ) )
         fromCal.add( Calendar.MONTH, -6 );
      else if( query.equals( "1 Year" ) )
         fromCal.add( Calendar.YEAR, -1 );
      else if( query.equals( "2 Years" ) )
         fromCal.add( Calendar.YEAR, -2 );
      else if( query.equals( "5 Years" ) )
         fromCal.add( Calendar.YEAR, -5 );
      else if( query.equals( "10 Years" ) )
         fromCal.add( Calendar.YEAR, -10 );
      return fromCal;
   }

   protected void addAndClause( String query, boolean useWildcards )
	{
		// For example, "kinase" with wildcards becomes kinase*, and a later free-text line "p53"
		// then appends " AND ( p53* )".
		if( useWildcards )
			query += "*";

		if(this.query.length() == 0)
		{
			this.query.append( query );
		}
		else
		{
			//a parameter query can be a conditional subquery consisting of several parameter queries,
			//so it needs to be surrounded by parentheses ().
			this.query.append( " AND ( " + query + " )" );
      }
	}

   private void addFieldAndClause( String field, String query, boolean useWildcards )
   {
      if(useWildcards)
      {
         query += "*";
      }

      String separator = ":";
      if( field == DATE_STRING )
            separator = "#";
      String searchClause = field + separator + query;

      // Annotation lines replace the field:value form entirely, so "Signal" becomes
      // annotation:(type:Signal).
      if(field.equalsIgnoreCase( "FtKey" ))
      {
         searchClause = "annotation:(type:" + query + ")";
      }

      // Only the first clause is added bare and each later one is joined with " AND ", so clauses
      // appear in parmLines order.
      if(this.query.length() == 0)
         this.query.append( searchClause );
      else
         this.query.append( " AND " + searchClause );
   }

	@Override
	public String getQuery() {
		return query.toString();
	}

	@Override
	public String getDb()
	{
		return this.db;
	}


	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		String db = getDb();

		// Known database values are replaced by display labels, and any other value is printed as
		// given.
		if(db.equals( UNIPROT ))
			db = "Swiss-Prot/TrEMBL";
		else if(db.equals( "swiss_prot" ))
			db = "Swiss-Prot";
		else if(db.equals( "trembl" ))
			db = "TrEMBL";
		sb.append( "Database: " + db + ", " );
		Iterator<Pair<SearchField,String>> iter = parmLines.iterator();
		while( iter.hasNext() )
		{
			Pair<SearchField,String> pair = iter.next();
			sb.append( pair.right() );
			sb.append( "[" + pair.left() + "]" );
			if(iter.hasNext())
				sb.append( ", " );
		}

		// Splitting on the literal "[All Fields]" and rejoining removes that label, so "kinase[All
		// Fields], human[Organism]" becomes "kinase, human[Organism]".
		String[] sParts = sb.toString().split( "\\[All Fields\\]" );

		StringBuffer sbFinal = new StringBuffer();
		for(int i = 0;i < sParts.length;i++)
		{
			sbFinal.append( sParts[i] );
		}

		return sbFinal.toString();
	}
}
