/*
 * Builds the widget list for an object info editor: four standard widgets for every object, then
 * the widgets of each contribution registered for the object, then its custom attribute widgets.
 * The static block fills the shared contribution registry once, when the class is initialized, so
 * the registrations exist before any getWidgets call on an instance.
 */
package com.zalvevio.plugins.editors.structural;

import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorContribution;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorContributionInput;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorContributionRegistry;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidget;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidgetsFacade;
import com.zalvevio.plugins.editors.report.ReportInfoEditorContribution;
import com.zalvevio.plugins.editors.structural.custattr.CustomAttributeWidgets;
import com.zalvevio.plugins.editors.structural.metadata.MetadataAssociationsWidget;
import com.zalvevio.plugins.editors.structural.sequence.SequenceInfoEditorContribution;
import com.zalvevio.plugins.editors.structural.sequencelist.SequenceListInfoEditorContribution;
import com.zalvevio.plugins.editors.structural.standard.DescriptionWidget;
import com.zalvevio.plugins.editors.structural.standard.FileInfoWidget;
import com.zalvevio.plugins.editors.structural.standard.NameWidget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Implementation of {@link ClcObjectInfoEditorWidgetsFacade}.
 *
 */
public class ClcObjectInfoEditorWidgetsFacadeImpl implements ClcObjectInfoEditorWidgetsFacade {

	static {
		// register contributions
		ClcObjectInfoEditorContributionRegistry.register(SequenceInfoEditorContribution.SEQUENCE_CONTRIBUTION);
		// These registrations run only once per class initialization, so creating many facade
		// instances does not register a contribution twice.
		ClcObjectInfoEditorContributionRegistry.register(SequenceListInfoEditorContribution.SEQUENCE_LIST_CONTRIBUTION);
		ClcObjectInfoEditorContributionRegistry.register(ReportInfoEditorContribution.REPORT_CONTRIBUTION);
	}

	@Override
	public List<? extends ClcObjectInfoEditorWidget> getWidgets(ClcObjectInfoEditorContributionInput in) {

		//get widgets for all contributions for the input object
		final List<ClcObjectInfoEditorWidget> ret = new ArrayList<ClcObjectInfoEditorWidget>();
		// Fixed order: name, description, metadata associations and file info always come first,
		// whatever the object type.
		ret.add(new NameWidget(in));
		ret.add(new DescriptionWidget(in));
		ret.add(new MetadataAssociationsWidget(in));
		ret.add(new FileInfoWidget(in));
		
		// Only contributions whose registry entry matches the input object are returned. An object
		// with no match adds nothing here, leaving the four standard widgets plus custom
		// attributes.
		final Collection<ClcObjectInfoEditorContribution> contributions = ClcObjectInfoEditorContributionRegistry.getForObject(in.getObject());
		for (ClcObjectInfoEditorContribution contribution : contributions) {
			ret.addAll(contribution.getWidgets(in));
		}

		//add custom attributes widgets
		final List<ClcObjectInfoEditorWidget> customAttributeWidgets = CustomAttributeWidgets.getCustomAttributeWidgets(in);
		// Custom attribute widgets are appended last, after all contribution widgets.
		ret.addAll(customAttributeWidgets);

		// A new list is built on each call, so callers can change it without affecting later
		// calls.
		return ret;
	}

}
