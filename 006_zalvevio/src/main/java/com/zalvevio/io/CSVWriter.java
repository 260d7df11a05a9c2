/*
 * Exports a series of doubles as a CSV file of quoted one-based position and value columns. The
 * locale taken from the workbench preference sets the number formats and the field separator. The
 * writing runs under a cancellable busy dialog that shows progress.
 */
package com.zalvevio.io;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.IOUtil;
import com.zalvevio.api.clc.exportplugins.TableModelCSVWriter;
import com.zalvevio.api.free.gui.dialog.BusyDialog;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.dialog.TextObservable;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.preferences.LocalePreference;

import java.awt.Frame;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.SwingUtilities;

public class CSVWriter {

	
	public static Locale getLocale()
	{
		return getLocale(WorkbenchManager.getSharedInstance());
	}
	
	/**
	 * Starts from the JVM default locale and replaces it with the preference's locale when the
	 * lookup succeeds. Any exception along the way keeps the default.
	 */
	private static Locale getLocale(WorkbenchManager manager)
	{
		Locale locale=Locale.getDefault();
		if(manager!=null)
		{
			try{
				LocalePreference dp=null;			
				dp=(LocalePreference)manager.getPreferenceManager().getPreferenceSet(manager.getPluginManager().getClass("com.zalvevio.plugins.preferences.LocalePreference"));
				locale=dp.getLocale();
			}catch(Exception e)
			{
			
			}
			
		}
		return locale;
	}
	
	public static void exportToCsv(WorkbenchManager manager, File file, DoubleValueProvider doubleValueProvider)
	{
		Locale locale=getLocale(manager);
		exportToCsv(manager.getCurrentMainFrame(), locale, doubleValueProvider, file);		
	}
	/**
	 * Formatters and separator are built once from the locale and reused for every row.
	 */
	private static void exportToCsv(Frame owner, Locale locale, DoubleValueProvider doubleValueProvider, final File file)
	{
		final NumberFormat indexFormatter=NumberFormat.getIntegerInstance(locale);
		final NumberFormat valueFormatter=NumberFormat.getInstance(locale);
		final char fieldSeparator=TableModelCSVWriter.getFieldSeparator(locale);
		TextObservable textObservable=new TextObservable();
		final Activity progressMeasurer=new ProgressMeasurer();
		BusyDialog.showBusyMessageWithLabelAndCancelOption("Writing CSV file", owner, textObservable, progressMeasurer, true,  new Runnable(){
			public void run()
			{
				try{
					BufferedWriter bw=null;		
					try{
						bw=new BufferedWriter(new FileWriter(file));
						bw.write("\"Position\""+fieldSeparator+"\"Value\""+fieldSeparator+Platform.getLineSeparator());
						for(int i=0; i<doubleValueProvider.getValueCount(); i++)
						{
							// A cancel ends the export early. The finally block still closes the
							// partly written file.
							try{ progressMeasurer.checkStop(); }catch(InterruptedException e){ return; }
							// Progress text updates every 1000 rows: row 3000 of 12000 shows 25%.
							if(i%1000==0)
							{
								int p=(int)(100.0*i/doubleValueProvider.getValueCount());
								textObservable.setText(p+"% complete");
							}
							bw.write('"'); bw.write(indexFormatter.format((i+1))); bw.write('"'); bw.write(fieldSeparator);
							bw.write('"'); bw.write(valueFormatter.format(doubleValueProvider.getValue(i))); bw.write('"'); bw.write(fieldSeparator);
							bw.write(Platform.getLineSeparator());
						}
					}
					finally
					{
						IOUtil.silentClose(bw);
					}
				}catch(final IOException e){
					// The error dialog is shown through the Swing event thread.
					SwingUtilities.invokeLater(new Runnable(){
						public void run()	{ ClcMessages.showError(owner, "Error", e.getMessage()); }
					});	
				}
		
			}
		});
	}
	
	public static interface DoubleValueProvider
	{
		public double getValue(int index);
		public int getValueCount();
	}
	
}
