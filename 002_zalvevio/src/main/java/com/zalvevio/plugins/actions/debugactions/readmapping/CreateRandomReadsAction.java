/*
 * Adds a debug menu action that samples synthetic sequencing reads from the selected nucleotide
 * sequences. The wizard view and the algorithm share six options through
 * CreateRandomReadsInterpreter: commit writes them into the step's AlgoParameters, and updateUI
 * and calculate read them back. calculate splits the requested read count across input sequences
 * by length. It may substitute random bases into a mutated copy, then hands each sequence to
 * addSampledReads, which appends reads, plus reverse-complemented mates when paired, to one shared
 * builder. The finished list is marked as paired if requested, named after the first input and
 * posted as the single output.
 */
package com.zalvevio.plugins.actions.debugactions.readmapping;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.math.misc.RandomTools;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.algorithm.wizard.AlgoWizardStepModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.CircularSymbolSourceHelper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.colorspace.ColorSpaceEncodingTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.components.inputvalidation.ClcNonNegativeDoubleInputField;
import com.zalvevio.api.free.gui.components.inputvalidation.ClcNonNegativeIntegerInputField;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepLayout;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class CreateRandomReadsAction extends AlgoAction {

	private static final long serialVersionUID = 1590849664518722215L;

	public CreateRandomReadsAction() {
	}

	public ClcIcon createIcon() {
		return EmptyIcon.getInstance();
	}

	public String getName() {
		return "Create Random Reads";
	}

	public double getVersion() {
		return 1.0;
	}

	public String getClassKey() {
		return "create random reads";
	}

	public int getPreferredMenuLocation() {
		return 20;
	}

	public boolean isInToolBar() {
		return false;
	}

	public boolean isInMenu() {
		return true;
	}

	public JComponent getToolbarComponent() {
		return null;
	}

	protected void addToActionGroup() {
		// Registers the action in the debug read-mapping group; isInMenu and isInToolBar put it in
		// the menu only.
		StaticActionGroupDefinitions.DEBUG_READMAPPING_GROUP.addAction(this);
	}

	public Algo createAlgo() {
		return new CreateRandomReadsAlgo(getManager());
	}

	
	
	public MultiSelectRestrictor createRestrictor(WarningReceptor warningReceiver) {
		// Limits the selection to nucleotide sequences and nucleotide sequence lists; calculate
		// casts every input to BasicSequenceAccessible without checking.
		return new MultiSelectClassRestrictor(new Class[] { NucleotideSequence.class, NucleotideSequenceList.class }, "Select nucleotide sequences");
	}

	public ClcWizardStepModel getFirstStep(AlgoParameters parameters, ClcWizardStepModel nextStepModel) {
		AlgoWizardStepModel model = new AlgoWizardStepModel(parameters, nextStepModel) {
			public String getShortDescription() {
				return "Options";
			}

			@Override
			public String getUniqueStepID() {
				// The ID is the action's class key plus a suffix, giving "create random
				// reads_step1".
				return CreateRandomReadsAction.this.getClassKey() + "_step1";
			}
		};

		// The view holds the model so that commit and updateUI work on the same AlgoParameters
		// that the algorithm later reads.
		CreateRandomReadsView view = new CreateRandomReadsView(model);
		model.setView(view);

		return model;
	}

	protected String getHelpPropertyID() {
		return null;
	}

	/**
	 * Typed access to the six options kept in an AlgoParameters object; each getter reads the key
	 * its setter writes, so a key string must stay identical in the setter, the getter and
	 * getKeys.
	 */
	private static class CreateRandomReadsInterpreter extends AlgoParametersInterpreter {

		public CreateRandomReadsInterpreter(AlgoParameters parameters) {
			super(parameters);
		}

		@Override
		public void setToDefault() {
			// Defaults are 1000 unpaired 35-base reads, no colorspace, a substitution ratio of
			// 0.01 and a pair distance of 250.
			setNumberOfReads(1000);
			setReadLength(35);
			setColorSpace(false);
			setSnpRatio(0.01);
			setPairedReads(false);
			setPairedReadDistance(250);
		}

		public String getClassKey() {
			return "CreateRandomReadsInterpreter";
		}


		private int getPairedReadDistance() {
			return (Integer) getIntegerParameter("paired-distance").getValue();
		}
		private boolean isPairedReads() {
			return (Boolean) getBooleanParameter("create-paired-reads").getValue();
		}
		private double getSnpRatio() {
			// The key is spelled "snp-ration" here, in setSnpRatio and in getKeys; all three must
			// match.
			return (Double) getDoubleParameter("snp-ration").getValue();
		}
		private boolean isColorSpace() {
			return (Boolean) getBooleanParameter("create-colorspace").getValue();
		}
		private int getReadLength() {
			return (Integer) getIntegerParameter("read-length").getValue();
		}
		private int getNumberOfReads() {
			return (Integer) getIntegerParameter("number-of-reads").getValue();
		}
		
		
		private void setPairedReadDistance(int distance) {
			// Each setter replaces the whole parameter, value definition included; integer options
			// accept 0 or more, with no upper bound.
			putIntegerParameter("paired-distance", pf.createIntegerParameter(
				"paired-distance",
				"Paired-distance",
				"Paired distance",
				pf.createIntegerParameterValueDefinition(0, null),
				false,
				distance
			));
		}
		private void setPairedReads(boolean paired) {
			putBooleanParameter("create-paired-reads", pf.createBooleanParameter(
				"create-paired-reads",
				"Paired-reads",
				"Paired reads",
				pf.createBooleanParameterValueDefinition(),
				true,
				paired
			));
		}
		private void setSnpRatio(double snpRatio) {
			// The SNP ratio is bounded to 0.0 through 1.0, both ends inclusive.
			putDoubleParameter("snp-ration", pf.createDoubleParameter(
				"snp-ration",
				"Snp-ratio",
				"Snp ratio",
				pf.createDoubleParameterValueDefinition(0.0, true, 1.0, true),
				false,
				snpRatio
			));
		}
		private void setColorSpace(boolean colorSpace) {
			putBooleanParameter("create-colorspace", pf.createBooleanParameter(
				"create-colorspace",
				"Colorspace",
				"Colorspace",
				pf.createBooleanParameterValueDefinition(),
				true,
				colorSpace
			));
		}
		private void setReadLength(int readLength) {
			putIntegerParameter("read-length", pf.createIntegerParameter(
				"read-length",
				"Read-length",
				"Read length",
				pf.createIntegerParameterValueDefinition(0, null),
				false,
				readLength
			));
		}
		private void setNumberOfReads(int numReads) {
			putIntegerParameter("number-of-reads", pf.createIntegerParameter(
				"number-of-reads",
				"Number-of-reads",
				"Number of reads",
				pf.createIntegerParameterValueDefinition(0, null),
				false,
				numReads
			));
		}

		/**
		 * Lists the same six keys that the setters write.
		 */
		public Set<String> getKeys() {
			Set<String> ret = CreateSet.of();
			ret.add("create-colorspace");
			ret.add("number-of-reads");
			ret.add("paired-distance");
			ret.add("create-paired-reads");
			ret.add("read-length");
			ret.add("snp-ration");
			return ret;
		}




	}

	/**
	 * Wizard page with two groups: number of reads, read length, SNP ratio and colorspace, then
	 * the paired option and pair distance.
	 */
	private static class CreateRandomReadsView extends ClcWizardStepView {

		private final ClcWizardStepLayout panel;
		private final JCheckBox colorSpace;
		private final JCheckBox paired;
		private final ClcNonNegativeIntegerInputField pairedDistance;
		private final ClcNonNegativeIntegerInputField readLength;
		private final ClcNonNegativeIntegerInputField numberOfReads;
		private final ClcNonNegativeDoubleInputField snpRatio;
		private final AlgoWizardStepModel model;

		private CreateRandomReadsView(AlgoWizardStepModel model) {
			super(model);
			this.model = model;
			panel = new ClcWizardStepLayout();
			StandardLayout optionsPanel = new StandardLayout();
			readLength = new ClcNonNegativeIntegerInputField();
			readLength.setColumns(10);
			numberOfReads = new ClcNonNegativeIntegerInputField();
			numberOfReads.setColumns(10);
			colorSpace = new JCheckBox("Colorspace");
			snpRatio = new ClcNonNegativeDoubleInputField();
			snpRatio.setColumns(10);
			optionsPanel.addComps(new JLabel("Number of reads"), numberOfReads);
			optionsPanel.addComps(new JLabel("Read length"), readLength);
			optionsPanel.addComps(new JLabel("SNP ratio"), snpRatio);
			optionsPanel.addComp(colorSpace);
			panel.addComponentGroup("Options", optionsPanel);
			StandardLayout pairedOptionsPanel = new StandardLayout();
			paired = new JCheckBox("Paired reads");
			// Enables the distance field only while paired is checked; setSelected does not fire
			// action events, so updateUI applies the same rule itself.
			paired.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					pairedDistance.setEnabled(paired.isSelected());
				}
			});
			pairedDistance = new ClcNonNegativeIntegerInputField();
			pairedDistance.setColumns(10);
			pairedOptionsPanel.addComp(paired);
			pairedOptionsPanel.addComps(new JLabel("Paired distance"), pairedDistance);
			panel.addComponentGroup("Paired options", pairedOptionsPanel);
		}

		/**
		 * Validates the fields in order and stops at the first failure. With paired reads, an odd
		 * count is refused because addSampledReads halves it into pairs: 1001 would give 500
		 * pairs, only 1000 reads. Parameters are written only after all checks pass.
		 */
		public boolean commit() {
			if(!numberOfReads.doValidate(panel))
				return false;
			if(!readLength.doValidate(panel))
				return false;
			if(!snpRatio.doValidate(panel))
				return false;
			if(!pairedDistance.doValidate(panel))
				return false;
			if(paired.isSelected() && (numberOfReads.getValue()%2 != 0))
				return false;
			CreateRandomReadsInterpreter interpreter = new CreateRandomReadsInterpreter(model.getParameters());
			interpreter.setColorSpace(colorSpace.isSelected());
			interpreter.setNumberOfReads(numberOfReads.getValue());
			interpreter.setReadLength(readLength.getValue());
			interpreter.setSnpRatio(snpRatio.getValue());
			interpreter.setPairedReadDistance(pairedDistance.getValue());
			interpreter.setPairedReads(paired.isSelected());
			return true;
		}

		public void updateUI() {
			// Loads the stored values into the widgets, the reverse of commit.
			CreateRandomReadsInterpreter interpreter = new CreateRandomReadsInterpreter(model.getParameters());
			colorSpace.setSelected(interpreter.isColorSpace());
			readLength.setValue(interpreter.getReadLength());
			numberOfReads.setValue(interpreter.getNumberOfReads());
			snpRatio.setValue(interpreter.getSnpRatio());
			paired.setSelected(interpreter.isPairedReads());
			pairedDistance.setValue(interpreter.getPairedReadDistance());
			pairedDistance.setEnabled(paired.isSelected());
		}

		public JComponent getUI() {
			return panel;
		}


	}

	private static class CreateRandomReadsAlgo extends Algo {

		public CreateRandomReadsAlgo(ApplicationContext applicationContext) {
			super(applicationContext);
		}

		public String getName() {
			return "Create Random Reads";
		}

		public void calculate(OutputHandler executor, CallableExecutor executorService) throws AlgoException, InterruptedException {
			CreateRandomReadsInterpreter interpreter = new CreateRandomReadsInterpreter(getParameters());
			int numberOfReads = interpreter.getNumberOfReads();
			double snpRatio = interpreter.getSnpRatio();
			SequenceList seqList;
			SequenceListBuilder seqListBuilder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
			// Denominator for each sequence's share of the read count, computed over all inputs as
			// regular sequences.
			long sequenceLength = SequenceTools.getSequenceLength(SequenceType.REGULAR, getInputObjectsIterator());
			Random random = RandomTools.getRandom();
			// Sequences shorter than this are skipped: the pair distance when paired, otherwise
			// the read length.
			int minimumReadLength = interpreter.isPairedReads() ? interpreter.getPairedReadDistance() : interpreter.getReadLength();
			for (Iterator inputIterator = getInputObjectsIteratorProvider().iterator(); inputIterator.hasNext();) {
				ClcObject o = (ClcObject)inputIterator.next();
				BasicSequenceAccessible s = (BasicSequenceAccessible)o;
				Iterator sequences = s.getBasicSequenceAccessor().getSequenceIterator(SequenceType.REGULAR);
				while(sequences.hasNext()) {
					Sequence sequence = (Sequence)sequences.next();
					int sequenceLen = sequence.getLength();
					if (sequenceLen >= minimumReadLength) {
						double portionOfTotalSequenceLength = ((double)sequenceLen)/sequenceLength;
						// A sequence that is not the last of its input's iterator gets its
						// proportional share, truncated. The last one gets the requested total
						// minus everything already in the builder. Example: 1000 reads from one
						// input holding 3000 and 1000 bases gives (int)(1000*0.75)=750, then
						// 1000-750=250.
						int seqReads = (sequences.hasNext()) ? (int)(numberOfReads*portionOfTotalSequenceLength) : numberOfReads - seqListBuilder.getSequenceCount();
						checkStop();
						if ((double)0 < snpRatio) {
							// We generate some snps.
							int snpCount = (int)(sequenceLen * snpRatio);
							int[] snpPositions = new int[snpCount+1];
							for (int i = 0; i < snpCount; ++i)
								snpPositions[i] = random.nextInt(sequenceLen);
							// Sorting lets the chunk loop below consume positions in one forward
							// pass.
							Arrays.sort(snpPositions);
							snpPositions[snpCount] = sequenceLen; // Sentinel that ends the substitution loop below
							BulkByteIterator iterator = sequence.getResidueIterator();
							// The mutated copy is filled chunk by chunk into a hollow sequence,
							// with undo recording suspended.
							Sequence mutated = sequence.createHollowSequence();
							mutated.startNoUndoBlock();
							int chunkSize = 256*1024;
							byte[] buffer = new byte[chunkSize];
							int snpIndex = 0;
							// Copies the residues in chunks of 256*1024 bytes, so a long sequence
							// is never held in one array.
							for (int i, j = 0; j < sequenceLen; j += i) {
								i = Math.min(buffer.length, sequenceLen - j);
								// The last, shorter chunk gets an exact-size array so that
								// appendSymbols receives only i bytes; 300,000 bases give one
								// 262,144-byte chunk, then one of 37,856.
								byte[] filled = i == buffer.length ? buffer : new byte[i];
								iterator.fill(filled);
								// Substitute some symbols!
								for (; (snpPositions[snpIndex] - j) < i; ++snpIndex) {
									// Positions below j were handled in earlier chunks, so each
									// one reached here lies in this chunk. The sentinel
									// sequenceLen is never below j+i, which ends the loop.
									filled[snpPositions[snpIndex]-j] = randomizeSymbol(filled[snpPositions[snpIndex]-j], random);
								}
								mutated.appendSymbols(filled);
							}
							for (int k = 0; k < snpCount; ++k)
								iterator.moveTo(snpPositions[k]);
							mutated.endNoUndoBlock();
							// The usage count is raised before sampling and lowered in finally, so
							// it is released even when checkStop throws.
							mutated.increaseUsage();
							// Half of this sequence's progress share is reported complete for the
							// mutation pass; the other half goes to sampling.
							Activity activity = getChildMeasurer(0.5 * portionOfTotalSequenceLength);
							activity.setProgress(1.0);
							try {
								addSampledReads(mutated, seqListBuilder, seqReads, random, getChildMeasurer(0.5 * portionOfTotalSequenceLength));
							} finally {
								mutated.decreaseUsage();
							}
						} else {
							// Without substitutions the original sequence is sampled directly,
							// with its full progress share.
							addSampledReads(sequence, seqListBuilder, seqReads, random, getChildMeasurer(portionOfTotalSequenceLength));
						}
					}
				}
			}
			seqList = seqListBuilder.finish();
			seqList.startNoUndoBlock();
			// Marks the list as forward-reverse pairs, passing the pair distance as both distance
			// arguments; addSampledReads reverse-complements each mate to match.
			if (interpreter.isPairedReads()) {
				PairedSequenceListTools.setPairedSequenceList(seqList, PairedSequenceListTools.ReadOrientation.FORWARD_REVERSE, interpreter.getPairedReadDistance(), interpreter.getPairedReadDistance());
			}
			// The name comes from the first input object only.
			seqList.setName("Reads sampled from " + getInputObjectsIterator().next().getName());
			seqList.addHistory(AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(seqList, this));
			seqList.endNoUndoBlock();
			executor.postOutputObjects(CreateList.of((ClcObject) seqList), this);
		}

		/**
		 * For indices 0 to 3, draws 0 to 2 and steps over b, giving one of the other three indices
		 * with equal chance. Example: b=1 maps draws 0, 1, 2 to 0, 2, 3. Any other index becomes 0
		 * to 3 at random.
		 */
		private byte randomizeSymbol(byte b, Random random) {
			byte ret;
			if (0 <= b && b < 4) {
				ret = (byte)random.nextInt(3);
				if (b <= ret)
					++ret;
			} else
				ret = (byte)(random.nextInt(4)); // If not a nucleotide, we simply create something semirandom
			return ret;
		}
		
		/**
		 * Appends numberOfReads reads to the builder, or half that many pairs, from the selected
		 * region of sequence. Each read starts at a uniform random offset in the region, and the
		 * activity is polled for stop and progress as reads are added.
		 */
		public void addSampledReads(
			Sequence sequence,
			SequenceListBuilder seqListBuilder,
			int numberOfReads,
			Random random,
			Activity activity
		) throws AlgoException, InterruptedException {
			CreateRandomReadsInterpreter interpreter = new CreateRandomReadsInterpreter(getParameters());
			SequenceFactory factory = FactoryManager.getInstance().getSequenceFactory();
			boolean isLinear = sequence.isLinear();
			// A circular sequence is read through CircularSymbolSourceHelper, and its positions
			// are bounded by 2n-1 instead of n, so reads can run past the origin.
			int length = isLinear ? sequence.getLength() : 2*sequence.getLength()-1; // Circular sequences have maximum length 2*n-1 or so...
			int readLength = interpreter.getReadLength();
			boolean colorSpace = interpreter.isColorSpace();
			boolean isPaired = interpreter.isPairedReads();
			int pairDistance = isPaired ? interpreter.getPairedReadDistance() : 0;
			Alphabet alphabet = sequence.getAlphabet();
			byte unknownNucleotide = alphabet.getMostAmbiguousSymbolIndex();
			SequenceSelection selection = sequence.getSelection();
			// Reads are drawn only from the current selection, or from the whole sequence when
			// nothing is selected.
			final Region region = selection.getRegion() == null ? new Region(0, sequence.getLength()) : selection.getRegion();
			int regionSize = region.getSize();
			// One buffer is reused for every read and mate; it is reset to the most ambiguous
			// symbol before each fill.
			byte[] buffer = new byte[readLength];
			BulkByteIterator iterator = isLinear ? sequence.getSymbolIterator() : new CircularSymbolSourceHelper(sequence).getSymbolIterator();
			// In paired mode each iteration adds two sequences, so halving keeps the builder's
			// total at the requested count.
			numberOfReads = isPaired ? numberOfReads/2 : numberOfReads;
			for(int i = 0; i < numberOfReads; i++) {
				// TODO: the distance is not a distance between reads, so if the reads overlap the complete sequence
				// TODO: we don't get the desired mean insert length.
				Arrays.fill(buffer, unknownNucleotide);
				// Draw random sequencing read, and its paired end
				int start = random.nextInt(regionSize);
				// Clamped so the read fits: for a linear 1000-base sequence with 35-base reads, a
				// start mapped to 990 is moved to 965.
				iterator.moveTo(Math.min(regionPosition(region, start), length - buffer.length));
				iterator.fill(buffer);
				BasicSequence read = factory.createBasicSequence(null, buffer, alphabet.getType());
				if (colorSpace)
					ColorSpaceEncodingTools.setEncoding(read, (byte) 3);
				seqListBuilder.addSequence(read);
				if (isPaired) {
					Arrays.fill(buffer, unknownNucleotide);
					// The mate ends where the pair distance ends. Example: start 100, distance
					// 250, length 35 puts the mate at 315 to 349, so the pair spans 100 to 349,
					// 250 bases.
					iterator.moveTo(Math.min(regionPosition(region, start + pairDistance - readLength), length - buffer.length));
					iterator.fill(buffer);
					BasicSequence otherEndOfPairedRead = factory.createBasicSequence(null, buffer, alphabet.getType());
					if (colorSpace)
						ColorSpaceEncodingTools.setEncoding(otherEndOfPairedRead, (byte) 3);
					seqListBuilder.addSequence(factory.createReverseComplement(otherEndOfPairedRead));
				}
				// 0x2FF masks bits 0 to 7 and bit 9, so this runs at i = 0, 256, 1024, 1280 and so
				// on, but not at 512 or 768.
				if((i & 0x2FF) == 0) {
					activity.checkStop();
					activity.setProgress((double)i / numberOfReads);
				}
			}
		}
		
		/**
		 * Maps an offset counted within the region onto a sequence position. With several
		 * intervals it subtracts each interval's getMaxLength until the offset fits. Example:
		 * intervals starting at 10 and 50, each of length 10, map offset 13 to 50+3 = 53.
		 */
		private int regionPosition(Region region, int position) {
			if (region.numIntervals() == 1)
				return region.getFirstPos().getMin() + position;
			else
				for (Iterator intervals = region.iterator(); intervals.hasNext();) {
					Interval interval = (Interval)intervals.next();
					int intervalLength = interval.getMaxLength();
					if (position < intervalLength)
						return interval.getFirstPos().getMin() + position;
					position -= intervalLength;
				}
			// An offset beyond every interval falls back to the region's last position.
			return region.getLastPos().getMax();
		}

		protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
			return new CreateRandomReadsInterpreter(parameters);
		}

		public String getClassKey() {
			return "create_random_reads";
		}

		public double getVersion() {
			return 1.0;
		}


	}

}
