/*
 * Wizard widget that edits a page setup key through a button that opens a page setup dialog. The
 * panel holds the current PageSetupModel. updateWidget builds a fresh model from the key's setup,
 * and updateParameters copies each model field into a new PageSetup and stores that in the key.
 * The dialog is created lazily on the first click and is bound to the panel's model. Pressing OK
 * in it calls notifyChanged, so the wizard state learns of the edit.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.keys.PageSetupKey;
import com.zalvevio.api.base.util.pagesetup.PageSetup;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardWidget;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetContainer;
import com.zalvevio.api.clc.print.PageSetupDialog;
import com.zalvevio.api.clc.print.PageSetupModel;
import com.zalvevio.api.free.gui.icon.ClcIconButton;
import com.zalvevio.api.free.gui.icon.SimpleClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

final class PageSetupWidget extends KeyWidget<String, PageSetupKey> implements WizardWidget {

    final class PageSetupPanel extends JPanel {
        private static final long serialVersionUID = 1L;
        private PageSetupDialog dialog;
        /**
         * Default model, used until updateWidget supplies one built from the key.
         */
        private PageSetupModel model = new PageSetupModel();
        private ClcIconButton button;

        public PageSetupPanel() {
            setLayout(new BorderLayout());

            button = new ClcIconButton("Page setup", new SimpleClcIcon("actions/printer_16_n_p.png"));
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    getDialog().setVisible(true);
                }
            });
            add(button, BorderLayout.WEST);
        }

        /**
         * Only the button is enabled or disabled; the panel's own enabled flag is left unchanged.
         */
        @Override
        public void setEnabled(boolean state)
        {
            button.setEnabled(state);
        }
        public void setModel(PageSetupModel model) {
            this.model = model;
            // A dialog that already exists is switched to the new model, so reopening it edits the
            // current setup.
            if (dialog != null) {
                dialog.setPageSetupModel(model);
            }
        }

        public PageSetupModel getModel() {
            return model;
        }

        /**
         * Built on first use, from a click when the panel is already in a window, so an enclosing
         * Dialog can become the owner; any other ancestor gives a null owner.
         */
        public PageSetupDialog getDialog() {
            if (dialog == null) {                
                Window window = SwingUtilities.getWindowAncestor(this);
                Dialog dlg=null;
                if (window instanceof Dialog) {
                    dlg=(Dialog) window;                    
                }
                dialog = new ConfirmingPageSetupDialog(PageSetupWidget.this,dlg, WorkbenchManager.getSharedInstance(), 
                        "OK", "Cancel", "Help");
                // Document-modal: while open, it blocks input to the other windows of the same
                // document.
                dialog.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
                
                dialog.setLocationRelativeTo(window);
                dialog.setPageSetupModel(model);
            }
            return dialog;
        }        
    }
    
    private final PageSetupPanel panel = new PageSetupPanel();

    PageSetupWidget(WizardState w, PageSetupKey k) {
        super(w, k);
        
    }

    public void addTo(WizardWidgetContainer container) {
        container.add(panel, WizardWidgetContainer.Modifier.NORMAL);
        
    }

    public void updateWidget() {
        
        PageSetup setup = key.getSetup();
        PageSetupModel model = new PageSetupModel(setup);
        panel.setModel(model);
        panel.setEnabled(state.isEnabled());
    }

    public void updateParameters(WizardErrorHandler handler) {
        // A fresh PageSetup is filled field by field, so any field the model does not carry keeps
        // the PageSetup default.
        PageSetup setup = new PageSetup();
        PageSetupModel model = panel.getModel();
        setup.setFitToPagesX(model.isFitToPagesX());        
        setup.setFitToPagesY(model.isFitToPagesY());
        setup.setFooterText(model.getFooterText());
        setup.setHeaderText(model.getHeaderText());
        setup.setShowPageNumber(model.isShowPageNumber());
        setup.setHorizontalPages(model.getHorizontalPages());
        setup.setVerticalPages(model.getVerticalPages());
        // The model holds paper size and orientation as ints, which fromInt turns back into the
        // enum values.
        setup.setPaperSize(PageSetup.PaperSize.fromInt(model.getPaperSizeIndex()));
        setup.setOrientation(PageSetup.PageOrientation.fromInt(model.getOrientation()));
        setup.setAllowMultiplePagesPerSheet(model.isAllowMultiplePagesPerSheet());
        key.putSetup(setup);
        
    }
    
    void notifyChanged() {
        state.widgetChanged(this);
    }

}
