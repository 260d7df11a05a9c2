/*
 * Loads a CSV, TSV or Excel file into a single GeneralClcTabular. It picks an import plugin by
 * testing the plugins' file filters, builds that plugin's property map from the import settings
 * and streams the file through the plugin. importTabular registers the result with a new
 * TemporaryObjectManager and wraps both in TabularImportImpl, whose close() disposes the tabular.
 * Failures reach callers as TabularImportException or TabularImportUserException.
 */
package com.zalvevio.progene.base.tabular;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.clc.util.tabular.TabularImport;
import com.zalvevio.api.clc.util.tabular.TabularImportException;
import com.zalvevio.api.clc.util.tabular.TabularImportSettings;
import com.zalvevio.api.clc.util.tabular.TabularImportUserException;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.baseimplementation.importplugins.CsvTableImportPlugin;
import com.zalvevio.baseimplementation.importplugins.ExcelImportPlugin;
import com.zalvevio.baseimplementation.importplugins.TsvTableImportPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.input.BOMInputStream;

public class TabularLoader {

	public static final ClcFileFilter EXCEL_FILE_FILTER = ExcelImportPlugin.EXCEL_IMPORT_FILE_FILTER;
	public static final ClcFileFilter CSV_FILE_FILTER   = CsvTableImportPlugin.CSV_FILTER;
	public static final ClcFileFilter TSV_FILE_FILTER   = TsvTableImportPlugin.TSV_FILTER;

	/**
	 * This combined filter is what callers are offered; getTabular dispatches on the three plugin
	 * filters, not on this one.
	 */
	public static final ClcFileFilter TABULAR_FILE_FILTER = new ClcFileFilter(
			new String[] { "csv", "tsv", "xls", "xlsx" },
			"CSV, TSV or Excel (.csv, .tsv, .xls/.xlsx)");

	public static TabularImport importTabular(File tableFile, TabularImportSettings settings) throws TabularImportException {
		final var tabular = getTabular(tableFile, settings);
		// Each import gets its own manager, so closing one import disposes only its own tabular.
		final var tom = new TemporaryObjectManager();
		tom.registerClcObject(tabular);
		return new TabularImportImpl(tom, tabular, settings);
	}

	private static GeneralClcTabular getTabular(File file, TabularImportSettings settings) throws TabularImportException {
		// The first filter that accepts the file decides the plugin, tested in the order Excel,
		// CSV, TSV.
		if (EXCEL_FILE_FILTER.accept(file)) 	{
			return getTabularFromExcel(file, settings);
		}
		if (CSV_FILE_FILTER.accept(file)) 	{
			return getTabularFromCsv(file, settings);
		}
		if (TSV_FILE_FILTER.accept(file)) 	{
			return getTabularFromTsv(file, settings);
		}

		throw new TabularImportUserException("Unexpected file format for " + file + "; expected csv or excel");
	}

	private static GeneralClcTabular getTabularFromExcel(File tableFile, TabularImportSettings settings) throws TabularImportException {
		Map<String, Object> properties = new HashMap<>();
		properties.put("file", tableFile);
		properties.put("ignore_header", settings.isIgnoreHeaders());
		// Excel gets link and date switches instead of the empty-row and locale options used for
		// the text formats.
		properties.put("preserve_links", false);
		properties.put("preserve_dates", settings.isPreserveDates());

		final ExcelImportPlugin importPlugin = new ExcelImportPlugin();
		return getTabularFromImportPlugin(importPlugin, tableFile, false, properties);
	}

	private static GeneralClcTabular getTabularFromCsv(File tableFile, TabularImportSettings settings) throws TabularImportException {
		Map<String, Object> properties = new HashMap<>();
		properties.put("file", tableFile);
		properties.put("ignore_header", settings.isIgnoreHeaders());
		properties.put("ignore empty rows", Boolean.TRUE);
		// The locale is added only when the settings give one; otherwise the plugin's own default
		// applies.
		Locale csvLocale = settings.getCsvLocale();
		if (csvLocale != null) {
			properties.put("locale", csvLocale);
		}

		var importPlugin = new CsvTableImportPlugin();
		// Only CSV passes true, so a leading byte-order mark is stripped before parsing; TSV and
		// Excel streams reach the plugin unchanged.
		return getTabularFromImportPlugin(importPlugin, tableFile, true, properties);
	}

	private static GeneralClcTabular getTabularFromTsv(File tableFile, TabularImportSettings settings) throws TabularImportException {
		Map<String, Object> properties = new HashMap<>();
		properties.put("file", tableFile);
		properties.put("ignore_header", settings.isIgnoreHeaders());
		properties.put("ignore empty rows", Boolean.TRUE);
		Locale csvLocale = settings.getCsvLocale();
		if (csvLocale != null) {
			properties.put("locale", csvLocale);
		}

		var importPlugin = new TsvTableImportPlugin();
		return getTabularFromImportPlugin(importPlugin, tableFile, false, properties);
	}

	private static GeneralClcTabular getTabularFromImportPlugin(ImportPlugin importPlugin, File tableFile, boolean removeBOM, Map<String, Object> properties) throws TabularImportException {
		// Try-with-resources closes both streams on every exit, including each exception path
		// below.
		try (InputStream fileInputStream = new FileInputStream(tableFile);
				 BufferedInputStream inputStream = removeBOM
						 ? new BufferedInputStream(new BOMInputStream(fileInputStream))
						 : new BufferedInputStream(fileInputStream)) {


			var objects = importPlugin.doImport(inputStream, tableFile.getName(), properties, NullActivity.INSTANCE);
			// Exactly one object is required; a workbook with two sheets, for example, gives a
			// length of 2 and is rejected.
			if (objects.length != 1) {
				for (ClcObject o : objects) {
					o.increaseUsage();
					o.decreaseUsage();
				}

				throw new TabularImportUserException("Expected exactly one sheet in " + tableFile.getName() + ", got " + objects.length);
			}

			// If the plugin returns another type, the ClassCastException is caught below and
			// wrapped as a TabularImportException.
			return (GeneralClcTabular)objects[0];

		} catch (IOException e) {
			// This also covers a missing file, since FileInputStream signals that with
			// FileNotFoundException.
			throw new TabularImportException("IO exception loading " + tableFile, e);
		} catch (ParseException | PersistenceException | InterruptedException e) {
			throw new TabularImportException("Unexpected exception loading " + tableFile, e);
		} catch(RuntimeException e) {
			throw new TabularImportException("Error loading " + tableFile, e);
		}
	}

}
