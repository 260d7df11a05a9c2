/*
 * Runs a BLAST search for the input objects through the ExternalBlast that BlastFactory provides
 * for the chosen program, then posts the result. calculate reads the program from the common
 * parameters and gives the process the program-specific parameters and all query objects. It runs
 * the search with a handler that forwards messages and status to the framework's OutputHandler. If
 * the run reports a reason for stopping early, wrapText splits it to 80 columns and each line is
 * posted before BlastOutputHelper writes the result. createNewDefaultParameterObject writes
 * defaults for every BlastProgram into one parameter object, so any program can be chosen
 * afterwards.
 */
package com.zalvevio.plugins.blast.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.blast.BlastFactory;
import com.zalvevio.api.base.algorithm.blast.BlastOutputHandler;
import com.zalvevio.api.base.algorithm.blast.BlastProgram;
import com.zalvevio.api.base.algorithm.blast.BlastResult;
import com.zalvevio.api.base.algorithm.blast.ExternalBlast;
import com.zalvevio.api.base.algorithm.blast.parameters.ExternalBlastProgramAlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.algorithms.parameter.blast.BlastParameterFactory;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.List;

/** The Blast algorithm */
@NonExclusive(minThreads = 1, maxThreads = 1)
public final class ExternalBlastAlgo extends Algo
{
   public static long transferCount = 0;

   // ----------------------------------------------------------------------
   public ExternalBlastAlgo(final ApplicationContext applicationContext)
   {
      super(applicationContext);
   }

   // ----------------------------------------------------------------------
   @Override
   public void calculate(final OutputHandler handler, final CallableExecutor callableExecutor)
         throws AlgoException, InterruptedException
   {
      try
      {
         // The program choice is read from the common parameters, while settings specific to that
         // program come from the same parameter object through BlastParameterFactory.
         final AlgoParametersInterpreter commonParametersInterpreter = new ExternalBlastProgramAlgoParameters(getParameters());
         final ExternalBlastProgramAlgoParameters externalBlastParameters = (ExternalBlastProgramAlgoParameters) commonParametersInterpreter;
         final BlastProgram blastProgram = externalBlastParameters.getBlastProgram();
         final ExternalBlast blastProcess = BlastFactory.getInstance().getExternalBlast(blastProgram);
         final AlgoParametersInterpreter programSpecificParametersInterpreter = BlastParameterFactory.getExternalBlastParameters(blastProgram, getParameters());
         blastProcess.setParameters(programSpecificParametersInterpreter);
         // All input objects are collected first, because the process receives the whole query
         // list at once.
         final KnownEndIterator it = getInputObjectsIterator();
         final List<ClcObject> clcObjects = new ArrayList<ClcObject>();
         while (it.hasNext())
         {
            clcObjects.add((ClcObject) it.next());
         }
         blastProcess.setQueryObjects(clcObjects);

         try
         {
            // Adapter that attributes each message and status to this algorithm before passing it
            // to the framework handler.
            final BlastOutputHandler handler2 = new BlastOutputHandler(){
               @Override
               public void postMessage(final String message)
               {
                  handler.postMessage(message, ExternalBlastAlgo.this);
               }

               @Override
               public void postStatus(final String message)
               {
                  handler.postStatus(message, ExternalBlastAlgo.this);
               }
            };
            final BlastResult result = blastProcess.blast(getApplicationContext(), getActivity(), handler2);

            final String errorMessage = result.getReasonForPrematureStop();
            boolean verboseException = false;
               // A non-null stop reason sets verboseException and is reported as one short message
               // followed by the wrapped reason as status lines.
               if(errorMessage != null) {
                  verboseException = true;
                  final String xetra = "";
                  final ArrayList<String> lines = wrapText(errorMessage, 80, 0, false);
                  String short_error = "BLAST Failed. ";
                  // wrapText returns at least one line for any message, even an empty one, so the
                  // short error always gains the log hint.
                  if(lines.size() > 0){
                     short_error += xetra + "See log for details!";
                  }
                  handler.postMessage(short_error, this);
                  for (final String text : lines) {
                     handler.postStatus(text, this);
                  }
               }

            // The result is written whether or not BLAST stopped early; verboseException is true
            // only when a stop reason was reported.
            BlastOutputHelper.outputResult(handler, result, this, verboseException);
         }
         catch (final InterruptedException e)
         {
            throw e;
         }
      }
      catch (final InterruptedException e)
      {
         // Interrupts are rethrown unchanged so that cancelling is not wrapped into the
         // AlgoException below.
         throw e;
      }
      catch (final Exception e)
      {
         throw new AlgoException(e);
      }
   }

