/*
 * Renders each row of the persistence model tree. Copy nodes get a progress panel with a cancel
 * button, and progress-bar nodes supply their own component. Every other node becomes this label,
 * with text, icon, font style and enabled state taken from the structure it holds. Each normal
 * render stores that structure in pst and adds its id to typeNameCache. getToolTipText later reads
 * the same pst, so it relies on the renderer having just been prepared for the hovered row. It
 * loads and caches the type name, then hands off to defineToolTip, which builds the HTML tooltip.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.icon.IconFetcher;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.model.PersistenceElement;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.persistence.model.RecycleBin;
import com.zalvevio.api.base.persistence.model.ServerPersistenceModel;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.persistence.filemodel.FileSystemPersistenceModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;
import com.zalvevio.api.free.datatypes.project.FolderObject;
import com.zalvevio.api.free.framework.projecttree.NamePreferences;
import com.zalvevio.api.free.framework.projecttree.SequenceNameFormatterTools;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.ClcIconType;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.gui.tree.DefaultClcTreeCellRenderer;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.OptionalLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.plaf.FontUIResource;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Customize renderer for {@link PersistenceModelTree}
 * 
 * Different icons, fonts etc.
 * 
 *
 */
class PersistenceModelTreeRenderer extends DefaultClcTreeCellRenderer {
    private static final long serialVersionUID = 4281296767021783242L;
    /**
     * A 16 px copy icon, shared by every copy-progress panel this class builds.
     */
    private static final Icon COPY_ICON = new DefaultClcIcon("actions/copy").deriveIconVariant(ClcIconSize.size16,
            ClcIconType.NORMAL);
    /**
     * A 16 px icon for the cancel button on copy-progress panels.
     */
    private static final Icon CANCEL_ICON = new DefaultClcIcon("buttons/close_x_red")
            .deriveIconVariant(ClcIconSize.size16, ClcIconType.NORMAL);

    /**
     * The structure of the last normal node rendered, possibly null. Copy and progress-bar nodes
     * return before it is set, so after them it still holds the previous row's structure.
     */
    private PersistenceStructure pst = null;

    private boolean isRegistred = false;

    /**
     * Maps a structure id to the type-name text shown in its tooltip. A null value means the type
     * has not been looked up yet. An empty string means a folder, which gets no type line. The
     * error message for an unreadable element is cached here as well.
     */
    private Map<String, String> typeNameCache;

    /**
     * The font size forced on every render, 12 unless setFontSize changes it.
     */
    private float fontSize = 12f;

    /**
     * The font style applied at the last render. It starts at -1, which matches none of the style
     * combinations computed below, so the first render always derives a new font.
     */
    private float fontStyle = -1;

