/*
 * Builds the column definitions for a list of primer tuples. init takes the first tuple as a
 * template and, for each primer position in it, registers eight PrimerProperty objects. These read
 * the sequence, melting temperature, self-anneal, self-anneal alignment, self-end-anneal, GC
 * content, secondary-structure score and secondary structure from the primer at that position in
 * any tuple. Labels come from a static string table. Both the constructor and restoreState set
 * tuples and type and then call init, because the property list is derived from the tuples and is
 * not kept in the value object.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.primer;

import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.data.bioinformatics.primer.PrimerTupleListLightValue;

import java.io.ObjectStreamException;
import java.util.List;

public class PrimerTupleListLight extends PrimerTupleList
{
    private static final long serialVersionUID = 1636360850310301112L;

   public PrimerTupleListLight()
   {
   }

   /**
    * The name goes to the object holder. Tuples must be assigned before init, which reads them.
    */
   public PrimerTupleListLight(final List<PrimerTuple> tuples, final String name, final String type)
   {
      this.getObjectHolder().setName(name);
      this.tuples = tuples;
      this.type = type;
      init();
   }

   /**
    * Assumes a non-empty tuple list, because get(0) on an empty list throws
    * IndexOutOfBoundsException. numPairs and tupleSize are taken from the first tuple only, so
    * every tuple is treated as having that shape.
    */
   protected void init()
   {
      this.firstTuple = this.tuples.get(0);
      this.numPairs = this.firstTuple.getNumPairs();
      this.tupleSize = this.firstTuple.getSize();

      // Adds one group of eight properties per primer position, all eight for position 0 before
      // any for position 1. For example, a tuple of two primers with one pair adds 16 properties.
      for (int i = 0; i < this.firstTuple.getSize(); i++)
      {
         Primer primer = this.firstTuple.get(i);
         // When there is at least one pair, each label gets the primer's name appended so that
         // columns for different primers differ. A primer with no pairs keeps the plain labels.
         String suffix = (this.numPairs > 0) ? " " + primer.getName() : "";
         // i is passed as num, and getValue reads tuple.get(num), so each property reads the
         // primer at the same position in whichever tuple it is given. A tuple with fewer primers
         // makes get return null and getValue fail.
         this.primerProperties.add(new PrimerTupleList.PrimerProperty(strings[13] + suffix, i, "")
         {
            public Object getValue(PrimerTuple tuple)
            {
               return tuple.get(num).getSeqString();
            }
         });

         this.primerProperties.add(new PrimerTupleList.PrimerProperty(strings[10] + suffix, i, strings[12])
         {
            public Object getValue(PrimerTuple tuple)
            {
               // Numeric results are boxed in Double here and in the numeric properties below.
               return new Double(tuple.get(num).getMeltTemp());
            }
         });

         this.primerProperties.add(new PrimerTupleList.PrimerProperty(strings[1] + suffix, i, strings[14])
         {
            public Object getValue(PrimerTuple tuple)
            {
               return new Double(tuple.get(num).getSelfAnneal());
            }
         });

         this.primerProperties.add(new PrimerTupleList.PrimerProperty(strings[9] + suffix, i, strings[5])
         {
            // This anonymous property has its own two-entry string table, which getValue passes to
            // HtmlString.
            private static final String[] strings;
            // decodes the obfuscated string table of this property
            static
            {
               // Works like the class-level table below, but with a different five-value key and
               // only two slots. The first pass (state -1) fills slot 0 and switches to slot 1
               // with state 0; state 0 fills slot 1 and publishes the array.
               String[] result = new String[2];
               String[] target = result;
               int slot = 0;
               String encoded = "";
               int nextState = -1;
               decoding:
               while (true)
               {
                  int state = nextState;
                  char[] chars = encoded.toCharArray();
                  int length = chars.length;
                  int position = 0;
                  int limit = length;
                  char[] buffer = chars;
                  int checkDone;
                  if (length <= 1)
                  {
                     checkDone = 0;
                  }
                  else
                  {
                     checkDone = 1;
                  }
                  while (true)
                  {
                     if (checkDone == 0)
                     {
                        char[] current = buffer;
                        int charIndex = position;
                        while (true)
                        {
                           char ch = current[charIndex];
                           int key;
                           switch (position % 5)
                           {
                              case 0:
                                 key = 56;
                                 break;
                              case 1:
                                 key = 40;
                                 break;
                              case 2:
                                 key = 80;
                                 break;
                              case 3:
                                 key = 99;
                                 break;
                              default:
                                 key = 53;
                                 break;
                           }
                           current[charIndex] = (char) (ch ^ key);
                           position++;
                           if (limit != 0)
                           {
                              break;
                           }
                           current = buffer;
                           charIndex = limit;
                        }
                        checkDone = 1;
                        continue;
                     }
                     if (limit <= position)
                     {
                        String decoded = new String(buffer).intern();
                        switch (state)
                        {
                           case 0:
                              target[slot] = decoded;
                              strings = result;
                              break decoding;
                           default:
                              target[slot] = decoded;
                              target = result;
                              slot = 1;
                              encoded = "";
                              nextState = 0;
                              continue decoding;
                        }
                     }
                     checkDone = 0;
                  }
               }
            }

            public Object getValue(PrimerTuple tuple)
            {
               // The two table entries are passed in reverse order, slot 1 before slot 0.
               return new HtmlString(tuple.get(num).getSelfAnnealAlignment(), new String[]{strings[1], strings[0]});
            }
         });

         this.primerProperties.add(new PrimerTupleList.PrimerProperty(strings[2] + suffix, i, strings[6])
         {
            public Object getValue(PrimerTuple tuple)
            {
               return new Double(tuple.get(num).getSelfEndAnneal());
            }
         });

         this.primerProperties.add(new PrimerTupleList.PrimerProperty(strings[4] + suffix, i, strings[8])
         {
            public Object getValue(PrimerTuple tuple)
            {
               return new Double(tuple.get(num).getGcContent());
            }
         });

         this.primerProperties.add(new PrimerTupleList.PrimerProperty(strings[7] + suffix, i, strings[11])
         {
            public Object getValue(PrimerTuple tuple)
            {
               return new Double(tuple.get(num).getSecondaryStructureScore());
            }
         });

         this.primerProperties.add(new PrimerTupleList.PrimerProperty(strings[0] + suffix, i, strings[3])
         {
            public Object getValue(PrimerTuple tuple)
            {
               // Returned as-is, without Double boxing or HTML wrapping.
               return tuple.get(num).getSecondaryStructure();
            }
         });
      }
      // Counts everything in primerProperties after the additions, not only the ones added in this
      // call.
      this.totalNumProperties = this.primerProperties.size();
   }

   /**
    * Fifteen-entry table that init uses for labels and for the third constructor argument. The
    * static block that follows fills it once.
    */
   private static final String[] strings;
   // decodes the obfuscated string table of this class
   static
   {
      // Each pass of the labelled loop takes one encoded string, XORs its characters in place with
      // a key picked by position modulo 5, interns the result and stores it in the current slot.
      // The switch on state then chooses the next slot: the first pass (state -1) fills slot 0,
      // state k fills slot k+1, and state 13 fills slot 14 and assigns the finished array to
      // strings, which ends the loop.
      String[] result = new String[15];
      String[] target = result;
      int slot = 0;
      String encoded = "";
      int nextState = -1;
      decoding:
      while (true)
      {
         int state = nextState;
         char[] chars = encoded.toCharArray();
         int length = chars.length;
         int position = 0;
         int limit = length;
         char[] buffer = chars;
         // checkDone switches the inner loop between two steps. At 0 it transforms the character
         // at position and advances; at 1 it checks whether position has reached limit and, if so,
         // stores the result.
         int checkDone;
         if (length <= 1)
         {
            checkDone = 0;
         }
         else
         {
            checkDone = 1;
         }
         while (true)
         {
            if (checkDone == 0)
            {
               char[] current = buffer;
               int charIndex = position;
               while (true)
               {
                  char ch = current[charIndex];
                  int key;
                  // The key repeats every five characters, so positions 0 and 5 use the same key.
                  switch (position % 5)
                  {
                     case 0:
                        key = 78;
                        break;
                     case 1:
                        key = 58;
                        break;
                     case 2:
                        key = 92;
                        break;
                     case 3:
                        key = 33;
                        break;
                     default:
                        key = 112;
                        break;
                  }
                  current[charIndex] = (char) (ch ^ key);
                  position++;
                  if (limit != 0)
                  {
                     break;
                  }
                  current = buffer;
                  charIndex = limit;
               }
               checkDone = 1;
               continue;
            }
            if (limit <= position)
            {
               // Interning lets equal strings share one instance.
               String decoded = new String(buffer).intern();
               switch (state)
               {
                  case 0:
                     target[slot] = decoded;
                     target = result;
                     slot = 2;
                     encoded = "";
                     nextState = 1;
                     continue decoding;
                  case 1:
                     target[slot] = decoded;
                     target = result;
                     slot = 3;
                     encoded = "";
                     nextState = 2;
                     continue decoding;
                  case 2:
                     target[slot] = decoded;
                     target = result;
                     slot = 4;
                     encoded = "";
                     nextState = 3;
                     continue decoding;
                  case 3:
                     target[slot] = decoded;
                     target = result;
                     slot = 5;
                     encoded = "";
                     nextState = 4;
                     continue decoding;
                  case 4:
                     target[slot] = decoded;
                     target = result;
                     slot = 6;
                     encoded = "";
                     nextState = 5;
                     continue decoding;
                  case 5:
                     target[slot] = decoded;
                     target = result;
                     slot = 7;
                     encoded = "";
                     nextState = 6;
                     continue decoding;
                  case 6:
                     target[slot] = decoded;
                     target = result;
                     slot = 8;
                     encoded = "";
                     nextState = 7;
                     continue decoding;
                  case 7:
                     target[slot] = decoded;
                     target = result;
                     slot = 9;
                     encoded = "";
                     nextState = 8;
                     continue decoding;
                  case 8:
                     target[slot] = decoded;
                     target = result;
                     slot = 10;
                     encoded = "";
                     nextState = 9;
                     continue decoding;
                  case 9:
                     target[slot] = decoded;
                     target = result;
                     slot = 11;
                     encoded = "";
                     nextState = 10;
                     continue decoding;
                  case 10:
                     target[slot] = decoded;
                     target = result;
                     slot = 12;
                     encoded = "";
                     nextState = 11;
                     continue decoding;
                  case 11:
                     target[slot] = decoded;
                     target = result;
                     slot = 13;
                     encoded = "";
                     nextState = 12;
                     continue decoding;
                  case 12:
                     target[slot] = decoded;
                     target = result;
                     slot = 14;
                     encoded = "";
                     nextState = 13;
                     continue decoding;
                  case 13:
                     target[slot] = decoded;
                     strings = result;
                     break decoding;
                  default:
                     target[slot] = decoded;
                     target = result;
                     slot = 1;
                     encoded = "";
                     nextState = 0;
                     continue decoding;
               }
            }
            checkDone = 0;
         }
      }
   }

   /**
    * Only the base object data, the tuple list and the type are written. firstTuple, the two
    * counts and the property list are rebuilt by init on restore.
    */
   public Object writeReplace() throws ObjectStreamException
   {
      PrimerTupleListLightValue value = new PrimerTupleListLightValue();
      super.writeReplaceClcObject(value);
      value.tuples = this.tuples;
      value.type = this.type;
      return value;
   }

   /**
    * Order matters: base state comes first, then tuples and type, and init runs last because it
    * reads tuples. Restoring an empty tuple list makes init throw.
    */
   public void restoreState(final Object state) throws ObjectStreamException
   {
      PrimerTupleListLightValue value = (PrimerTupleListLightValue) state;
      super.restoreStateClcObject(value);
      this.tuples = value.tuples;
      this.type = value.type;
      this.init();
   }

}
