/*
 * Implements a wizard step that finds a license file from an earlier installation, checks that it
 * can be upgraded and extracts its order id. On show, performTaskOnShow searches likely install
 * folders through locateFile, findFile, findDirs and searchDir and passes any parsed file to
 * handleFileChoice. The user can also pick a file with the button, and actionPerformed sends that
 * file to the same method. handleFileChoice chooses which license features to test from the
 * product id and version and calls getOrderId; setStatusToRight or setStatusToWrong then update
 * the labels and the fileOK flag. fileOK gates canGoToNext, and getNextStep hands the trimmed
 * order id to the download-method step.
 */
package com.zalvevio.framework.license.wizard;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.gui.components.FileChooserFactory;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.zalvevio.baseimplementation.license.file.LmxFile;
import com.zalvevio.baseimplementation.license.file.LmxFileFeature;
import com.zalvevio.framework.license.utils.LicFileFilter;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;

class UpgradeLmxFileStep extends LicenseWizardStep implements ActionListener {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core,
                                                             "UpgradeLmxFileStep");
    private static final long serialVersionUID = 1459866328743377149L;
    private final JLabel documentIcon;
    private final ImageIcon blankIcon;
    private final ImageIcon wrongIcon;
    private final ImageIcon rightIcon;
    private final JLabel fileNameLabel;
    private final JLabel fileStatusLabel;
    private final JTextArea orderIdField;

    private final JButton importfileButton;
    /**
     * True only after setStatusToRight. It alone decides canGoToNext, and it makes
     * performTaskOnShow skip the search when the step is shown again.
     */
    private boolean fileOK = false;
    private File file;
    /**
     * Starting location for the file chooser; after a pick it holds the full path of the chosen
     * file, not just its folder.
     */
    private String lastPath = "";
    private final char fs = File.separatorChar;
    /**
     * Order id of the last accepted license; it starts empty and is overwritten by each successful
     * getOrderId call.
     */
    private String orderId = "";
    /**
     * Feature name from the wizard. It is the feature tested when the product id matches neither
     * legacy list nor the version-ranged case in handleFileChoice.
     */
    private String feature = "";
    /**
     * Earlier products tried in list order when the running product id is the one these lists
     * belong to. Their order decides which install folder is searched first and which feature wins
     * in handleFileChoice.
     */
    private final List<LegacyProduct> mainLegacyProducts;
    private final List<LegacyProduct> biomedicalLegacyProducts;


    public UpgradeLmxFileStep(LicenseWizard wizard) {
        super(wizard, "Upgrade a License...");
        feature = wizard.getFeatureName();
        // {id, name, feature, version}
        mainLegacyProducts = new ArrayList<LegacyProduct>();
        // Each entry gives the folder name and id used to build install paths, the license feature
        // to test, and the major version whose install folder is searched.
        mainLegacyProducts.add(new LegacyProduct("clcmainwb", "CLC Main Workbench", "CLCMAINWB", 5));
        mainLegacyProducts.add(new LegacyProduct("clcdnawb", "CLC DNA Workbench", "CLCDNAWB", 6));
        mainLegacyProducts.add(new LegacyProduct("clcproteinwb", "CLC Protein Workbench", "CLCPROTEINWB", 5));
        mainLegacyProducts.add(new LegacyProduct("clcrnawb", "CLC RNA Workbench", "CLCRNAWB", 4));
        biomedicalLegacyProducts = new ArrayList<LegacyProduct>();
        biomedicalLegacyProducts.add(new LegacyProduct("clccancerresearchwb", "CLC Cancer Research Workbench", "CLCCANCERRESEARCHWB", 2));
        JPanel contentPanel = new JPanel(new GridBagLayout());
        contentPanel.setOpaque(false);
        contentPanel.setBorder(new EmptyBorder(0, 40, 0, 40));
        contentPanel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                                                      GridBagConstraints.CENTER,
                                                      GridBagConstraints.NONE,
                                                      new Insets(0, 0, 0, 0), 0, 0);
        blankIcon = IconLoader.loadIcon("large_document/blank.png");
        wrongIcon = IconLoader.loadIcon("large_document/wrong.png");
        rightIcon = IconLoader.loadIcon("large_document/right.png");
        // Starts with the blank icon and switches to the right or wrong icon once a file has been
        // judged.
        documentIcon = new JLabel(blankIcon);
        fileNameLabel = new JLabel("Searching for a license file...");
        fileNameLabel.setFont(smallfont);
        fileNameLabel.setOpaque(false);
        fileStatusLabel = new JLabel();
        fileStatusLabel.setOpaque(false);
        orderIdField = AbstractTwoToneDialog.createJTextArea();
        orderIdField.setFont(smallfont);
        orderIdField.setOpaque(false);
        importfileButton = new JButton("Choose a different License File");
        importfileButton.setOpaque(false);
        importfileButton.setActionCommand("import");
        importfileButton.addActionListener(this);
        // Stays disabled until performTaskOnShow has finished its automatic search and enables it.
        importfileButton.setEnabled(false);
        contentPanel.add(documentIcon, c);
        c.gridy++;
        contentPanel.add(fileNameLabel, c);
        c.gridy++;
        contentPanel.add(fileStatusLabel, c);
        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(10, 0, 0, 0);
        contentPanel.add(orderIdField, c);
        c.fill = GridBagConstraints.NONE;
        c.gridy++;
        c.insets = new Insets(20, 0, 0, 0);
        contentPanel.add(importfileButton, c);
        JPanel mainPanel = getStepPanel();
        mainPanel.setLayout(new BorderLayout());
        JTextArea descr = AbstractTwoToneDialog.createJTextArea();
        descr.setBorder(new EmptyBorder(5, 0, 20, 0));
        descr.setFont(baseFont);
        // The explanatory text lists the legacy products only when the running product id matches
        // the one mainLegacyProducts belongs to.
        if(ProgramInfo.getProductId().equals("clcmainwb")) {
            descr.setText("The workbench will attempt to find a valid license for a previous version of CLC Main Workbench "
                          + "or a CLC DNA, Protein or RNA Workbench with a commercial license in maintenance. If a license can "
                          + "not be located, or if you would like to upgrade a different license, please click the "
                          + "\"Choose a different License File\" button and locate it manually.");
        } else {
            descr.setText("The workbench will attempt to find a valid license for a previous version.\n"
                          + "If a license can not be located, or if you would like to upgrade a different license, please click the "
                          + "\"Choose a different License File\" button and locate it manually.");
        }
        mainPanel.add(descr, BorderLayout.NORTH);
        mainPanel.add(contentPanel, BorderLayout.CENTER);
    }

    /**
     * Marks the file as usable: msg carries the order id text shown under the file name, and
     * fileOK becomes true.
     */
    private void setStatusToRight(final String filename, final String msg) {
        documentIcon.setIcon(rightIcon);
        fileNameLabel.setText(filename);
        fileStatusLabel.setText("The selected file appears to contain a valid license");
        orderIdField.setText(msg);
        fileOK = true;
    }

    /**
     * Shows msg as the status line, clears any earlier order id text and sets fileOK to false,
     * which blocks moving on.
     */
    private void setStatusToWrong(final String filename, final String msg) {
        documentIcon.setIcon(wrongIcon);
        fileNameLabel.setText(filename);
        fileStatusLabel.setText(msg);
        orderIdField.setText("");
        fileOK = false;
    }

    public boolean canGoToNext() {
        return fileOK;
    }

    public boolean canGoToPrevious() {
        return true;
    }

    public LicenseWizardStep getNextStep() {
        return new UpgradeFileDownloadStep(wizard, orderId.trim());
    }

    public boolean isLastStep() {
        return false;
    }

    /**
     * Only the import button registers this listener, so every event opens the chooser. If LmxFile
     * cannot parse the chosen file, the status is set to wrong and lmxFile stays null, so
     * handleFileChoice is skipped. A cancelled dialog changes nothing, but wizard.update is still
     * called.
     */
    public void actionPerformed(ActionEvent e) {
        // actioncommand = "import"
        JFileChooser chooser = new FileChooserFactory.JFileChooserBuilder().setDirectory(lastPath).done();
        chooser.setFileFilter(new LicFileFilter());
        int res = chooser.showOpenDialog(wizard);
        if(res == JFileChooser.APPROVE_OPTION) {
            file = chooser.getSelectedFile();
            lastPath = file.getPath();
            LmxFile lmxFile = null;
            try {
                lmxFile = new LmxFile(file);
            } catch (Exception ex) {
                setStatusToWrong(file.getPath(), "An error occurred while reading the file.");
            }
            if(lmxFile != null)
                handleFileChoice(lmxFile);
        }
        wizard.update();
    }

    /**
     * Chooses which license features to test. For the two product ids that have legacy lists, each
     * listed feature present in the file is tried in order, and the first one that yields an order
     * id wins and ends the loop. A present feature that fails shows its error, and the loop goes
     * on: with features A and B present, where A is an evaluation license and B has an order id,
     * the step ends in the right state with B's id. The generic message appears only when no
     * listed feature is present.
     */
    private void handleFileChoice(LmxFile f) {
        String productId = ProgramInfo.getProductId();
        long productVersion = ProgramInfo.getVersion();
        if(productId.equals("clcmainwb")) {
            boolean foundFeature = false;
            for(LegacyProduct lp : mainLegacyProducts) {
                if(f.containsFeature(lp.feature) == false)
                    continue;
                LOGGER.info("Feature found: " + lp.feature);
                foundFeature = true;
                try {
                    orderId = getOrderId(f, lp.feature);
                    setStatusToRight(f.getPath(), "License Order-ID:\n" + orderId);
                    break;
                } catch (Exception e) {
                    setStatusToWrong(f.getPath(), e.getMessage());
                }
            }
            if(foundFeature == false) {
                setStatusToWrong(f.getPath(), "The file does not contain a valid license.");
            }
        } else if(productId.equals("biomedicalgenomicswb")) {
            boolean foundFeature = false;
            for(LegacyProduct lp : biomedicalLegacyProducts) {
                if(f.containsFeature(lp.feature) == false)
                    continue;
                LOGGER.info("Feature found: " + lp.feature);
                foundFeature = true;
                try {
                    orderId = getOrderId(f, lp.feature);
                    setStatusToRight(f.getPath(), "License Order-ID:\n" + orderId);
                    break;
                } catch (Exception e) {
                    setStatusToWrong(f.getPath(), e.getMessage());
                }
            }
            if(foundFeature == false) {
                setStatusToWrong(f.getPath(), "The file does not contain a valid license.");
            }
        } else if(productId.equals("clcgenomicswb") && productVersion >= 1199 && productVersion <= 1299) {
            String[] features = new String[] {"CLCGEONMICSWB", "BIOMEDICALGENOMICSWB"};
            boolean foundFeature = false;
            for(String feature : features) {
                if(f.containsFeature(feature)) {
                    LOGGER.info("Feature found: " + feature);
                    foundFeature = true;
                    try {
                        orderId = getOrderId(f, feature);
                        setStatusToRight(f.getPath(), "License Order-ID:\n" + orderId);
                        break;
                    } catch (Exception e) {
                        setStatusToWrong(f.getPath(), e.getMessage());
                    }
                }
            }
            if(foundFeature == false) {
                setStatusToWrong(f.getPath(), "The file does not contain a valid license.");
            }
        } else {
            // Any other product tests only the wizard's feature, and the message of any exception
            // from getOrderId becomes the status.
            try {
                orderId = getOrderId(f, feature);
                setStatusToRight(f.getPath(), "License Order-ID:\n" + orderId);
            } catch (Exception e) {
                setStatusToWrong(f.getPath(), e.getMessage());
            }
        }
    }

    /**
     * The search runs on the calling thread, and only while no file has been accepted yet. When
     * nothing is found, the step waits half a second before posting the not-found labels through
     * invokeLater. In every branch the import button is enabled at the end, also through
     * invokeLater.
     */
    public void performTaskOnShow() {
        if(fileOK == false) {
            LmxFile f = locateFile(); // This may take some time
            if(f != null) {
                handleFileChoice(f);
            } else {
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                }
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        fileNameLabel.setText("No license file found...");
                        fileStatusLabel.setText("Please click the button below to locate your license file.");
                    }
                });
            }
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                importfileButton.setEnabled(true);
            }
        });
    }

    /**
     * For the two products with legacy lists, the installs of each legacy product are searched in
     * list order and the first parsed file is returned. Any other product searches its own
     * previous major version: running major 8 searches version 7. Null means nothing usable was
     * found.
     */
    private LmxFile locateFile() {
        if(ProgramInfo.getProductId().equals("clcmainwb")) {
            LmxFile f = null;
            for(LegacyProduct lp : mainLegacyProducts) {
                f = findFile(lp.name, lp.id, lp.version, lp.feature);
                if(f != null)
                    break;
            }
            return f;
        } else if(ProgramInfo.getProductId().equals("biomedicalgenomicswb")) {
            LmxFile f = null;
            for(LegacyProduct lp : biomedicalLegacyProducts) {
                f = findFile(lp.name, lp.id, lp.version, lp.feature);
                if(f != null)
                    break;
            }
            return f;
        } else
            return findFile(ProgramInfo.getProductName(), 
                            ProgramInfo.getProductId(), 
                            ProgramInfo.getMajorVersion() - 1,
                            feature);
    }

    /**
     * Tries each candidate folder in order and returns the first parsed license file, or null when
     * no folder yields one.
     */
    private LmxFile findFile(String productName, String productId, int version, String feature) {
        LmxFile f = null;
        List<String> locations = findDirs(productName, productId, version);
        Iterator<String> i = locations.iterator();
        while(i.hasNext()) {
            f = searchDir(i.next(), feature);
            if(f != null)
                break;
        }
        if(f != null)
            LOGGER.info("Found file: " + f);
        return f;
    }

    /**
     * Builds candidate license folders from two folder-name forms: name, space, version, and id
     * followed by version. For example, name Foo, id foo and version 5 on Linux give /opt/Foo
     * 5/licenses, /opt/foo5/licenses, /usr/local/Foo 5/licenses and /usr/local/foo5/licenses. On
     * macOS and Windows the first two paths are relative to the parent of the working directory.
     * On any other platform the list is empty, so the search finds nothing.
     */
    private List<String> findDirs(String productName, String productId, int version) {
        List<String> locations = new ArrayList<String>();
        String appDirPath1 = productName + " " + version;
        String appDirPath2 = productId + version;
        if(Platform.isMacOSX()) {
            locations.add(".." + fs + appDirPath1 + fs + "licenses");
            locations.add(".." + fs + appDirPath2 + fs + "licenses");
            locations.add("/Applications/" + appDirPath1 + fs + "licenses");
            locations.add("/Applications/" + appDirPath2 + fs + "licenses");
        } else if(Platform.isWindows()) {
            locations.add(".." + fs + appDirPath1 + fs + "licenses");
            locations.add(".." + fs + appDirPath2 + fs + "licenses");
            locations.add("C:\\Program Files\\" + appDirPath1 + fs + "licenses");
            locations.add("C:\\Program Files\\" + appDirPath2 + fs + "licenses");
        } else if(Platform.isLinux()) {
            locations.add("/opt" + fs + appDirPath1 + fs + "licenses");
            locations.add("/opt" + fs + appDirPath2 + fs + "licenses");
            locations.add("/usr/local" + fs + appDirPath1 + fs + "licenses");
            locations.add("/usr/local" + fs + appDirPath2 + fs + "licenses");
        }
        return locations;
    }

    /**
     * Returns the first file ending in .lic that LmxFile can parse, in the order listFiles gives;
     * files it cannot parse are logged and skipped. Whether the file holds the wanted feature is
     * checked later by getOrderId, called from handleFileChoice.
     */
    private LmxFile searchDir(String dirPath, String feature) {
        LOGGER.info("Scanning dir: " + dirPath);
        File dir = new File(dirPath);
        // A missing path or a plain file yields null, so absent install folders are passed over.
        if(dir.isDirectory() == false)
            return null;
        File[] files = dir.listFiles();
        for(File file : files) {
            if(file.getName().endsWith(".lic")) {
                LOGGER.info(" - Examining file: "+file);
                try {
                    return new LmxFile(file);
                } catch (Exception e) {
                    LOGGER.info("File not usable: "+e.getMessage());
                }
            }
        }
        return null;
    }
    /**
     * Get the order id for the feature
     * @param f
     * @param feature
     * @return the order id for the feature
     * @throws Exception  if the file does not contain the feature, 
     *                    if the license is an evaluation license,
     *                    or if there is no order id.
     */
    private String getOrderId(LmxFile f, String feature) throws Exception {
        // Each failure is an exception whose message setStatusToWrong shows to the user. The
        // checks run in this order: null file, missing feature, evaluation license, then a null or
        // empty order id.
        if(f == null)
            throw new Exception("The file does not contain a valid license");
        if(f.containsFeature(feature) == false)
            throw new Exception("The file does not contain a valid license");
        LmxFileFeature feat = f.getFeature(feature);
        if(feat.isEvaluation())
            throw new Exception("The license in this file is an evaluation license and can not be upgraded.");
        String oid = feat.getLicenseOrderId();
        if(oid == null || oid.equals(""))
            throw new Exception("A License Order-ID could not be found in the license file.");
        LOGGER.info("Order ID found: " + oid);
        return oid;
    }

    public boolean performTaskBeforeNext() {
        return true;
    }

    /**
     * Inner class representing a previous (legacy) product.
     * To be used to locate licenses for a new product and version installations.
     */
    private class LegacyProduct {
        /**
         * Plain data holder: the four fields are set once in the constructor and read directly by
         * locateFile and handleFileChoice.
         */
        public String id;
        public String name;
        public String feature;
        public int version;

        public LegacyProduct(String id, String name, String feature, int version) {
            this.id = id;
            this.version = version;
            this.name = name;
            this.feature = feature;
        }
    }

}
