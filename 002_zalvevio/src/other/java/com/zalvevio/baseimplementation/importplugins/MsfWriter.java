/*
 * Writes an alignment in MSF layout in two passes over the sequences. The first pass builds unique
 * names, the Name/Len/Check/Weight lines and the sequence type, and reports progress and honours
 * stop requests. The second pass prints the residues in blocks of 50, grouped by tens, with gaps
 * shown as dots. The body takes its names from the same list as the header lines, so the two parts
 * agree.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Writes an Alignment to MSF format as implemented in GCG
 */
public final class MsfWriter
{

  public static void write(Writer writer, Alignment alignment,
                           Activity activity)
          throws IOException,
          PersistenceException, InterruptedException
  {
    // The type is written as N unless some sequence reports the protein alphabet type.
    boolean nucleotide = true;
    StringBuilder names = new StringBuilder();
    int maxNameLength = 0;
    // the written names are made unique
    List<String> nameList = new ArrayList<String>(alignment.getSequenceCount());
    Set<String> nameSet = new HashSet<String>(alignment.getSequenceCount());
    StringBuilder[] seq = new StringBuilder[alignment.getSequenceCount()];
    for (int i = 0; i < alignment.getSequenceCount(); ++i)
    {
      activity.setProgress(new Integer(i).doubleValue() / new Integer(
              alignment.getSequenceCount()).doubleValue());
      activity.checkStop();

      if (alignment.getSequence(i).getAlphabetType()
              .equalsIgnoreCase(AlphabetTools.PROTEINTYPE))
        nucleotide = false;
      //first test whether the name is unique. If not, append integers until it is unique.

      String name = alignment.getSequence(i).getName();
      // spaces are replaced with underscores
      name = name.replace(' ', '_');
      // the first name is cut to at most 130 characters
      if (i == 0 && name.length() > 130)
        name = name.substring(0, 130);

      String newName = name;
      // A duplicate gets the lowest free numeric suffix: if "a" and "a_1" are taken, a third "a"
      // becomes "a_2".
      if (nameSet.contains(name))
      {
        int number = 1;
        do
        {
          newName = name + "_" + number++;
        }
        while (nameSet.contains(newName));
      }
      nameSet.add(newName);
      nameList.add(newName);

      names.append("\tName: ").append(newName).append(" Len: ").append(alignment.getSequenceString(i).length()).
              append(" Check: ").append(checksum(alignment, i))
              .append(
                      " Weight: 1.0").append("\n");
      if (newName.length() > maxNameLength)
        maxNameLength = newName.length();
      if (seq[i] == null)
        seq[i] = new StringBuilder(alignment.getSequenceString(i));
    }
    names.append("\n//\n\n\n\n");
    // The MSF length is the alignment length, while each Len: value is the length of that
    // sequence's own string.
    String header = "\tMSF: " + alignment.getLength();
    if (nucleotide)
    {
      writer.write("!!NA_MULTIPLE_ALIGNMENT\n\n");
      header = header.concat(" Type: N\t..\n\n");
    }
    else
    {
      writer.write("!!AA_MULTIPLE_ALIGNMENT\n\n");
      header = header.concat(" Type: P\t..\n\n");
    }
    writer.write(header);
    writer.write(names.toString());
//    We now write the alignment. Lines with 50 residues in them
    boolean done = false;
    // Each pass writes one block with a line per sequence and removes the 50 residues it wrote. A
    // sequence with 50 or fewer left is written whole and sets done, so the loop ends after that
    // block.
    while (!done)
    {
      for (int i = 0; i < alignment.getSequenceCount(); i++)
      {

        StringBuilder temp = new StringBuilder();
        if (seq[i].length() > 50)
        {
          temp = new StringBuilder(seq[i].substring(0, 50));
          seq[i].delete(0, 50);

        }
        else
        {
          temp = seq[i];
          done = true;
        }
        int n = temp.length() / 10;

        for (int j = 1; j <= n; j++)
        {
          // The insert position is offset by the spaces already added: for 50 residues the spaces
          // go at 10, 21, 32, 43 and 54, giving five groups of ten followed by a trailing space.
          temp.insert(j * 10 + j - 1, " ");
        }
        String name = nameList.get(i);
        // The name is formatted to the width of the longest name, or to at least 10, and twelve
        // spaces separate it from the residues.
        name = StringTools.formatToWidth(name, maxNameLength);
        if (name.length() < 10)
          name = StringTools.formatToWidth(name, 10);
        name = name + "            ";
        writer.write(name + temp.toString().replaceAll("-", ".") + "\n");
      }
      writer.write("\n\n");
    }
  }

  /**
   * Residues are uppercased, with gaps as dots, and their character codes are weighted by position
   * cycling from 1 to 57. The weighted codes are summed and reduced modulo 10000, so "AC" gives
   * 1*65 + 2*67 = 199.
   */
  private static int checksum(Alignment alignment, int seqNo)
  {

    int count = 0;
    int total = 0;
    String sequence = alignment.getSequenceString(seqNo).replace("-", ".").toUpperCase();
    for (char c : sequence.toCharArray()) {
      count++;
      total += count * c;
      if (count == 57) {
        count = 0;
      }
    }
    return total % 10000;
  }
}