    /**
     * Constructor.
     */
    public PersistenceModelTreeRenderer() {
        typeNameCache = new HashMap<String, String>();
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
        // The base renderer prepares this component first; the steps below then override its text,
        // icon, font, border and enabled state.
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        // This cast assumes every value in the tree is a PersistenceStructureNode; any other value
        // throws ClassCastException.
        PersistenceStructureNode node = (PersistenceStructureNode)value;

        // Copy nodes get a freshly built panel instead of this label, so pst and the font are left
        // untouched.
        if (node instanceof CopyNode) {
            return createCopyNodeComponent((CopyNode)node);
        }

        if (node instanceof AbstractProgressBarNode) {
            return ((AbstractProgressBarNode)node).getComponent();
        }

        pst = node.get();
        // A null placeholder is added only when the id is absent, so a type name that is already
        // loaded is not wiped on re-render. getToolTipText fills the placeholder in.
        if (pst != null && !typeNameCache.containsKey(pst.getId()))
            typeNameCache.put(pst.getId(), null);

        String text = node.toString();
        Icon icon = TreeIconResolver.getIcon(node);

        // A recycle bin holding 3 entries shows its name followed by " (3)". An empty bin keeps
        // its plain text.
        if (pst instanceof RecycleBin) {
            int count = ((RecycleBin)pst).count();
            if (count > 0) {
                text += " (" + count + ")";
            }
        }

        if (pst instanceof PersistenceElement) {
            Class<?> type = pst.getType();
            // The sequence's name is rebuilt with the formatter chosen in the name preferences,
            // but only when that formatter differs from the one SequenceNameFormatterTools
            // currently returns. Building the name loads the object. If loading throws, the node
            // keeps its default text and its icon is swapped for IconFetcher.fetchIcon(null).
            if (Sequence.class.isAssignableFrom(type)) {
                try {
                    NamePreferences np = (NamePreferences)WorkbenchManager.getSharedInstance().getPreferenceManager()
                            .getPluginById("pref_namesettings");
                    // Check if the formatter is equal to the current one
                    if (SequenceNameFormatterTools.getNameFormatter() != np.getCurrentSelection()) {
                        Sequence seq = (Sequence)pst.getObject();
                        text = np.getCurrentSelection().getName(seq);
                    }
                } catch (PersistenceExceptionUnchecked e) {
                    icon = IconFetcher.fetchIcon(null);
                }
            }
        }
        // The dirty check comes first, so a dirty element is italic bold even when other rules
        // would apply. The default persistence model is bold, and everything else is plain.
        int newFontStyle;
        if (pst instanceof PersistenceElement && ((PersistenceElement)pst).isDirty()) {
            newFontStyle = Font.ITALIC | Font.BOLD;
        } else if (pst == PersistenceModelManager.getInstance().getDefaultPersistenceModel())
            newFontStyle = Font.BOLD;
        else
            newFontStyle = Font.PLAIN;

        Font f = getFont();
        boolean fontChanged = false;
        // The size is reapplied whenever the current font has drifted from fontSize, for example
        // after the base renderer resets the font.
        if (f.getSize2D() != fontSize) {
            f = f.deriveFont(fontSize);
            fontChanged = true;
        }
        // The style is derived only when it differs from the one applied last, and the new style
        // is remembered for the next comparison.
        if (fontStyle != newFontStyle) {
            f = f.deriveFont(newFontStyle);
            fontStyle = newFontStyle;
            fontChanged = true;
        }

        if (fontChanged) {
            // If it is a UIResource we fetched the default
            // UI-font which cannot be changed.
            if (f instanceof FontUIResource) {
                f = new Font(f.getName(), f.getStyle(), f.getSize());
            }
            setFont(f);
        }

        if (isRegistred == false) {
            ToolTipManager toolTipManager = ToolTipManager.sharedInstance();
            toolTipManager.registerComponent(this);
        }

        // One pixel of empty space above each row.
        setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0));
        setText(text);
        setIcon(icon);

        // Cut nodes, and locations whose model is inactive, are drawn disabled (greyed).
        if (((PersistenceStructureNode)value).isCut() == true
                || (pst instanceof PersistenceModel && ((PersistenceModel)pst).isActive() == false)) {
            setEnabled(false);
        } else {
            setEnabled(true);
        }
        return this;
    }

    /**
     * Returns null for a null structure. A model gets its long description, prefixed with an
     * explanation when inactive. Any other structure gets an HTML block: the escaped name, then
     * the italic wrapped description, the type name, size information and object info, each on its
     * own line.
     */
    static String defineToolTip(PersistenceStructure pst, String typeName) {
        String toolTip = null;
        if (pst instanceof PersistenceModel) {
            PersistenceModel pm = (PersistenceModel)pst;
            if (pm.isActive() == false)
                toolTip = "The location is not active, since drive or folder does not exist. ("
                        + pm.getLongDescription() + ")";
            else
                toolTip = pm.getLongDescription();
        } else if (pst != null) {
            StringBuilder toolTipBuilder = new StringBuilder(StringEscapeUtils.escapeHtml4(pst.getName()));
            if (pst instanceof Described) {
                Described descPst = (Described)pst;
                String description = descPst.getDescription();
                if (!Null.isEmpty(description))
                    toolTipBuilder.append("<br><i>").append(splitLongLines(description)).append("</i>");
            }
            // The type name is appended unescaped, so the italic error markup produced by
            // getToolTipText renders as HTML.
            if (typeName != null)
                toolTipBuilder.append("<br>" + typeName);
            OptionalLong fileSize = PersistenceUtil.getFileSize(pst);
            boolean compressed = PersistenceUtil.isCompressed(pst);
            // A known size of 0 bytes adds nothing. The refresh hint appears only when the size is
            // unknown and the element lives in a file-system or server model. For example, a
            // 2048-byte compressed file gets its readable size followed by ", compressed" in
            // parentheses.
            if (fileSize.isPresent() && fileSize.getAsLong() >= 1) {
                toolTipBuilder.append(" (").append(StringTools.humanReadableSizeFromBytes(fileSize.getAsLong()));

                if (compressed)
                    toolTipBuilder.append(", compressed");

                toolTipBuilder.append(")");
            } else if (!fileSize.isPresent() && pst instanceof PersistenceElement) {
                final PersistenceModel persistenceModel = pst.getPersistenceModel();
                if (persistenceModel instanceof FileSystemPersistenceModel
                        || persistenceModel instanceof ServerPersistenceModel)
                    toolTipBuilder.append("<br>Please refresh folder to get file size.");
            }
            if (pst instanceof ClcObjectHolder) {
                // Object info is appended only when ClcObjectTools reports some for this holder.
                ClcObjectTools.getObjectInfo((ClcObjectHolder)pst).ifPresent(s -> toolTipBuilder.append("<br>" + s));
            }
            toolTip = "<html>" + toolTipBuilder.toString() + "</html>";
        }
        return toolTip;
    }

    @Override
    public String getToolTipText(MouseEvent event) {
        // pst comes from the latest render, so no tooltip is shown once a null structure was
        // rendered.
        if (pst == null)
            return null;

        String typeName = typeNameCache.get(pst.getId());

        // A null value, whether a placeholder or an absent key, triggers a one-time load of the
        // object to read its type name.
        if (typeName == null) {

            try {
                ClcObject obj = pst.getObject();
                // The usage count is raised and immediately lowered, so it ends where it started.
                obj.increaseUsage();
                obj.decreaseUsage();
                if (!(obj instanceof FolderObject)) {
                    typeName = obj.getTypeName();
                } else
                    typeName = "";
            } catch (PersistenceExceptionUnchecked e) {
                // The failure text is cached like a normal type name, so a broken element is not
                // reopened on every hover.
                typeName = "<i>(This data element could not be opened. It might be damaged or corrupted.)</i><br>";
            }
            typeNameCache.put(pst.getId(), typeName);
        }
        // Folders are cached as "" but passed on as null, so defineToolTip adds no type line for
        // them.
        if (typeName.equals(""))
            typeName = null;
        String toolTip = defineToolTip(pst, typeName);
        return toolTip;
    }

    // Wraps each line at 70 characters, escapes it for HTML and joins the
    // lines with <br>.
    private static String splitLongLines(String input) {
        return Stream.of(input.split("\n"))
                .flatMap(s -> Stream.of(StringTools.lineBreak(s, 70)))
                .map(StringEscapeUtils::escapeHtml4)
                .collect(Collectors.joining("<br>"));
    }

    /*
     * Returns the component to draw for the specialized copy node.
     */
    private Component createCopyNodeComponent(final CopyNode node) {
        // The fraction is truncated to a whole percent, so a progress of 0.456 shows as 45.
        final Activity activity = node.getActivity();
        final int progressPercent = (int)(100D * activity.getProgress());

        final JProgressBar progressBar = new JProgressBar(0, 100); // 100
                                                                   // percent.
        progressBar.setOpaque(false);
        progressBar.setStringPainted(true); // Paint a percent string on it
                                            // (progress bar paints the
                                            // progress
        // as a percentage if string not
        // set explicitly)
        progressBar.setValue(progressPercent);
        // A pending stop request takes priority over the move and copy labels.
        if (activity.shouldStop()) {
            progressBar.setString("Stopping... ");
        } else if (node.isMove()) {
            progressBar.setString("Moving... " + progressPercent + "%");
        } else {
            progressBar.setString("Copying... " + progressPercent + "%");
        }
        // The bar is 150 px wide and 3 px taller than the renderer's font size.
        progressBar.setPreferredSize(new Dimension(150, getFont().getSize() + 3));

        final JPanel northPanel = new JPanel();
        northPanel.setLayout(new BoxLayout(northPanel, BoxLayout.X_AXIS));
        northPanel.setOpaque(false);
        JLabel lb = new JLabel(COPY_ICON);
        northPanel.add(lb);

        JButton comp = new JButton(CANCEL_ICON);
        comp.setBorder(BorderFactory.createEmptyBorder());
        // Firing the button asks the node's activity to stop its process.
        comp.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                activity.stopProcess();
            }
        });

        northPanel.add(Box.createRigidArea(new Dimension(2, 0)));
        northPanel.add(progressBar);
        northPanel.add(Box.createHorizontalGlue());
        northPanel.add(comp);

        final JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);
        panel.add(northPanel, BorderLayout.NORTH);
        return panel;
    }

    /**
     * This takes effect on the next render, which compares the current font size against this
     * value.
     */
    void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }
}
