/*
 * Drives a multi-step wizard that exports the current editor's contents to an image or document
 * file. The constructor creates four step models. getFirstStep picks the area step or the file
 * step from the editor's type, and each step's next() chooses what follows: area leads to file,
 * and file leads to page setup (PDF of the whole canvas), to the resolution step (raster formats
 * on an OutputSizeableSvgProducer), or to the end. Each view builds its Swing UI lazily; commit
 * copies UI choices into its model and updateUI copies them back, while saveState/loadState
 * persist them. The resolution step derives its options from heap memory measured after forced
 * collections, and the public getters expose the final area, scale, file and format.
 */
package com.zalvevio.plugins.actions.export;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.graphics.ImageProducer;
import com.zalvevio.api.clc.graphics.OutputSizeableSvgProducer;
import com.zalvevio.api.clc.graphics.SVGProducer;
import com.zalvevio.api.clc.graphics.export.ClcExportableEditor;
import com.zalvevio.api.clc.print.PrintDialog;
import com.zalvevio.api.clc.print.PrintSetting;
import com.zalvevio.api.free.datatypes.framework.history.ClcStack;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.components.ClcFileExportChooser;
import com.zalvevio.api.free.gui.components.JFileChooserHelper;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepLayout;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.baseimplementation.importplugins.filters.ExportGraphicsFileFilters;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.slf4j.Logger;

/**
 * Wizard for exporting graphics
 */
