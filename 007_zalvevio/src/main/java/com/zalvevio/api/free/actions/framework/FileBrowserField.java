package com.zalvevio.api.free.actions.framework;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.actions.framework.toolbar.ActionIconLabel;
import com.zalvevio.api.free.gui.components.FileChooserFactory;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

/**
 * This component consists of a file field and a button displaying a file
 * chooser. This can be used to display a single file, or, if multiselection is
 * enabled, to display multiple files. It functions much like a text-field.
 *
 */
public abstract class FileBrowserField extends JPanel implements Cleanupable {

    private static final long serialVersionUID = -7761757044191416214L;
    private JTextField objectField;
    private JLabel iconLabel;
    private ActionIconLabel browseLabel;
    private File[] currentObjects;
    protected WorkbenchManager manager;
    private DefaultClcAction browseAction;
    private Icon defaultIcon;
    
    /**
     * Overridden to update enable-state of the icon and field.
     *
     * @param enabled
     */
    @Override
    public void setEnabled(boolean enabled) {
        // The browse action is disabled too, so the chooser cannot be opened while the field is
        // disabled.
        super.setEnabled(enabled);
        iconLabel.setEnabled(enabled);
        objectField.setEnabled(enabled);
        browseAction.setEnabled(enabled);
    }
    
    /**
     * The field initializer runs before the constructor body, so the readOnly value set in the
     * second constructor is not overwritten.
     */
    private boolean readOnlyFileChooser = false;
    
    public FileBrowserField(WorkbenchManager manager) {
        this.manager = manager;
        init();
    }

    public FileBrowserField(WorkbenchManager manager, boolean readOnly) {
        this.manager = manager;
        this.readOnlyFileChooser = readOnly;
        init();
    }

    /**
     * Returns the stored array itself, not a copy. Null until a selection is made.
     */
    public File[] getSelectedFiles() {
        return currentObjects;
    }
    
    /**
     * This must hold the same number of elements that the fileChooser is
     * initialized to handle
     *
     * @param files The array of selected file
     */
    public void setSelectedObjects(File[] files) {
        // Fields are updated before objectsSelected() is called, so the subclass sees the new
        // text.
        currentObjects = files;
        updateFields(files);
        objectsSelected(files);
    }
    
    private void init() {
        // No default icon, so the icon label stays empty. updateFields() resets the label to this
        // value on every selection.
        defaultIcon = null;

        ClcIcon browseIcon = new DefaultClcIcon("actions/browse");
        objectField = new JTextField();
        objectField.setColumns(40);
        iconLabel = new JLabel(defaultIcon);
        // The browse button is backed by an action, so enabling it and running it go through
        // ClcAction.
        browseAction = new DefaultClcAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public String getName() {return "Browse and select files";}
            
            @Override
            public String getClassKey() {return "FileBrowserField";}
            
            @Override
            public double getVersion() {return 1.0;}
            
            @Override
            public ClcIcon createIcon() {return browseIcon;}
            
            @Override
            protected void execute(ActionEvent e) {showBrowser();}
        };
        // init() sets NAME and icon immediately instead of waiting for the deferred name from the
        // DefaultClcAction constructor.
        browseAction.init(manager);
        
        browseLabel = new ActionIconLabel(browseAction);

        browseLabel.setSize(ClcIconSize.size16);

        // Read-only, so the text changes only through the chooser or setSelectedObjects().
        objectField.setEditable(false);

        setLayout(new GridBagLayout());
        // The constraints object is reused. The icon goes in column 0, the field in column 1 takes
        // all extra width (weightx 1), and the browse label in column 2 keeps its natural size.
        GridBagConstraints con = new GridBagConstraints(0, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 2, 0, 0), 0, 0);
        add(iconLabel, con);
        ++con.gridx;
        con.weightx = 1;
        con.fill = GridBagConstraints.HORIZONTAL;
        add(objectField, con);
        ++con.gridx;
        con.weightx = 0;
        con.fill = GridBagConstraints.NONE;
        add(browseLabel, con);
        objectField.setToolTipText("The name of the file currently chosen");
        
    }
    
    /**
     * You will need to call this in order to avoid memory-leaks if your
     * BrowseFileField disappears. You should do somthing like: { if
     * (myFileField != null): myFileField.cleanup();
     *
     * @see com.zalvevio.api.base.misc.Cleanupable#cleanup()
     */
    @Override
    public void cleanup() {
        // Only the browse label holds resources that need cleanup.
        browseLabel.cleanup();
    }

    /**
     * This method must be implemented for updating other components of the GUI
     * when a new selection is made.
     *
     * @param objs
     */
    public abstract void objectsSelected(File[] objs);

    /**
     * This method can be implemented in the subclasses for modifying the look
     * and feel of the JFileChooser. If the method is not overriden then the
     * multiselection is enabled.
     *
     * @param fc the filechooser beeing initiated
     */
    protected void initFileChooser(JFileChooser fc) {
        // showBrowser() reads this setting back to choose between single and multiple results.
        fc.setMultiSelectionEnabled(true); 
    }
    
    private void showBrowser() {
        JFileChooser fc = new FileChooserFactory.JFileChooserBuilder()
                .setReadOnly(readOnlyFileChooser).done();
        initFileChooser(fc);
        fc.setFileFilter(getFileFilter());
        // The chooser opens in the folder of the first selected file when there is one.
        if (currentObjects != null && currentObjects.length > 0 && currentObjects[0] != null) {
            fc.setCurrentDirectory(currentObjects[0].getParentFile());
        }
        int returnVal = fc.showOpenDialog(FileBrowserField.this);

        // Cancel leaves the selection unchanged and objectsSelected() is not called.
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            if (fc.isMultiSelectionEnabled()) {
                setSelectedObjects(fc.getSelectedFiles());
            } else {
                // A single choice is wrapped in a one-element array, so callers always receive an
                // array.
                setSelectedObjects(new File[]{fc.getSelectedFile()});
            }
        }

    }
    
    /**
     * Must be implemented in the subclass to return a file filter that is used
     * by the file chooser.
     *
     * @return file filter to be used
     */
    protected abstract FileFilter getFileFilter();

    private final void updateFields(File[] obj) {
        iconLabel.setIcon(defaultIcon);
        if (Null.isEmpty(obj)) {
            objectField.setText("");
        } else {
            objectField.setText(getObjectText(obj));
        }
    }

    /**
     * This could be changed to "seq(uences)" when this component is used for
     * showing sequence files. This is only used in the getObjectText(File[])
     * method.
     *
     * @return The object name
     */
    protected String getObjectName() {
        return "files";
    }

    
    
    /**
     * Up to three files are listed by name, for example "a.txt, b.txt". Four or more give a count,
     * for example "Selected 4 files.". Only the first element is checked for null.
     */
    private String getObjectText(File[] obj) {
        if (Null.isEmpty(obj) || obj[0] == null) {
            return "";
        } else if (obj.length > 3) {
            return "Selected " + obj.length + " " + getObjectName() + ".";
        } else {
            StringBuilder sb = new StringBuilder(obj[0].getName());
            for (int i = 1; i < obj.length; ++i) {
                sb.append(", ");
                sb.append(obj[i].getName());
            }
            return sb.toString();
        }
    }
    
}
