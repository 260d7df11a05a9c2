/*
 * Runs three regression checks over a directory tree of PDB files from a Swing dialog: a parser
 * sanity test, writing a signature file, and comparing files against imported signatures. Each
 * button builds a SwingWorker subclass whose constructor counts every file under the PDB directory
 * to size the progress bar. Its background method then calls a recursive walker that counts each
 * regular file, advances the bar and only processes names ending in ".ent" or ".pdb". The walkers
 * share the current task for cancellation polling, the filesParsed counter, the signatures map and
 * the log area. Both directory fields are loaded from PdbImporterTestUtil and written back on
 * Close.
 */
package com.zalvevio.api.structure.viewer.regressiontest;

import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.regressiontest.PdbImporterTestUtil;
import com.zalvevio.api.structure.base.regressiontest.ProjectSignatureTestUtil;
import com.zalvevio.api.structure.base.utils.Logger;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Regression test dialog for the PDB importer.
 * 
 */
public class PdbImporterTestDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private final JTextField pdbDirectoryTextField;
	private final JTextField dataRootTextField;
	private final JTextArea logText;
	private final JProgressBar progressBar;
	private final JButton closeButton;
	private final JButton cancelProgressButton;
	private final JCheckBox includeHydrogensCheckBox;
	/**
	 * The most recently started worker; the Cancel button cancels it, and the walkers poll its
	 * isCancelled flag before each directory entry.
	 */
	private transient SwingWorker<Void, Void> task;
	/**
	 * Maps a bare file name, not its path, to its signature string, so files with the same name in
	 * different subdirectories collide; cleared at the start of each create run.
	 */
	private final Map<String, String> signatures = new HashMap<String, String>();
	/**
	 * Counts every regular file visited, including ones that are not .ent/.pdb, so it tracks
	 * totalFilesCount: a folder with 3 .pdb files and 1 .txt file gives a maximum of 4, and the
	 * bar reaches 4.
	 */
	private int filesParsed;
	private int totalFilesCount;

	public PdbImporterTestDialog() {
		setTitle("PDB Importer Regression Test");
		setBounds(100, 100, 648, 480);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// Three columns with the middle one growing; five rows with only the last growing, so
		// extra height goes to the log area.
		contentPanel.setLayout(new MigLayout("", "[][grow][]",
				"[][][][][grow]"));

		JLabel lblDataRoot = new JLabel("Data root:");
		contentPanel.add(lblDataRoot, "cell 0 0,alignx left");
		dataRootTextField = new JTextField();
		contentPanel.add(dataRootTextField, "cell 1 0,growx");
		dataRootTextField.setColumns(10);
		dataRootTextField.setText(PdbImporterTestUtil.getRootDirectory());
		JButton btnBrowseRoot = new JButton("Browse...");
		btnBrowseRoot.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				final JFileChooser fc = new JFileChooser();
				fc.setCurrentDirectory(new File("."));
				fc.setDialogTitle("Choose data root directory");
				fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				fc.setAcceptAllFileFilterUsed(false);
				int open = fc.showOpenDialog(null);
				if (open == JFileChooser.APPROVE_OPTION) {
					// If resolving the canonical path fails, the field is set to this empty
					// string.
					String rootPath = "";
					try {
						rootPath = fc.getSelectedFile().getCanonicalPath();
					} catch (IOException e) {
						e.printStackTrace();
					}
					dataRootTextField.setText(rootPath);
				}
			}
		});
		contentPanel.add(btnBrowseRoot, "cell 2 0");

		JLabel lblPdbFolder = new JLabel("PDB directory:");
		contentPanel.add(lblPdbFolder, "cell 0 1,alignx left");
		pdbDirectoryTextField = new JTextField();
		contentPanel.add(pdbDirectoryTextField, "cell 1 1,growx");
		pdbDirectoryTextField.setColumns(10);
		pdbDirectoryTextField.setText(PdbImporterTestUtil.getPdbDirectory());
		JButton btnBrowsePdbDirectory = new JButton("Browse...");
		btnBrowsePdbDirectory.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				final JFileChooser fc = new JFileChooser();
				// Unlike the root chooser, this one starts from the stored PDB directory rather
				// than from the field's current text.
				fc.setCurrentDirectory(new File(PdbImporterTestUtil.getPdbDirectory()));
				fc.setDialogTitle("Choose PDB directory");
				fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				fc.setAcceptAllFileFilterUsed(false);
				int open = fc.showOpenDialog(null);
				if (open == JFileChooser.APPROVE_OPTION) {
					String rootPath = "";
					try {
						rootPath = fc.getSelectedFile().getCanonicalPath();
					} catch (IOException e) {
						e.printStackTrace();
					}
					pdbDirectoryTextField.setText(rootPath);
				}
			}
		});
		contentPanel.add(btnBrowsePdbDirectory, "cell 2 1");

		JLabel lblProgress = new JLabel("Progress:");
		contentPanel.add(lblProgress, "cell 0 2");
		progressBar = new JProgressBar();
		progressBar.setValue(0);
		progressBar.setStringPainted(true);
		contentPanel.add(progressBar, "cell 1 2,growx");
		cancelProgressButton = new JButton("Cancel...");
		cancelProgressButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// The task is null until a run has started; cancellation takes effect when a
				// walker next checks isCancelled.
				if (task != null)
					task.cancel(true);
			}
		});
		contentPanel.add(cancelProgressButton, "cell 2 2");

		includeHydrogensCheckBox = new JCheckBox("Include hydrogens when creating or comparing signatures");
		// Spans all three columns of row 3; the flag is read per file while a task runs.
		contentPanel.add(includeHydrogensCheckBox, "cell 0 3 3 1");
		JScrollPane logListScrollPane = new JScrollPane();
		contentPanel.add(logListScrollPane, "cell 0 4 3 1,grow");
		logText = new JTextArea();
		logListScrollPane.setViewportView(logText);

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		JButton btnCreateSignatures = new JButton("Create Signatures");
		btnCreateSignatures.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				createSignatures();
			}
		});
		buttonPane.add(btnCreateSignatures);
		JButton btnCompareSignatures = new JButton("Compare Signatures");
		btnCompareSignatures.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				compareSignatures();
			}
		});
		buttonPane.add(btnCompareSignatures);
		JButton parserButton = new JButton("Run Parser Test");
		parserButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				runParserTest();
			}
		});
		buttonPane.add(parserButton);
		buttonPane.add(Box.createHorizontalGlue());
		buttonPane.add(Box.createHorizontalStrut(20));
		closeButton = new JButton("Close");
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// Only this button stores the fields; closing the window another way skips this
				// save.
				PdbImporterTestUtil.setPdbDirectory(pdbDirectoryTextField.getText());
				PdbImporterTestUtil.setRootDirectory(dataRootTextField.getText());
				dispose();
			}
		});
		buttonPane.add(closeButton);
	}

	public static void main(String[] args) {
		PdbImporterTestDialog pdbImporterTestDialog = new PdbImporterTestDialog();
		pdbImporterTestDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		pdbImporterTestDialog.setVisible(true);
	}
	
	/**
	 * Constructing the task runs the AbstractTask constructor on this thread, so file counting
	 * happens before execute.
	 */
	private void runParserTest() {
		task = new ParserTestTask();
		task.execute();
	}

	/**
	 * Walks directories depth-first in listFiles order and returns early once the task is
	 * cancelled.
	 */
	private void runParserTest(File path) {
		if (!path.exists()) {
			logText.append("Invalid PDB path: " + path + "\n");
			return;
		}
		File[] files = path.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (task.isCancelled())
				return;
			if (files[i].isDirectory()) {
				runParserTest(files[i]);
			} else {
				// Incremented before the extension check so the bar matches the total from
				// countFiles.
				filesParsed++;
				progressBar.setValue(filesParsed);
				if (files[i].getName().endsWith(".ent") || files[i].getName().endsWith(".pdb")) {
					Project project = null;
					try {
						project = PdbImporterTestUtil.getProject(files[i]);
					} catch (Throwable e) {
						logText.append("Error/throwable: " + e.getMessage() + "\n");
						Logger.clcWarn(e.getMessage());
						e.printStackTrace();
						// Cancels the whole run and returns from this level; parent levels stop at
						// their next isCancelled check, and done() logs the cancellation.
						task.cancel(true);
						return;
					}

					// The three checks are independent, so one file can log up to three lines.
					boolean isUnknownAtomElementFound = PdbImporterTestUtil.isUnknownAtomElementFound(project);
					boolean isCustomResiduesOnly = PdbImporterTestUtil.isCustomResiduesOnly(project);
					boolean isMoleculeDisconnected = PdbImporterTestUtil.isMoleculeDisconnected(project);
					
					if (isUnknownAtomElementFound)
						logText.append(files[i].getName() + " : " + "Unknown atom elements" + "\n");

					if (isCustomResiduesOnly)
						logText.append(files[i].getName() + " : "
								+ "Protein/Nucleic acid chain contains only custom residues" + "\n");

					if (isMoleculeDisconnected)
						logText.append(files[i].getName() + " : " + "Disconnected molecules" + "\n");
				}
			}
		}
	}

	/**
	 * Writes one signature line per unique file name to bw, flushing after each so lines already
	 * written remain in the file if the run is cancelled.
	 */
	private void createSignatures(File path, BufferedWriter bw) {
		if (!path.exists()) {
			logText.append("Invalid PDB path: " + path + "\n");
			return;
		}
		File[] files = path.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (task.isCancelled())
				return;
			if (files[i].isDirectory()) {
				createSignatures(files[i], bw);
			} else {
				filesParsed++;
				progressBar.setValue(filesParsed);
				if (files[i].getName().endsWith(".ent") || files[i].getName().endsWith(".pdb")) {
					// This local shadows the field, which is why the map is reached through
					// this.signatures.
					String signatures = "";
					if (includeHydrogensCheckBox.isSelected())
						signatures = ProjectSignatureTestUtil.getSignatures(PdbImporterTestUtil
								.getProject(files[i]));
					else
						signatures = ProjectSignatureTestUtil.getSignaturesWithoutHydrogens(PdbImporterTestUtil
								.getProject(files[i]));
					String key = files[i].getName();
					// The first file with a given name wins; later duplicates are logged and never
					// written.
					if (!this.signatures.containsKey(key))
						this.signatures.put(key, signatures);
					else {
						logText.append("Signature key for file: " + key + " is not unique. Skipping file" + "\n");
						continue;
					}
					try {
						bw.write(signatures + "\n");
						bw.flush();
					} catch (IOException e) {
						// nothing to do here
						e.printStackTrace();
					}
				}
			}
		}
	}

	private void createSignatures() {
		task = new CreateSignaturesTask();
		task.execute();
	}

	/**
	 * Imports the signature file synchronously before starting the worker; on IOException the
	 * message is logged and no task starts.
	 */
	private void compareSignatures() {
		filesParsed = 0;
		try {
			PdbImporterTestUtil.importSignatures(new File(pdbDirectoryTextField.getText()));
		} catch (IOException e) {
			e.printStackTrace();
			logText.append(e.getMessage() + "\n");
			return;
		}
		// This count is of imported signatures, while the later per-file lines come from the walk.
		logText.append("Found " + PdbImporterTestUtil.getSignatures().size() + " signatures in: " + pdbDirectoryTextField.getText() + "\n");
		task = new CompareSignaturesTask();
		task.execute();
	}

	/**
	 * For each PDB file, a missing signature takes precedence over an invalid one, so each file
	 * logs at most one line.
	 */
	private void compareSignatures(File path) {
		if (!path.exists()) {
			logText.append("Invalid PDB path: " + path + "\n");
			return;
		}
		File[] files = path.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (task.isCancelled())
				return;
			if (files[i].isDirectory()) {
				compareSignatures(files[i]);
			} else {
				filesParsed++;
				progressBar.setValue(filesParsed);
				if (files[i].getName().endsWith(".ent") || files[i].getName().endsWith(".pdb")) {
					Project project = PdbImporterTestUtil.getProject(files[i]);
					boolean isSignatureAvailable = PdbImporterTestUtil.isSignatureAvailable(project);
					boolean isSignatureValid = PdbImporterTestUtil.isSignatureValid(project,
							includeHydrogensCheckBox.isSelected());
					if (!isSignatureAvailable)
						logText.append("Signature for " + files[i].getName() + " is not available in signature file!"
								+ "\n");
					else if (!isSignatureValid)
						logText.append("Signature for " + files[i].getName() + " is not valid!" + "\n");
				}
			}
		}
	}

	/**
	 * Shared setup and teardown for the three workers; the constructor runs on the thread that
	 * creates the task, before execute.
	 */
	abstract class AbstractTask extends SwingWorker<Void, Void> {

		AbstractTask() {
			// Resets SwingWorker's own progress property, which is separate from progressBar.
			setProgress(0);
			// Calls the dialog's setCursor, since SwingWorker has none, so the wait cursor covers
			// the whole dialog.
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			closeButton.setEnabled(false);
			totalFilesCount = getTotalFilesCount();
			progressBar.setMaximum(totalFilesCount);
			filesParsed = 0;
		}

		@Override
		public void done() {
			setCursor(null);
			closeButton.setEnabled(true);
			try {
				get();
			} catch (CancellationException e) {
				logText.append("Task was cancelled" + "\n");
			} catch (Throwable e) {
				// get() wraps failures from the background method, so the cause carries the real
				// stack trace; the error is logged and then rethrown unchecked.
				if (e.getCause() != null) {
					e.getCause().printStackTrace();
				}
				logText.append("Error/throwable: " + e.getMessage() + "\n");
				throw new RuntimeException(e);
			}
		}

	}

	class ParserTestTask extends AbstractTask {

		@Override
		public Void doInBackground() {
			logText.append("Running PDB parser test ..." + "\n");
			logText.append("Testing for unknown elements, chains with custom residues only, and disconnected molecules." + "\n");
			long start = System.nanoTime();
			runParserTest(new File(pdbDirectoryTextField.getText()));
			// Elapsed seconds from nanoTime; the per-file figure divides by filesParsed, e.g. 2.5
			// s over 5 files gives 0.5, and prints as NaN or Infinity when no files were seen.
			double dt = (System.nanoTime() - start) / 1e9;
			logText.append("#Files parsed: " + filesParsed + ", total time (seconds): " + dt + ", time per file: "
					+ (dt / (double) filesParsed) + "\n");
			return null;
		}

	}

	class CreateSignaturesTask extends AbstractTask {

		@Override
		public Void doInBackground() {
			logText.append("Creating signatures..." + "\n");
			long start = System.nanoTime();
			signatures.clear();
			// The output file sits inside the PDB directory itself, so its parent is that
			// directory.
			String fileName = pdbDirectoryTextField.getText() + File.separator + "signatures.txt";
			FileWriter fw = null;
			try {
				File fHandle = new File(new File(fileName).getParent());
				// A missing directory that cannot be created aborts the run, and done() reports
				// the exception.
				if (!fHandle.isDirectory() && !fHandle.mkdirs()) {
					throw new RuntimeException("Could not create directory");
				}
				// FileWriter truncates any existing signatures.txt before the walk appends new
				// lines.
				fw = new FileWriter(new File(fileName));
				createSignatures(new File(pdbDirectoryTextField.getText()), new BufferedWriter(fw));
			} catch (IOException e) {
				e.printStackTrace();
			}
			double dt = (System.nanoTime() - start) / 1e9;
			// Equals the number of unique file names, which is also the number of lines written.
			logText.append("Saved " + signatures.size() + " signatures to: " + fileName + "\n");
			logText.append("#Files parsed: " + filesParsed + ", total time (seconds): " + dt + ", time per file: "
					+ (dt / (double) filesParsed) + "\n");
			return null;
		}

	}

	class CompareSignaturesTask extends AbstractTask {
		@Override
		public Void doInBackground() {
			logText.append("Comparing signatures..." + "\n");
			long start = System.nanoTime();
			// Compares against the signatures imported in compareSignatures() before this task
			// started.
			compareSignatures(new File(pdbDirectoryTextField.getText()));
			double dt = (System.nanoTime() - start) / 1e9;
			logText.append("#Files parsed: " + filesParsed + ", total time (seconds): " + dt + ", time per file: "
					+ (dt / (double) filesParsed) + "\n");
			return null;
		}
	}

	/**
	 * Accumulates through the return value: regular files add one and anything else is recursed
	 * into, so a.pdb, c.ent and sub/b.pdb give 3.
	 */
	private Integer countFiles(File dir, Integer nFiles) {
		for (File file : dir.listFiles()) {
			if (file.isFile())
				nFiles++;
			else
				nFiles = countFiles(file, nFiles);
		}
		return nFiles;
	}
	
	/**
	 * Counts from the field's text at the moment the task is constructed.
	 */
	private int getTotalFilesCount() {
		File directory = new File(pdbDirectoryTextField.getText());
		Integer nFiles = countFiles(directory, 0);
		return nFiles;
	}
}
