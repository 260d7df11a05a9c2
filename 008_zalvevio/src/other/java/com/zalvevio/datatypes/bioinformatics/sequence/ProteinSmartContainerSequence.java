/*
 * Protein sequence type built on the smart-container sequence base, with its alphabet fixed to the
 * protein alphabet and its topology always reported as linear. A static initializer fills a
 * six-entry string table once at class load, and the icon name, size format, type name, class key,
 * organism delimiter and error message are all read from it by index. Copies are made by creating
 * an empty instance and letting the base class copy fields into it inside a no-undo block. For
 * serialization, writeReplace swaps the object for a lean or a smart-container value, and
 * restoreState rebuilds fields from one of three stored value kinds.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceContainer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Keywords;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Source;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Version;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinCompositeSequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinLeanSequenceValue3;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinSequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinSmartContainerSequenceValue;

import java.io.ObjectStreamException;

import javax.swing.Icon;

final class ProteinSmartContainerSequence extends AbstractSmartContainerSequence implements ProteinSequence, Replaceable {

   private static final long serialVersionUID = -347620711740686977L;
   /**
    * Filled once by the static initializer and never reassigned; entries 0 to 5 are each read by
    * one accessor or by restoreState.
    */
   private static final String[] lookupStrings;

   // Decodes the string table used by this class (XOR with a five-value key).
   static {
      // One slot per pass; the six passes below share the same shape and differ only in which slot
      // they fill.
      String[] strings = new String[6];
      char[] chars = "".toCharArray();
      // The local named state first holds the buffer length, then becomes the mode flag: 0 runs
      // the in-place transform on one char, 1 checks whether every char has been processed.
      int state = chars.length;
      int index = 0;
      int count = state;
      char[] buffer = chars;
      // A buffer of at most one char starts in the transform step; longer ones start with the
      // progress check.
      if(state <= 1) {
         state = 0;
      } else {
         state = 1;
      }

      while(true) {
         if(state == 0) {
            char[] target = buffer;
            int position = index;

            while(true) {
               char current = target[position];
               int key;
               // The key cycles with a period of five, so the char at index 7 takes the case-2 key
               // because 7 % 5 is 2, and index 5 reuses the case-0 key.
               switch(index % 5) {
               case 0:
                  key = 70;
                  break;
               case 1:
                  key = 7;
                  break;
               case 2:
                  key = 101;
                  break;
               case 3:
                  key = 97;
                  break;
               default:
                  key = 51;
               }

               // XOR is its own inverse, so applying the same key at the same index again would
               // restore the previous char.
               target[position] = (char)(current ^ key);
               ++index;
               state = count;
               // With a non-empty buffer this leaves the inner loop after one char, so each char
               // goes back through the progress check before the next one is transformed.
               if(count != 0) {
                  break;
               }

               target = buffer;
               position = count;
            }

            state = 1;
         } else {
            // The transform repeats until index reaches the buffer length.
            if(count > index) {
               state = 0;
               continue;
            }

            // Interning makes equal table entries share one String instance.
            strings[0] = (new String(buffer)).intern();
            // The counters and buffer are reset so the next pass starts from index 0 on a fresh
            // array.
            chars = "".toCharArray();
            state = chars.length;
            index = 0;
            count = state;
            buffer = chars;
            if(state <= 1) {
               state = 0;
            } else {
               state = 1;
            }
            break;
         }
      }

      // Second pass, same steps as above, filling slot 1.
      while(true) {
         if(state == 0) {
            char[] target = buffer;
            int position = index;

            while(true) {
               char current = target[position];
               int key;
               switch(index % 5) {
               case 0:
                  key = 70;
                  break;
               case 1:
                  key = 7;
                  break;
               case 2:
                  key = 101;
                  break;
               case 3:
                  key = 97;
                  break;
               default:
                  key = 51;
               }

               target[position] = (char)(current ^ key);
               ++index;
               state = count;
               if(count != 0) {
                  break;
               }

               target = buffer;
               position = count;
            }

            state = 1;
         } else {
            if(count > index) {
               state = 0;
               continue;
            }

            strings[1] = (new String(buffer)).intern();
            chars = "".toCharArray();
            state = chars.length;
            index = 0;
            count = state;
            buffer = chars;
            if(state <= 1) {
               state = 0;
            } else {
               state = 1;
            }
            break;
         }
      }

      // Third pass, filling slot 2.
      while(true) {
         if(state == 0) {
            char[] target = buffer;
            int position = index;

            while(true) {
               char current = target[position];
               int key;
               switch(index % 5) {
               case 0:
                  key = 70;
                  break;
               case 1:
                  key = 7;
                  break;
               case 2:
                  key = 101;
                  break;
               case 3:
                  key = 97;
                  break;
               default:
                  key = 51;
               }

               target[position] = (char)(current ^ key);
               ++index;
               state = count;
               if(count != 0) {
                  break;
               }

               target = buffer;
               position = count;
            }

            state = 1;
         } else {
            if(count > index) {
               state = 0;
               continue;
            }

            strings[2] = (new String(buffer)).intern();
            chars = "".toCharArray();
            state = chars.length;
            index = 0;
            count = state;
            buffer = chars;
            if(state <= 1) {
               state = 0;
            } else {
               state = 1;
            }
            break;
         }
      }

      // Fourth pass, filling slot 3.
      while(true) {
         if(state == 0) {
            char[] target = buffer;
            int position = index;

            while(true) {
               char current = target[position];
               int key;
               switch(index % 5) {
               case 0:
                  key = 70;
                  break;
               case 1:
                  key = 7;
                  break;
               case 2:
                  key = 101;
                  break;
               case 3:
                  key = 97;
                  break;
               default:
                  key = 51;
               }

               target[position] = (char)(current ^ key);
               ++index;
               state = count;
               if(count != 0) {
                  break;
               }

               target = buffer;
               position = count;
            }

            state = 1;
         } else {
            if(count > index) {
               state = 0;
               continue;
            }

            strings[3] = (new String(buffer)).intern();
            chars = "".toCharArray();
            state = chars.length;
            index = 0;
            count = state;
            buffer = chars;
            if(state <= 1) {
               state = 0;
            } else {
               state = 1;
            }
            break;
         }
      }

      // Fifth pass, filling slot 4.
      while(true) {
         if(state == 0) {
            char[] target = buffer;
            int position = index;

            while(true) {
               char current = target[position];
               int key;
               switch(index % 5) {
               case 0:
                  key = 70;
                  break;
               case 1:
                  key = 7;
                  break;
               case 2:
                  key = 101;
                  break;
               case 3:
                  key = 97;
                  break;
               default:
                  key = 51;
               }

               target[position] = (char)(current ^ key);
               ++index;
               state = count;
               if(count != 0) {
                  break;
               }

               target = buffer;
               position = count;
            }

            state = 1;
         } else {
            if(count > index) {
               state = 0;
               continue;
            }

            strings[4] = (new String(buffer)).intern();
            chars = "".toCharArray();
            state = chars.length;
            index = 0;
            count = state;
            buffer = chars;
            if(state <= 1) {
               state = 0;
            } else {
               state = 1;
            }
            break;
         }
      }

      // The last pass uses an else-if for the progress check and ends the initializer instead of
      // resetting.
      while(true) {
         if(state == 0) {
            char[] target = buffer;
            int position = index;

            while(true) {
               char current = target[position];
               int key;
               switch(index % 5) {
               case 0:
                  key = 70;
                  break;
               case 1:
                  key = 7;
                  break;
               case 2:
                  key = 101;
                  break;
               case 3:
                  key = 97;
                  break;
               default:
                  key = 51;
               }

               target[position] = (char)(current ^ key);
               ++index;
               state = count;
               if(count != 0) {
                  break;
               }

               target = buffer;
               position = count;
            }

            state = 1;
         } else if(count > index) {
            state = 0;
         } else {
            strings[5] = (new String(buffer)).intern();
            // The static field is assigned only after all six slots are filled.
            lookupStrings = strings;
            break;
         }
      }
   }

   ProteinSmartContainerSequence(String name, CharSequence sequence) {
      super(name);
      // The text is parsed into the symbol storage by the inherited initSymbols.
      this.initSymbols(sequence);
   }

   ProteinSmartContainerSequence(String name, byte[] bytes) {
      super(name);
      // Same as the text constructor, but the symbols come from a byte array.
      this.initSymbols(bytes);
   }

   ProteinSmartContainerSequence(BasicSequence sequence) {
      // All state is taken from the given sequence by the base class.
      super(sequence);
   }

   ProteinSmartContainerSequence(BasicSequence sequence, BasicSequenceContainer container) {
      super(sequence, container);
   }

   @Override
   public Icon getIcon() {
      // The icon name comes from table slot 5 and is resolved by IconLoader.
      return IconLoader.loadIcon(lookupStrings[5]);
   }

   @Override
   public String getAlphabetType() {
      return AlphabetTools.PROTEINTYPE;
   }

   @Override
   public Alphabet getAlphabet() {
      return AlphabetTools.getProteinAlphabet();
   }

   public final String getSizeDescription() {
      // Slot 4 is used as a format pattern with the current length as its only argument; for a
      // 250-residue sequence Integer 250 is passed.
      return String.format(lookupStrings[4], new Object[]{Integer.valueOf(this.length)});
   }

   public String getTypeName() {
      return lookupStrings[3];
   }

   @Override
   public String getClassKey() {
      return lookupStrings[0];
   }

   @Override
   public boolean isLinear() {
      // Always true, whatever the isLinear field holds after restoreState.
      return true;
   }

   @Override
   public void setLinear(boolean linear) {
   }

   @Override
   protected ProteinSmartContainerSequence createObjectInner(boolean fullCopy) {
      // The copy starts with the holder's name and empty symbols; its content comes from
      // copySequenceFields below.
      ProteinSmartContainerSequence copy = new ProteinSmartContainerSequence(this.getObjectHolder().getName(), "");
      // The field copy runs between startNoUndoBlock and endNoUndoBlock, so these calls must stay
      // paired and in this order around it.
      copy.startNoUndoBlock();
      super.copySequenceFields(copy, fullCopy);
      // The copy is marked dirty after its fields are set, before the block is closed.
      copy.setDirty(true);
      copy.endNoUndoBlock();
      return copy;
   }

   /**
    * Leaves all fields at their defaults; a later restoreState call or the base class is then
    * needed to give it content.
    */
   public ProteinSmartContainerSequence() {
   }

   /**
    * Tries the stored value against three kinds in turn and takes the first match; any other
    * object ends in IllegalStateException with the message from slot 2.
    */
   public void restoreState(Object stored) throws ObjectStreamException {
      boolean alternatePath = ControlFlags.alternatePath;

      // With the shared flag set, only the smart-container restore is attempted before failing.
      if(alternatePath) {
         if(stored instanceof ProteinSequenceValue) {
            super.restoreStateSmartContainer((ProteinSmartContainerSequenceValue)stored);
         }
         throw new IllegalStateException(lookupStrings[2]);
      }

      if(stored instanceof ProteinSequenceValue) {
         ProteinSequenceValue value = (ProteinSequenceValue)stored;
         // Base object state is restored first, then the sequence metadata fields are copied
         // across one by one.
         super.restoreStateClcObject(value);
         this.modificationDate = value.modificationDate;
         this.references = value.references;
         this.version = (Version)value.version;
         this.keywords = (Keywords)value.keywords;
         // The string fields pass through getIntern rather than being assigned directly.
         this.comments = getIntern(value.comments);
         this.accession = getIntern(value.accession);
         this.dbSource = getIntern(value.dbSource);
         this.gbDivision = getIntern(value.gbDivision);
         // organism drives the next three fields: a missing source gives a null organism, which in
         // turn gives null Latin and common names.
         this.organism = value.source == null ? null : ((Source)value.source).getOrganism();
         // Only the part before the first delimiter match from slot 1 is kept, trimmed; for an
         // organism of the form "A<delim>B" the Latin name is "A".
         this.latinName = this.organism == null ? null : this.organism.split(lookupStrings[1])[0].trim();
         this.commonName = this.organism == null ? null : this.getCommonName(this.organism);
         // Taxonomy is derived from the source and the Latin name, and the Latin name may be null
         // at this point.
         this.taxonomy = getTaxonomy((Source)value.source, this.latinName);
         this.isLinear = value.isLinear;
         // Symbols are set before features are added, so features are attached to a sequence that
         // already has its residues.
         this.initSymbols(value.symbols);
         this.addFeatures(value.features);
         return;
      }

      if(stored instanceof ProteinCompositeSequenceValue) {
         // Same metadata restore as the branch above, but no symbols or features are loaded.
         ProteinCompositeSequenceValue value = (ProteinCompositeSequenceValue)stored;
         super.restoreStateClcObject(value);
         this.modificationDate = value.modificationDate;
         this.references = value.references;
         this.version = (Version)value.version;
         this.keywords = (Keywords)value.keywords;
         this.comments = getIntern(value.comments);
         this.accession = getIntern(value.accession);
         this.dbSource = getIntern(value.dbSource);
         this.gbDivision = getIntern(value.gbDivision);
         this.organism = value.source == null ? null : ((Source)value.source).getOrganism();
         this.latinName = this.organism == null ? null : this.organism.split(lookupStrings[1])[0].trim();
         this.commonName = this.organism == null ? null : this.getCommonName(this.organism);
         this.taxonomy = getTaxonomy((Source)value.source, this.latinName);
         this.isLinear = value.isLinear;
         // With no symbols restored, the length is reset to zero to match.
         this.length = 0;
         return;
      }

      if(stored instanceof ProteinSmartContainerSequenceValue) {
         // The smart-container value is restored entirely by the base class.
         super.restoreStateSmartContainer((ProteinSmartContainerSequenceValue)stored);
         return;
      }

      throw new IllegalStateException(lookupStrings[2]);
   }

   public Object writeReplace() throws ObjectStreamException {
      // The isLean check picks the stored form: a lean sequence is written as a
      // ProteinLeanSequenceValue3 encoded with the protein alphabet.
      if(this.isLean()) {
         ProteinLeanSequenceValue3 leanValue = new ProteinLeanSequenceValue3();
         super.writeReplaceLean(leanValue, AlphabetTools.getProteinAlphabet());
         return leanValue;
      } else {
         // Otherwise the base class fills a smart-container value, which restoreState accepts in
         // its third branch.
         ProteinSmartContainerSequenceValue containerValue = new ProteinSmartContainerSequenceValue();
         super.writeReplaceSmartContainer(containerValue);
         return containerValue;
      }
   }
}
