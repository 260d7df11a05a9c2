/*
 * Builds an HTML label describing an installed external application. The command's name and
 * formatted version always come first. Last-change details are added only when the revision has a
 * non-zero change date. Download details are added only when both a download time and a URL are
 * present. A description is added when the command parameters are CommandLineExecuterParameters
 * with a non-empty description. The sections are joined in that fixed order, wrapped in a
 * reduced-size span, and passed to StringTools.getLabelText with 50.
 */
package com.zalvevio.api.extapp;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.client.thin.model.admin.configuration.ConfigurationRevision;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.InstalledTemplateCommand;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.clexe.CommandLineExecuterParameters;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.TimeZone;

public class ExternalAppDescriptor {
	private final static DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	 /**
	  * DecimalFormat is not thread-safe, so each thread gets its own instance. Locale.ROOT keeps
	  * the decimal separator as '.', and "0.0#" prints one or two decimals: 2 becomes "2.0", 1.5
	  * becomes "1.5" and 1.256 becomes "1.26".
	  */
	 private static final ThreadLocal<NumberFormat> VERSION_FORMATTER =
			        ThreadLocal.withInitial(() -> new DecimalFormat("0.0#",
			                DecimalFormatSymbols.getInstance(Locale.ROOT)));
	/**
	 * Creates a short HTML label text containing info on an external application.
	 */
	public static String createShortDescription(InstalledTemplateCommand externalAplication) {
		ConfigurationRevision revision = externalAplication.getConfigurationRevision();
		ServerCommandReference externalCmd = externalAplication.getNewTemplateCommand();
		String version = VERSION_FORMATTER.get().format(externalCmd.getVersion());
		// HTML character reference placed before every bold value so it is indented under its
		// heading.
		String tab = "&#8194;";
		String commandInfo = "External Application" + "<br/>" + "<b>" + tab + externalCmd.getName() + "</b>" + "<br/><br/>Version <b><br/>" + tab +
				 version + "</b><br/><br/>";

		String revisionInfo;
		
		long lastChangeDate = revision.getLastChangeDate();
			// A change date of zero means no recorded change, so the whole "Last modified" section
			// is left out.
			if (lastChangeDate == 0) {
				revisionInfo = "";
			} else {
				Instant localInstant =  Instant.ofEpochMilli(revision.getLastChangeDate());
				String zoneInfo;
				String zoneId = revision.getZoneId();
				ZoneId zoneOrigin; 
				// Without a stored zone id the time is shown in the JVM's zone with no suffix.
				// With one, ZoneId.of is used, which throws DateTimeException for an id it cannot
				// parse.
				if (Null.isEmpty(zoneId))
				{
					zoneOrigin = ZoneId.systemDefault();
					zoneInfo = "";
				} else {
					zoneInfo = " (" + zoneId + ")";
					zoneOrigin = ZoneId.of(zoneId);
				}

				String serverInfo = "";
				// The product line is appended only when a product name exists, followed by its
				// numeric version.
				if (!Null.isEmpty(revision.getLastChangeProductName())) {
	
						serverInfo = "<br/><br/>Using<br>" + tab + "<b>" + revision.getLastChangeProductName() + " " + Long.toString(revision.getLastChangeProductVersion()) + "</b>";

				}
				
				// The epoch milliseconds are turned into wall-clock time in the chosen zone, then
				// formatted to minute precision by the shared pattern.
				LocalDateTime localDateTime = LocalDateTime.ofInstant(localInstant, zoneOrigin);
				String changeDateString = DATE_TIME_FORMATTER.format(localDateTime);
				revisionInfo = "Last modified by <br>" + tab  + "<b>" +revision.getLastChangeByUser() + "</b>" + "<br/><br/>On <br/>" + tab + "<b>" + changeDateString +
					zoneInfo + "</b>" + serverInfo;
	
			}


			long downloadedAtEpoch = revision.getDownloadedAtEpoch();
			String downloadedUrl = revision.getDownloadedFromUrl();
			String downloadInfo;

			// Both a non-zero download time and a non-empty URL are needed, otherwise the download
			// section is omitted.
			if ((downloadedAtEpoch == 0) || (downloadedUrl.isEmpty()))
			{
				downloadInfo = "";
			}
			else
			{
				Instant instant = Instant.ofEpochMilli(downloadedAtEpoch);
				// The download time always uses the JVM default zone and, unlike the change date,
				// carries no zone suffix.
				ZonedDateTime localZoneTime =  ZonedDateTime.ofInstant(instant, TimeZone.getDefault().toZoneId());
				 downloadInfo = "<br/><br/>Downloaded from" + "<br/>" +
			    		"<b>"+ tab + downloadedUrl + "</b>" + "<br/><br/>On" + "<br/>" +
			    		"<b>" +tab +  localZoneTime.format(DATE_TIME_FORMATTER) +"</b>";
			}
			 String description;
			 // The pattern binding extApp exists only when the instanceof test succeeds, so the
			 // description check runs only for command-line executer parameters.
			 if ((externalCmd.getCommandParameters() instanceof CommandLineExecuterParameters extApp) && 
					 !Null.isEmpty(extApp.getExtAppDescription()))
			 {
				 description = "<br/><br/>Description:" + "<br/>"+ extApp.getExtAppDescription();
			 } else {
				  description = "";
			 }
	    	return StringTools.getLabelText( "<span style='font-size:85%'>" + commandInfo + revisionInfo + downloadInfo + description + "</span>", 50);
		
	}
}