public class ExportGraphicsWizardModel extends ClcWizardModel {
	/**
	 * Used only to report a failed garbage-collection pass before memory is measured.
	 */
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, ExportGraphicsWizardModel.class.getSimpleName());
	/**
	 * Divisor between resolution options: high uses the full coefficient, medium a quarter of it,
	 * low a sixteenth.
	 */
	private static final int SCALE_FACTOR = 4;

	/* Keeps the buffered image byte count safely below Integer.MAX_VALUE */
	private static final double HEURISTIC_BUFFERED_IMAGE_SIZE_CONSTRAINT = 2.0401094646499999E09;
	/**
	 * Captured once; its implemented interfaces decide the first step, which file formats are
	 * offered and whether the resolution step can appear.
	 */
	private final Editor editor;

	/**
	 * Chooses the visible area or the whole canvas; read by the file step's routing, the size
	 * computation and the page setup dialog.
	 */
	private final AreaStepModel outputModel;

	/**
	 * Reached only from the file step for raster formats; its committed size becomes getQuality.
	 */
	private final SizeStepModel sizeStepModel;

	/**
	 * On every path through the wizard; isFinishable requires it to be in the step history.
	 */
	private final FileStepModel fileStepModel;

	private final PageSetupStepModel pageSetupStepModel;

	/**
	 * Output size in pixels for the chosen area, refreshed by SizeStepView.updateSizes and shared
	 * with getMaxSizeCoefficient and the button labels.
	 */
	private Rectangle outputRect;

	private int bufferCount;

	/**
	 * Largest scale factor allowed; all four resolution options are derived from it.
	 */
	private double maxSizeCoefficient;

	public ExportGraphicsWizardModel(final WorkbenchManager m, final String helpPropertyId) {
		super(m, helpPropertyId);
		editor = m.getEditorManager().getCurrentEditor();

		outputModel = new AreaStepModel();
		sizeStepModel = new SizeStepModel();
		fileStepModel = new FileStepModel();
		pageSetupStepModel = new PageSetupStepModel();
	}

	/**
	 * @return the maximal size of image coefficient that does not cause out of
	 *         memory errors. This method considers garbage collections only.
	 */
	private double getMaxSizeCoefficient(final Rectangle rect, final int buffers) {
		// Collects garbage first so that freeMemory includes space that can be reclaimed; a
		// failure is only logged, and the estimate uses whatever is free.
		try {
			runGC();
		} catch (final Exception e) {
			LOGGER.error("", e);
		}
		final long free = Runtime.getRuntime().freeMemory();
		final long total = Runtime.getRuntime().totalMemory();
		final long max = Runtime.getRuntime().maxMemory();
		// Heap still obtainable: room the heap may grow into (max - total) plus what is free
		// inside the current heap.
		final long actAvail = max - total + free;
		// Scaling by s multiplies pixel count by s*s, hence the square roots. Example: 1.2e9 bytes
		// available, a 1000x500 rect and 2 buffers give sqrt(1.2e9/1.5e6)=28.28, divided by 2 =
		// 14.14. The size cap gives sqrt(2.04e9/1.5e6) ≈ 36.9, so 14.14 is returned.
		return Math.min(Math.sqrt(actAvail / (rect.getWidth() * rect.getHeight() * 3)) / buffers /* 3 bytes per pixel */,
				Math.sqrt((double) HEURISTIC_BUFFERED_IMAGE_SIZE_CONSTRAINT / (3 * outputRect.getWidth() * outputRect.getHeight())));
	}

	private static final Runtime SYSTEM_RUNTIME = Runtime.getRuntime();

	private void runGC() throws Exception {

		// It helps to call Runtime.gc()
		// using several method calls:
		for (int r = 0; r < 4; ++r) {
			internalRunGC();
		}
	}

	/**
	 * Repeats finalization and collection while each round lowers used memory, stopping at the
	 * first round that frees nothing or after 500 rounds. Starting usedMem2 at Long.MAX_VALUE
	 * makes the first test pass.
	 */
	private void internalRunGC() throws Exception {

		long usedMem1 = usedMemory();
		long usedMem2 = Long.MAX_VALUE;
		int i = 0;
		while (usedMem1 < usedMem2 && i < 500) {
			SYSTEM_RUNTIME.runFinalization();
			SYSTEM_RUNTIME.gc();
			Thread.yield();
			// The previous reading becomes the baseline that the next reading must beat to
			// continue.
			usedMem2 = usedMem1;
			usedMem1 = usedMemory();
			++i;
		}
	}

	private static long usedMemory() {
		return SYSTEM_RUNTIME.totalMemory() - SYSTEM_RUNTIME.freeMemory();
	}

	/**
	 * Finishing requires the file step to have been visited. When the file step routes to the
	 * resolution step, a size must also be committed, because size stays NaN until a button is
	 * chosen.
	 */
	public boolean isFinishable(final ClcStack<ClcWizardStepModel> stepHistory) {
		return stepHistory.contains(fileStepModel) && (fileStepModel.next() != sizeStepModel || sizeStepModel.isCommitable());
	}

	@Override
	protected ClcWizardStepModel getFirstStep() {
		// Only SVG producers and workflow editors offer the visible/whole choice; any other editor
		// is fixed to the whole canvas and starts at the file step.
		if (editor instanceof SVGProducer || ExportGraphicsAction.isWorkflowEditor(editor)) {
			return outputModel;
		}
		outputModel.setArea(PrintSetting.CANVAS);
		return fileStepModel;
	}

	@Override
	public String getDescription() {
		return "Export Graphics";
	}

	public PrintSetting getPrintSetting() {
		return outputModel.getArea();
	}

	/**
	 * NaN means no size was committed (resolution step skipped or nothing chosen), so the scale
	 * falls back to 1.
	 */
	public double getQuality() {
		return Double.isNaN(sizeStepModel.getSize()) ? 1 : sizeStepModel.getSize();
	}

	public File getSelectedFile() {
		return fileStepModel.getSelectedFile();
	}

	public FileFilter getFileFilter() {
		return fileStepModel.getFileFilter();
	}

	private class AreaStepModel extends ClcWizardStepModel {

		private PrintSetting area = PrintSetting.VIEW;

		private AreaStepView view;

		private static final String UKEY_AREA = "area";

		public AreaStepModel() {
			setDescription("Output options");
		}

		@Override
		public void loadState(State val) {
			super.loadState(val);
			// Stored as 0 for view and 1 for canvas; a missing key reads as 0, and any other
			// number leaves the area as it was.
			final int i = val.get(UKEY_AREA, Integer.class, 0);
			if (i == 0) {
				area = PrintSetting.VIEW;
			}
			if (i == 1) {
				area = PrintSetting.CANVAS;
			}
		}

		@Override
		public State saveState() {
			final State result = super.saveState();
			// Areas other than VIEW and CANVAS write no key, so loading such a state later yields
			// VIEW.
			if (area == PrintSetting.VIEW) {
				result.put(UKEY_AREA, 0);
			}
			if (area == PrintSetting.CANVAS) {
				result.put(UKEY_AREA, 1);
			}
			return result;
		}

		public ClcWizardStepModel next() {
			return fileStepModel;
		}

		@Override
		public String getUniqueStepID() {
			return "area_step";
		}

		/**
		 * Created on first request and reused, so UI state survives moving back and forth.
		 */
		public ClcWizardStepView getView() {
			if (view == null) {
				view = new AreaStepView(this);
			}
			return view;
		}

		public PrintSetting getArea() {
			return area;
		}

		public void setArea(final PrintSetting area) {
			this.area = area;
			fireModelChanged();
		}
	}

	private class SizeStepModel extends ClcWizardStepModel {
		/**
		 * NaN marks "no resolution chosen", which makes isCommitable false.
		 */
		private double size = Double.NaN;

		private SizeStepView view;

		private static final String UKEY_SELECTED = "selected";

		/**
		 * Index 0..3 of the last committed radio button; persisted so updateUI can restore the
		 * choice.
		 */
		private int selected = 0;

		public SizeStepModel() {
			setDescription("Export size");
		}

		@Override
		public void loadState(State val) {
			super.loadState(val);
			selected = val.get(UKEY_SELECTED, Integer.class, selected);
		}

		@Override
		public State saveState() {
			final State result = super.saveState();
			result.put(UKEY_SELECTED, selected);
			return result;
		}

		@Override
		public String getUniqueStepID() {
			return "size";
		}

		@Override
		public SizeStepView getView() {
			if (view == null) {
				view = new SizeStepView(this);
			}
			return view;
		}

		public ClcWizardStepModel next() {
			return null;
		}

		public double getSize() {
			return size;
		}

		public void setSize(final double size) {
			this.size = size;
			fireModelChanged();
		}

		public int getSelected() {
			return selected;
		}

		public void setSelected(final int selected) {
			this.selected = selected;
		}

		@Override
		public boolean isCommitable() {
			return Double.isFinite(size);
		}

		@Override
		protected void stepEntered() {
			// On each entry the previous size is discarded and the limits are recomputed, because
			// the area and format chosen in earlier steps may have changed. The radio selection is
			// cleared before the base class handles entry.
			size = Double.NaN;
			getView().updateSizes();
			getView().buttonGroup.clearSelection();
			super.stepEntered();
		}
	}

	public class FileStepModel extends ClcWizardStepModel {

		private File selectedFile;

		/**
		 * First extension of the committed filter, persisted so updateUI can reselect that format.
		 */
		private String fileExtension;

		private FileStepView view;

		private static final String UKEY_FILE = "file";

		private static final String UKEY_EXTENSION = "extension";

		public FileStepModel() {
			setDescription("Save in file");
		}

		@Override
		public void loadState(State val) {
			super.loadState(val);
			// A missing file key leaves any earlier selection in place.
			final String selectedFileString = val.get(UKEY_FILE, String.class);
			if (selectedFileString != null) {
				selectedFile = new File(selectedFileString);
			}
			fileExtension = val.get(UKEY_EXTENSION, String.class);
		}

		@Override
		public State saveState() {
			final State result = super.saveState();
			if (selectedFile != null) {
				result.put(UKEY_FILE, selectedFile.getPath());
			}
			// Written even when null.
			result.put(UKEY_EXTENSION, fileExtension);
			return result;
		}

		@Override
		public String getUniqueStepID() {
			return "file";
		}

		@Override
		public ClcWizardStepView getView() {
			if (view == null) {
				view = new FileStepView(this);
			}
			return view;
		}

		/**
		 * PDF export of the whole canvas from a non-workflow editor needs a page size, so it goes
		 * to page setup first.
		 */
		public ClcWizardStepModel next() {
			if (getFileFilter() == ExportGraphicsFileFilters.PDF_FILTER //
					&& outputModel.getArea() == PrintSetting.CANVAS//
					&& !ExportGraphicsAction.isWorkflowEditor(editor)) {
				// page size of the pdf
				return pageSetupStepModel;
			}
			// Raster formats lead to the resolution step only when the editor can size its output;
			// every other case ends the wizard here.
			if (getFileFilter() == ExportGraphicsFileFilters.JPG_FILTER //
					|| getFileFilter() == ExportGraphicsFileFilters.PNG_FILTER //
					|| getFileFilter() == ExportGraphicsFileFilters.TIF_FILTER //
			) {
				if (editor instanceof OutputSizeableSvgProducer) {
					return sizeStepModel;
				}
			}
			return null;
		}

		public File getSelectedFile() {
			return selectedFile;
		}

		public void setSelectedFile(final File selectedFile) {
			this.selectedFile = selectedFile;
			fireModelChanged();
		}

		/**
		 * Read live from the chooser; null until the file view's UI is built, in which case next()
		 * returns null.
		 */
		public FileFilter getFileFilter() {
			return ((FileStepView) getView()).getFileFilter();
		}

		public String getFileExtension() {
			return fileExtension;
		}

		public void setFileExtension(final String fileExtension) {
			this.fileExtension = fileExtension;
			fireModelChanged();
		}
	}

	private class AreaStepView extends ClcWizardStepView {
		private ClcWizardStepLayout buttonPanel;

		private JRadioButton visibleBut, wholeBut;

		public AreaStepView(final ClcWizardStepModel model) {
			super(model);
		}

		/**
		 * If neither button is selected, the model keeps its current area; this step never blocks
		 * progress.
		 */
		public boolean commit() {
			if (visibleBut.isSelected()) {
				((AreaStepModel) getModel()).setArea(PrintSetting.VIEW);
			} else if (wholeBut.isSelected()) {
				((AreaStepModel) getModel()).setArea(PrintSetting.CANVAS);
			}
			return true;
		}

		/**
		 * Relies on getUI having created the buttons; an area other than VIEW or CANVAS leaves
		 * them untouched.
		 */
		public void updateUI() {
			final PrintSetting setting = ((AreaStepModel) getModel()).getArea();
			if (setting == PrintSetting.VIEW) {
				visibleBut.setSelected(true);
				wholeBut.setSelected(false);
			} else if (setting == PrintSetting.CANVAS) {
				visibleBut.setSelected(false);
				wholeBut.setSelected(true);
			}
		}

		public JComponent getUI() {
			if (buttonPanel == null) {
				buttonPanel = new ClcWizardStepLayout();
				visibleBut = new JRadioButton("Export visible area");
				wholeBut = new JRadioButton("Export whole area");
				final ButtonGroup group = new ButtonGroup();
				group.add(visibleBut);
				group.add(wholeBut);
				final StandardLayout radios = new StandardLayout();
				radios.addComp(visibleBut);
				radios.addComp(wholeBut);
				buttonPanel.addComponentGroup("Export options", radios);
			}
			return buttonPanel;
		}
	}

	private class SizeStepView extends ClcWizardStepView {

		private StandardLayout butPanel;

		private ClcWizardStepLayout panel;

		JRadioButton but0, but1, but2, but3;

		/**
		 * Package-visible so SizeStepModel.stepEntered can clear the selection.
		 */
		ButtonGroup buttonGroup;

		public SizeStepView(final ClcWizardStepModel model) {
			super(model);
			// Sizes are computed at construction; the editor cast inside is valid because this
			// view is reached only through the resolution step, which routing allows only for
			// OutputSizeableSvgProducer editors.
			updateSizes();
		}

		void updateSizes() {
			final PrintSetting exportSetting = outputModel.getArea();

			final OutputSizeableSvgProducer producer = ((OutputSizeableSvgProducer) editor);
			outputRect = producer.getOutputSize(exportSetting);
			bufferCount = producer.getBufferCount();
			maxSizeCoefficient = getMaxSizeCoefficient(outputRect, bufferCount);
			// Example: an output height of 2000 caps the coefficient at 65400/2000 = 32.7; the
			// width is checked the same way.
			if (fileStepModel.getFileFilter() == ExportGraphicsFileFilters.JPG_FILTER) {
				// keep JPEG dimensions below the format's pixel limit
				maxSizeCoefficient = Math.min(maxSizeCoefficient, 65400.0 / outputRect.height);
				maxSizeCoefficient = Math.min(maxSizeCoefficient, 65400.0 / outputRect.width);
			}
		}

		@Override
		public boolean commit() {
			// Stores both the button index and the scale. Screen resolution is min(1, max), so it
			// never exceeds the memory limit. If no button is selected, nothing is stored, and the
			// step still reports success.
			if (but0.isSelected()) {
				((SizeStepModel) getModel()).setSelected(0);
				((SizeStepModel) getModel()).setSize(Math.min(1, maxSizeCoefficient));
			} else if (but1.isSelected()) {
				((SizeStepModel) getModel()).setSelected(1);
				((SizeStepModel) getModel()).setSize(maxSizeCoefficient / SCALE_FACTOR / SCALE_FACTOR);
			} else if (but2.isSelected()) {
				((SizeStepModel) getModel()).setSelected(2);
				((SizeStepModel) getModel()).setSize(maxSizeCoefficient / SCALE_FACTOR);
			} else if (but3.isSelected()) {
				((SizeStepModel) getModel()).setSelected(3);
				((SizeStepModel) getModel()).setSize(maxSizeCoefficient);
			}
			return true;
		}

		@Override
		public void updateUI() {
			// Labels are recomputed from the current limits, and a remembered choice is reselected
			// only if its button is still enabled.
			updateButtonState(but0, "Screen resolution", outputRect, bufferCount, Math.min(1, maxSizeCoefficient));
			updateButtonState(but1, "Low resolution", outputRect, bufferCount, maxSizeCoefficient / SCALE_FACTOR / SCALE_FACTOR);
			updateButtonState(but2, "Medium resolution", outputRect, bufferCount, maxSizeCoefficient / SCALE_FACTOR);
			updateButtonState(but3, "High resolution", outputRect, bufferCount, maxSizeCoefficient);

			final int selected = ((SizeStepModel) getModel()).getSelected();
			switch (selected) {
			case 0:
				but0.setSelected(but0.isEnabled());
				break;
			case 1:
				but1.setSelected(but1.isEnabled());
				break;
			case 2:
				but2.setSelected(but2.isEnabled());
				break;
			case 3:
				but3.setSelected(but3.isEnabled());
				break;
			default:
				break;
			}
		}

		/**
		 * Example: a 1000x500 rect at coefficient 2 with 2 buffers gives 2000x1000 pixels and
		 * 2000*1000*3*2 = 12,000,000 bytes, shown as 11 MB. A coefficient small enough that either
		 * dimension truncates to 0 disables the button.
		 */
		private void updateButtonState(final AbstractButton button, final String textPrefix, final Rectangle rect, final int bufferCount, final double sizeCoefficient) {
			final int w = (int) (rect.getWidth() * sizeCoefficient);
			final int h = (int) (rect.getHeight() * sizeCoefficient);
			// Casting w to double first keeps the product in floating point, so large sizes cannot
			// overflow int.
			final double memUsage = (double) w * h * 3.0 * bufferCount;
			String text;
			if (memUsage > 1024 * 1024 * 1024) {
				text = String.format("%s (%d x %d pixels ~ %d GB memory usage)", textPrefix, w, h, (int) (memUsage / 1024 / 1024 / 1024));
			} else if (memUsage > 1024 * 1024) {
				text = String.format("%s (%d x %d pixels ~ %d MB memory usage)", textPrefix, w, h, (int) (memUsage / 1024 / 1024));
			} else {
				text = String.format("%s (%d x %d pixels ~ %d kB memory usage)", textPrefix, w, h, (int) (memUsage / 1024));
			}
			button.setText(text);
			button.setEnabled(w > 0 && h > 0);
		}

		@Override
		public JComponent getUI() {
			if (panel == null) {
				panel = new ClcWizardStepLayout();
				butPanel = new StandardLayout();
				butPanel.setLayout(new GridBagLayout());
				but0 = new JRadioButton();
				but1 = new JRadioButton();
				but2 = new JRadioButton();
				but3 = new JRadioButton();
				buttonGroup = new ButtonGroup();
				buttonGroup.add(but0);
				buttonGroup.add(but1);
				buttonGroup.add(but2);
				buttonGroup.add(but3);

				// Each selection change commits at once, so the model's size follows the radio
				// buttons without waiting for Next.
				but0.addItemListener(e -> commit());
				but1.addItemListener(e -> commit());
				but2.addItemListener(e -> commit());
				but3.addItemListener(e -> commit());

				butPanel.add(but0, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new Insets(2, 2, 0, 0), 0, 0));
				butPanel.add(but1, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new Insets(2, 2, 0, 0), 0, 0));
				butPanel.add(but2, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new Insets(2, 2, 0, 0), 0, 0));
				butPanel.add(but3, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new Insets(2, 2, 0, 0), 0, 0));
				// Empty filler with horizontal weight 1 takes up the spare width, keeping the
				// buttons left-aligned.
				butPanel.add(new JPanel(), new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.HORIZONTAL, new Insets(2, 2, 0, 0), 0, 0));
				panel.addComponentGroup("Choose resolution", butPanel);
			}
			return panel;
		}
	}

	private class FileStepView extends ClcWizardStepView {
		private JTextField fileNameField;

		private ClcFileExportChooser fileChooser;

		private JPanel ui;

		private JLabel dirContLabel;

		public FileStepView(final ClcWizardStepModel model) {
			super(model);
		}

		public boolean commit() {
			// Going back skips validation, so an incomplete name never traps the user on this
			// step.
			if (isMovingBackwards()) {
				return true;
			}
			if ("".equals(fileNameField.getText())) {
				return false;
			}
			// The cast holds because accept-all is disabled and only format filters are added;
			// their first extension is stored for restoring later.
			final ClcFileFilter filter = (ClcFileFilter) fileChooser.getFileFilter();
			((FileStepModel) getModel()).setFileExtension(filter.getFileExtension()[0]);
			// The path comes from the wizard's own directory label and name field, not from the
			// chooser's selection.
			final File selectedFile = new File(dirContLabel.getText() + File.separatorChar + fileNameField.getText());
			if (ClcFileExportChooser.checkIllegalChars(ui, selectedFile)) {
				fileNameField.requestFocus();
				return false;
			}
			((FileStepModel) getModel()).setSelectedFile(selectedFile);
			// The file is recorded first; final acceptance depends on the chooser's existence
			// check.
			return ClcFileExportChooser.checkForFileExistance(fileChooser, selectedFile);
		}

		@Override
		public void updateUI() {
			final File selectedFile = ((FileStepModel) getModel()).getSelectedFile();
			final String extension = ((FileStepModel) getModel()).getFileExtension();
			if (selectedFile != null) {
				final File dir = selectedFile.getParentFile();
				// Restores the directory of the previous export before the view is shown.
				fileChooser.setCurrentDirectory(dir);
				fileChooser.ensureFileIsVisible(dir);
			}

			// Queued on the event thread so it runs after pending UI work, and applied only if
			// this editor's chooser offers that format.
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					if (extension != null) {
						final ClcFileFilter fFilter = ExportGraphicsFileFilters.getFilterFromExtension(extension);
						if (fFilter != null && fileChooser.hasFilter(fFilter)) {
							fileChooser.setFileFilter(fFilter);
						}
					}
				}
			});

		}

		public FileFilter getFileFilter() {
			if (fileChooser == null) {
				return null;
			}
			return fileChooser.getFileFilter();
		}

		public JComponent getUI() {
			if (ui == null) {
				// The default file name is the edited object's name with illegal characters
				// removed.
				final String name = editor.getObject().getName();

				final String defaultSaveToDirectory = Platform.getUserHome();
				final String defaultSaveAsFileName = FileUtil.removeIllegalCharacters(name);

				final JLabel namelabel = new JLabel("Name:");
				final JLabel dirLabel = new JLabel("Directory:");
				dirContLabel = new JLabel(defaultSaveToDirectory);
				fileNameField = new JTextField(defaultSaveAsFileName);
				fileNameField.addActionListener(new ActionListener() {

					public void actionPerformed(final ActionEvent e) {
					}
				});

				// The chooser redirects its name and directory handling to the wizard's own field
				// and label, which replace its hidden built-in controls.
				fileChooser = new ClcFileExportChooser("Export Graphics", defaultSaveAsFileName, defaultSaveAsFileName) {

					private static final long serialVersionUID = -8358173518210207828L;

					@Override
					protected void updateTextField(final JTextField field, final String objectName) {
						SwingUtilities.invokeLater(new Runnable() {

							public void run() {
								fileNameField.setText(objectName);
							}
						});

					}

					@Override
					protected String getFileNameFromField(final JTextField field) {
						return fileNameField.getText();
					}

					@Override
					protected void updateDirectoryField(final String directoryName) {
						SwingUtilities.invokeLater(new Runnable() {

							public void run() {
								dirContLabel.setText(directoryName);
							}
						});
					}

					@Override
					protected void filterUpdated() {
						// A new format can change the next step (page setup, resolution or none),
						// so the next and finish states are recomputed.
						fireNextable();
						fireFinishable(isFinishable());
					}
				};

				fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				// PDF becomes the default for exportable editors. Later groups set their default
				// only when nothing but accept-all is chosen, so an editor that is both exportable
				// and an image producer starts on PDF.
				if (editor instanceof ClcExportableEditor) {
					fileChooser.addChoosableFileFilter(ExportGraphicsFileFilters.PDF_FILTER);
					fileChooser.setFileFilter(ExportGraphicsFileFilters.PDF_FILTER);
				}

				if (editor instanceof ImageProducer) {
					fileChooser.addChoosableFileFilter(ExportGraphicsFileFilters.PNG_FILTER);
					fileChooser.addChoosableFileFilter(ExportGraphicsFileFilters.JPG_FILTER);
					fileChooser.addChoosableFileFilter(ExportGraphicsFileFilters.TIF_FILTER);
					if (fileChooser.getFileFilter() == null || fileChooser.getFileFilter() == fileChooser.getAcceptAllFileFilter()) {
						fileChooser.setFileFilter(ExportGraphicsFileFilters.JPG_FILTER);
					}
				}
				if (editor instanceof SVGProducer) {
					fileChooser.addChoosableFileFilter(ExportGraphicsFileFilters.SVG_FILTER);
					fileChooser.addChoosableFileFilter(ExportGraphicsFileFilters.PS_FILTER);
					fileChooser.addChoosableFileFilter(ExportGraphicsFileFilters.EPS_FILTER);
					if (fileChooser.getFileFilter() == null || fileChooser.getFileFilter() == fileChooser.getAcceptAllFileFilter()) {
						fileChooser.setFileFilter(ExportGraphicsFileFilters.SVG_FILTER);
					}
				}

				// Without accept-all, the active filter is always a format filter with an
				// extension, which commit relies on.
				fileChooser.setAcceptAllFileFilterUsed(false);
				fileChooser.setControlButtonsAreShown(false);

				JFileChooserHelper.addQuickNavigationToJFileChooser(fileChooser);

				// Hides the chooser's own name field and label so the wizard's field is the only
				// place to enter a name.
				removeFileStuff(fileChooser);

				ui = new JPanel();
				ui.setLayout(new GridBagLayout());

				ui.add(fileChooser, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.BOTH, new Insets(2, 2, 0, 2), 0, 0));
				ui.add(dirLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new Insets(7, 2, 0, 7), 0, 0));
				ui.add(dirContLabel, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.HORIZONTAL, new Insets(7, 2, 0, 7), 0, 0));
				ui.add(namelabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
				ui.add(fileNameField, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.HORIZONTAL, new Insets(2, 2, 7, 7), 0, 0));

			}
			return ui;
		}

		/**
		 * Walks the whole component tree recursively, hiding every text field and any label
		 * starting with "file name".
		 */
		private void removeFileStuff(final Component comp) {

			if (comp instanceof javax.swing.JTextField) {
				comp.setVisible(false);
			}
			if (comp instanceof JLabel && ((JLabel) comp).getText().toLowerCase().startsWith("file name")) {
				comp.setVisible(false);
			}

			if (comp instanceof Container) {
				final Component[] c = ((Container) comp).getComponents();
				for (int i = 0; i < c.length; i++) {
					removeFileStuff(c[i]);
				}
			}

		}

	}

	private class PageSetupStepModel extends ClcWizardStepModel {

		private PageSetupView view;

		public PageSetupStepModel() {
			setDescription("Page setup");
		}

		@Override
		public String getUniqueStepID() {
			return "page_setup";
		}

		public ClcWizardStepView getView() {
			if (view == null) {
				view = new PageSetupView(this);
			}
			return view;
		}
	}

	private class PageSetupView extends ClcWizardStepView {

		private ClcWizardStepLayout view;

		public PageSetupView(final ClcWizardStepModel model) {
			super(model);
		}

		/**
		 * Always succeeds; page settings are edited through the panel borrowed from PrintDialog.
		 */
		public boolean commit() {
			return true;
		}

		public void updateUI() {
		}

		public JComponent getUI() {
			if (view == null) {
				view = new ClcWizardStepLayout();

				final StandardLayout setupPanel = new StandardLayout();
				// The dialog is built only to borrow its page setup panel and button, configured
				// for the area chosen in the first step.
				final PrintDialog d = new PrintDialog(getManager().getCurrentMainFrame(), new PrintSetting[] { outputModel.getArea() }, getManager(), "null", null, 2);
				setupPanel.add(d.getPageSetupPanel(), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new Insets(2, 2, 0, 2), 0, 0));
				// Empty filler with weight 1 takes up the spare width so the setup panel stays
				// left-aligned.
				setupPanel.add(new Panel(), new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.HORIZONTAL, new Insets(2, 2, 0, 2), 0, 0));
				setupPanel.add(d.getPageSetupButton(), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.EAST, java.awt.GridBagConstraints.NONE, new Insets(2, 2, 0, 2), 0, 0));
				view.addComponentGroup("Page setup parameters", setupPanel);
			}
			return view;
		}
	}
}
