/*
 * Edits a PageSetupKey through a button that opens a page setup dialog. updateWidget wraps the
 * key's PageSetup in a fresh model and hands it to the panel. The dialog, created on the first
 * click, edits that model, and confirming it reports the widget as changed to the wizard state.
 * updateParameters copies the model's fields into a new PageSetup and stores that in the key.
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

final class PageSetupWizardWidget extends AbstractKeyWizardWidget<String, PageSetupKey> implements WizardWidget {

	/**
	 * Created with the widget; the dialog inside it is built lazily.
	 */
	private final PageSetupPanel pageSetupPanel = new PageSetupPanel();
	
	PageSetupWizardWidget(final WizardState state, final PageSetupKey key) {
		super(state, key);
	}
	
	public void addTo(WizardWidgetContainer wwc) {
		wwc.add(pageSetupPanel, WizardWidgetContainer.Modifier.NORMAL);
	}

	public void updateWidget() {
		PageSetup ps = key.getSetup();
		// Each update replaces the model, so an existing dialog shows the key's current setup
		// rather than earlier unsaved edits.
		PageSetupModel model = new PageSetupModel(ps);
		pageSetupPanel.setModel(model);
		
		pageSetupPanel.setEnabled(state.isEnabled());
	}

	public void updateParameters(WizardErrorHandler errorHandler) {
		// Built fresh field by field from the model, so any setting not copied below takes a new
		// PageSetup's own default.
		PageSetup ps = new PageSetup();
		PageSetupModel model = pageSetupPanel.getPageModel();
		
		ps.setFitToPagesX(model.isFitToPagesX());
		ps.setFitToPagesY(model.isFitToPagesY());
		ps.setFooterText(model.getFooterText());
		ps.setHeaderText(model.getHeaderText());
		ps.setShowPageNumber(model.isShowPageNumber());
		ps.setHorizontalPages(model.getHorizontalPages());
		ps.setVerticalPages(model.getVerticalPages());
		// Paper size and orientation are held as int values in the model and converted with
		// fromInt.
		ps.setPaperSize(PageSetup.PaperSize.fromInt(model.getPaperSizeIndex()));
		ps.setOrientation(PageSetup.PageOrientation.fromInt(model.getOrientation()));
		ps.setAllowMultiplePagesPerSheet(model.isAllowMultiplePagesPerSheet());
		
		key.putSetup(ps);
	}
	
	private final class PageSetupPanel extends JPanel {

		private static final long serialVersionUID = 1L;
		
		private PageSetupDialog pageSetup;
		/**
		 * Starts with an empty model so getPageModel has a value before updateWidget runs.
		 */
		private PageSetupModel model = new PageSetupModel();
		private ClcIconButton iconButton;
		
		public PageSetupPanel() {
			super();
			setLayout(new BorderLayout());
			iconButton = new ClcIconButton("Page setup", new SimpleClcIcon("actions/printer_16_n_p.png"));
			iconButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					getPageSetup().setVisible(true);
				}
			});
			add(iconButton, BorderLayout.WEST);
		}
		
		@Override
		public void setEnabled(boolean enabled) {
			iconButton.setEnabled(enabled);
		}

		public void setModel(PageSetupModel model) {
			this.model = model;
			// An existing dialog is pointed at the new model; otherwise getPageSetup hands the
			// model over when it creates the dialog.
			if (pageSetup != null) {
				pageSetup.setPageSetupModel(model);
			}
		}

		public PageSetupModel getPageModel() {
			return model;
		}

		public PageSetupDialog getPageSetup() {
			if (pageSetup == null) {
				// The owner window is looked up at the first click; a window that is not a Dialog
				// leaves the owner null.
				Window parentWindow = SwingUtilities.getWindowAncestor(this);
				Dialog parentDialog = null;
				if (parentWindow instanceof Dialog) {
					parentDialog = (Dialog) parentWindow;
				}
				pageSetup = new PageSetupDialog(parentDialog, WorkbenchManager.getSharedInstance(), "OK", "Cancel", "Help") {
					private static final long serialVersionUID = -5634920198457836242L;

					@Override
					protected void confirmPressed() {
						// Only the confirm path is hooked to notify the wizard state that the page
						// model changed.
						super.confirmPressed();
						PageSetupWizardWidget.this.pageModelUpdated();
					}
				};
				// DOCUMENT_MODAL blocks input to the windows of the owner's document while the
				// dialog is open.
				pageSetup.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
				pageSetup.setLocationRelativeTo(parentWindow);
				pageSetup.setPageSetupModel(model);
			}
			return pageSetup;
		}
	}
	
	private void pageModelUpdated() {
		state.widgetChanged(this);
	}
}
