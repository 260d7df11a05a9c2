package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.main.base.data.experiment.AnnotationArray;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Import plugin for Illumina annotation files. All parsing is done by
 * IlluminaAnnotationFileReader.
 */
public class IlluminaAnnotationImportPlugin extends ImportPlugin
{
  public static final String PLUGIN_GROUP = "free";

  /*
   * Creates a file filter that accepts Illumina annotation files.
   */
  protected ClcFileFilter createFileFilter()
  {
    return new IlluminaAnnotationFileFilter();
  }

  /**
   * Parses the file provided and returns the resulting ClcObjects(Datatypes). Closes the BufferedReder when they have been parsed.
   * 
   * @return ClcObjects parsed from the file
   * @param stream
   *          The file to parse
   * @param name
   *          The name of the file
   * @param progressMeasurer
   *          The activity where the problems should be shown and which can be cancelled
   */
  @Override
  public ClcObject[] doImport(BufferedInputStream stream, String name, Activity progressMeasurer) throws IOException, ParseException, PersistenceException
  {
    BufferedReader bufferedReader = null;
    List<AnnotationArray> listOfAnnotationArrays = new ArrayList<AnnotationArray>();
    try
    {
      // InputStreamReader without an explicit charset decodes with the platform default charset.
      bufferedReader = new BufferedReader(new InputStreamReader(stream));
      listOfAnnotationArrays = IlluminaAnnotationFileReader.parse(bufferedReader, name, progressMeasurer);
    }
    finally
    {
      // Closing the reader also closes the wrapped input stream.
      bufferedReader.close();
    }
    // A null result from the parser, meaning no usable header, is returned as null rather than as
    // an empty array.
    return listOfAnnotationArrays == null ? null : listOfAnnotationArrays.toArray(new ClcObject[]
      {});
  }

  /**
   * @return String The string to show in the chooser
   */
  @Override
  public String getName()
  {
    return "Illumina annotation file Importer";
  }

  /**
   * @return String can be any String as long as it is unique among ImportPlugins
   */
  @Override
  public String getClassKey()
  {
    return "illumina_annotation";
  }

  /**
   * @return double the version number of this ImportPlugin
   */
  @Override
  public double getVersion()
  {
    return 1.0;
  }

}
