/*
 * Edits one file-system persistence configuration through an enabled checkbox, a path box and a
 * permissions checkbox. A rebuild-index checkbox is added only for configurations already listed
 * in the set passed in. Checkbox clicks write straight into the configuration object. The path is
 * copied over by presaveAction when the box loses focus, or when Enter triggers doSave. The
 * rebuild-index checkbox keeps the shared set in step by adding or removing this configuration as
 * it is ticked.
 */
package com.zalvevio.client.thin.gui.admin;

import com.zalvevio.client.thin.gui.editors.TextBoxWithLabel;
import com.zalvevio.client.thin.model.admin.configuration.system.FileSystemPersistenceModelConf;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;

import java.util.Set;

/**
 * Configuration panel for a persistence model with files.
 */
public class FileConfEditor extends ConfigurationPanel implements Controllable,
		Saveable {

	/**
	 * Initialized per instance, so it runs after the static block has filled STRINGS even though
	 * STRINGS is declared later.
	 */
	private final TextBoxWithLabel path = new TextBoxWithLabel(
			FileConfEditor.STRINGS[2]);
	private final CheckBox chkEnabled;
	private Grid discContent;
	private CheckBox initialRebuildIndex;
	private CheckBox permissionsEnabled;
	private boolean initial;
	/**
	 * Package-visible; the checkbox handlers and presaveAction all write into this object.
	 */
	FileSystemPersistenceModelConf modelConf;
	/**
	 * Owned by the caller and changed in place by the rebuild checkbox handler, so the caller sees
	 * each tick and untick directly.
	 */
	private Set<FileSystemPersistenceModelConf> initialRebuildIndexConfs;

	private static final String[] STRINGS = new String[7];

	// Texts are stored XOR-encoded and decoded once when the class is loaded.
	static {
		String[] encoded = { "", "", "", "", "", "", "" };
		for (int i = 0; i < encoded.length; i++) {
			STRINGS[i] = decode(encoded[i]);
		}
	}

	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 20;
				break;
			case 1:
				key = 95;
				break;
			case 2:
				key = 121;
				break;
			case 3:
				key = 36;
				break;
			default:
				key = 103;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public FileConfEditor(FileSystemPersistenceModelConf modelConf,
			boolean initial, Set<FileSystemPersistenceModelConf> initialRebuildIndexConfs) {
		this.initialRebuildIndexConfs = initialRebuildIndexConfs;
		this.modelConf = modelConf;
		// True only when the set exists and already holds this configuration; it decides whether
		// the third grid row is filled.
		this.initial = this.initialRebuildIndexConfs != null && this.initialRebuildIndexConfs.contains(this.modelConf);
		discContent = new Grid(3, 3);

		initialRebuildIndex = new CheckBox();
		// Starts ticked to match the set, which already contains this configuration whenever the
		// box is shown.
		initialRebuildIndex.setValue(true);
		initialRebuildIndex.addClickHandler(createListener());
		chkEnabled = createCheckBox(modelConf);
		permissionsEnabled = createPermissionCheckBox(modelConf);
		path.setWidth(STRINGS[0]);
		// A null or blank path name leaves the box as constructed instead of showing whitespace.
		if (modelConf.getPathName() != null
				&& modelConf.getPathName().trim().length() > 0)
			path.setText(modelConf.getPathName());
		// Losing focus copies the typed path into the configuration without notifying the save
		// listeners.
		path.addBlurHandler(new BlurHandler() {

			@Override
			public void onBlur(BlurEvent event) {
				presaveAction();
			}
		});
		discContent.setWidget(0, 0, chkEnabled);
		discContent.setWidget(0, 1, new Label(STRINGS[1]));
		discContent.setWidget(0, 2, path);
		discContent.setWidget(1, 1, permissionsEnabled);
		discContent.setText(1, 2, STRINGS[3]);
		if (this.initial) {
			discContent.setWidget(2, 1, initialRebuildIndex);
			discContent.setText(2, 2,
					STRINGS[4]);
		}
		add(discContent);

		path.addKeyUpHandler(new KeyUpHandler() {

			@Override
			public void onKeyUp(KeyUpEvent event) {
				 // Key code 13 is Enter; doSave then copies the path through presaveAction and
				 // fires the save listeners.
				 if(event.getNativeKeyCode()==13)
					 doSave();
			}
		});
	}

	private ClickHandler createListener() {
		return new ClickHandler() {

			@Override
			public void onClick(ClickEvent event) {
				// The checkbox is only placed in the grid when initial is true, which needs a
				// non-null set, so clicks reach this handler only in that case.
				if (initialRebuildIndex.getValue())
					initialRebuildIndexConfs.add(modelConf);
				else
					initialRebuildIndexConfs.remove(modelConf);
			}
		};
	}

	@Override
	public void setEnabled(boolean enabled) {
		path.setEnabled(enabled);
		chkEnabled.setEnabled(enabled);
		initialRebuildIndex.setEnabled(enabled);
	}

	/**
	 * The handler reads the new value from the event source, so the configuration is updated on
	 * every click with no separate save step.
	 */
	private CheckBox createCheckBox(
			final FileSystemPersistenceModelConf configuration) {
		final CheckBox chk = new CheckBox();
		chk.setValue(configuration.isEnabled());
		chk.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(final ClickEvent event) {
				final boolean enabeledOnGui = ((CheckBox) event.getSource())
						.getValue();
				configuration.setEnabled(enabeledOnGui);
			}
		});
		chk.setTitle(STRINGS[5]);
		return chk;
	}
	/**
	 * Same pattern as createCheckBox, applied to the permissions flag.
	 */
	private CheckBox createPermissionCheckBox(
			final FileSystemPersistenceModelConf configuration) {
		final CheckBox chk = new CheckBox();
		chk.setValue(configuration.isPermissionsEnabled());
		chk.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(final ClickEvent event) {
				final boolean enabeledOnGui = ((CheckBox) event.getSource())
						.getValue();
				configuration.setPermissionsEnabled(enabeledOnGui);
			}
		});
		chk.setTitle(STRINGS[6]);
		return chk;
	}

	public TextBox getPathTextBox() {
		return path;
	}

	/**
	 * Called on blur and by doSave before the listeners run; the path text is written as is,
	 * including a blank one.
	 */
	@Override
	public void presaveAction() {
		if (modelConf != null) {
			modelConf.setPathName(path.getText());
		}

	}
}