   /**
    * Builds a string of indentLevel spaces; zero or a negative value gives an empty string.
    */
   public static String spaces(final int indentLevel)
   {
      String str = "";
      while (str.length() < indentLevel)
      {
         str += " ";
      }
      return str;
   }

   final static String lineSeparator = Platform.getLineSeparator();

   /**
    * Splits text into lines, each prefixed with the indent and ending in the platform line
    * separator. Text no longer than desiredWidth becomes a single line. Longer text is cut into
    * chunks no longer than desiredWidth minus the indent and separator lengths. With width 80,
    * indent 0 and a one-character separator, that limit is 79.
    */
   public static ArrayList<String> wrapText(
         String text,
         final int desiredWidth,
         final int indentLevel,
         final boolean indentRemainder)
   {
      final String indentString = spaces(indentLevel);
      final ArrayList<String> textList = new ArrayList<>();
      String spaces = "";

      if (text.length() <= desiredWidth)
      {
         textList.add(indentString + text + lineSeparator);
      }
      else
      {
         // remember, we need to subtract the prepended tabs
         // from our definition of desiredWidth
         int desiredActualLength = desiredWidth
               - new String(spaces + indentString + lineSeparator).length();

         while (text.length() > 0)
         {
            int x = 5;
            // x is one past the last space within the limit; it keeps the value 5 when the
            // remaining text fits.
            if (text.length() > desiredActualLength)
            {
               x = text.substring(0, desiredActualLength).lastIndexOf(" ") + 1;
            }

            String chunk = text;
            // Remaining text shorter than the limit is emitted whole, which ends the loop.
            if (text.length() < desiredActualLength)
            {
               // nothing.
            }
            else if (x > 5)
            {
               // The cut falls just after that space, which stays at the end of the chunk: a space
               // at index 60 gives a 61-character chunk.
               chunk = text.substring(0, x);
            }
            else
            {
               // With no space in range, or only one within the first five characters, the text is
               // cut hard at the limit.
               final int endIndex = Math.min(desiredActualLength, text.length());
               chunk = text.substring(0, endIndex);
            }

            final int startIndex = chunk.length();
            text = text.substring(startIndex);
            textList.add(spaces + indentString + chunk + lineSeparator);

            if (indentRemainder)
            {
               // With indentRemainder, every line after the first gets two extra leading spaces.
               spaces = "  ";
            }
         }
      }
      return textList;
   }



   // ----------------------------------------------------------------------
   @Override
   public String getName()
   {
      return "BLAST at NCBI";
   }

   // ----------------------------------------------------------------------
   @Override
   public AlgoParameters createNewDefaultParameterObject()
   {
      final AlgoParameters algoParameters = super.createNewDefaultParameterObject();
      // Common defaults are written first, then each program's own defaults, all into the same
      // parameter object.
      new ExternalBlastProgramAlgoParameters(algoParameters).setToDefault();
      final BlastProgram[] blastPrograms = BlastProgram.values();
      for (int i = 0; i < blastPrograms.length; ++i)
      {
         final BlastProgram blastProgram = blastPrograms[i];
         final AlgoParametersInterpreter programSpecificParameters = BlastParameterFactory.getExternalBlastParameters(blastProgram, algoParameters);
         programSpecificParameters.setToDefault();
      }
      return algoParameters;
   }

   // ----------------------------------------------------------------------
   @Override
   protected AlgoParametersInterpreter getInterpreter(final AlgoParameters parameterObject)
   {
      return new ExternalBlastProgramAlgoParameters(parameterObject);
   }

   // ----------------------------------------------------------------------
   @Override
   public String getClassKey()
   {
      return "blast_ncbi";
   }

   // ----------------------------------------------------------------------
   @Override
   public double getVersion()
   {
      return 1.0;
   }

}
