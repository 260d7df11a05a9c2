/*
 * Builds a GWT tree item that shows the result of a server command. The constructor adds up to
 * three kinds of children in a fixed order: a group listing the generic output objects, a
 * process-status view, and then one branch chosen by the output's runtime type. The type branches
 * show removed process descriptions, imported object references, the single exported file, algo
 * messages with log and channels, or else the output's escaped text. Every caption comes from
 * `TEXTS`, which `decode` fills once when the class loads.
 */
package com.zalvevio.client.thin.gui.views;

import com.zalvevio.client.thin.gui.ModelTree;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.algo.AlgoOutputPosting;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannelOutput;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoOutput;
import com.zalvevio.client.thin.model.command.exporter.ServerExporterOutput;
import com.zalvevio.client.thin.model.command.importer.ServerImporterOutput;
import com.zalvevio.client.thin.model.command.maintenance.RemoveTerminatedProcessesOutput;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TreeItem;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ServerCommandOutputView extends TreeItem {
	/**
	 * Decoded in the static initializer, so the captions are ready before any constructor reads
	 * them; index `i` of `TEXTS` is the decoded form of entry `i` of the literal array.
	 */
	private static final String[] TEXTS = decode(new String[] { "", "", "",
			"", "", "", "", "", "", "", "", "" });

	// the texts are stored scrambled, each char XORed with a repeating five-value key
	private static String[] decode(String[] encoded) {
		// The result keeps the input's length and order, which is what lets callers use fixed
		// indexes. The key depends only on the character position modulo 5: for example,
		// characters 2, 7 and 12 all use the case-2 key. Because XOR is its own inverse, the same
		// routine would also re-encode a string.
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int key;
				switch (j % 5) {
				case 0:
					key = 38;
					break;
				case 1:
					key = 1;
					break;
				case 2:
					key = 47;
					break;
				case 3:
					key = 102;
					break;
				default:
					key = 59;
					break;
				}
				chars[j] = (char) (chars[j] ^ key);
			}
			decoded[i] = new String(chars).intern();
		}
		return decoded;
	}

	public ServerCommandOutputView(ServerCommandOutput scOutput,
			ModelTree modelTree) {
		// Delegates to the main constructor with `TEXTS[0]` as the root caption.
		this(TEXTS[0], scOutput, modelTree);

	}

	public ServerCommandOutputView(String rootName, ServerCommandOutput output,
			ModelTree modelTree) {
		super(SafeHtmlUtils.fromTrustedString(rootName));
		// A null output leaves only the root: this check skips the generic groups, and every
		// `instanceof` test below is false for null.
		if (output != null) {
			List outpuObjects = output.getOutpuObjects();
			if (outpuObjects != null && outpuObjects.size() > 0) {
				TreeItem inViewRefsGroup = new TreeItem(SafeHtmlUtils.fromTrustedString(
						TEXTS[1]));
				for (Object refDesc : outpuObjects) {
					// Each output object appears through its `toString()` in a `Label`, which
					// shows plain text rather than HTML.
					Label label = new Label(refDesc.toString());
					inViewRefsGroup.addItem(label);
				}

				this.addItem(inViewRefsGroup);
			}

			ClcProcessReflection processStatus = output.getProcessStatus();
			if (processStatus != null) {
				this
						.addItem(new ClcProcessReflectionView(processStatus,
								modelTree));
			}
		}

		// Exactly one of these branches runs, and the generic children added above always come
		// before it.
		if (output instanceof RemoveTerminatedProcessesOutput) {
			RemoveTerminatedProcessesOutput out = (RemoveTerminatedProcessesOutput) output;
			ArrayList<String> removedProcessDescriptions = out
					.getRemovedProcessDescriptions();
			for (String description : removedProcessDescriptions) {
				Label label = new Label(description);
				this.addItem(label);
			}
		} else if (output instanceof ServerImporterOutput) {
			ServerImporterOutput importerOutput = (ServerImporterOutput) output;
			CLCObjectReferencesView cLCObjectReferencesView = new CLCObjectReferencesView(
					TEXTS[11], importerOutput
							.getImportedObjectReferences(), modelTree);
			this.addItem(cLCObjectReferencesView);
		} else if (output instanceof ServerExporterOutput) {
			ServerExporterOutput exporterOutput = (ServerExporterOutput) output;
			ClcUrlParameter exportedFile = exporterOutput.getExportedFile();
			// The single exported file is wrapped in a one-element list so it can use the same
			// list-taking references view as the importer branch.
			ArrayList<ClcUrlParameter> refs = new ArrayList<ClcUrlParameter>();
			refs.add(exportedFile);

			CLCObjectReferencesView cLCObjectReferencesView = new CLCObjectReferencesView(
					TEXTS[4], refs, modelTree);
			this.addItem(cLCObjectReferencesView);
		} else if (output instanceof ServerCommandAlgoOutput) {
			// add the messages posted while running the algo

			ServerCommandAlgoOutput commandAlgoOutput = (ServerCommandAlgoOutput) output;
			TreeItem messageRoot;

			List messages = commandAlgoOutput.getMessages();
			ClcUrlParameter logElementRef = commandAlgoOutput.getLogObjRef();

			// A null message list gives the `TEXTS[10]` caption with no child, while an empty list
			// gives the `TEXTS[8]` caption with one empty HTML child.
			if (messages != null) {
				messageRoot = new TreeItem(SafeHtmlUtils.fromTrustedString(TEXTS[8]));
				String msg = "";
				for (AlgoOutputPosting algoMessage : (List<AlgoOutputPosting>) messages) {
					// Each posting's short date-time stamp, a space and its text are escaped
					// together; `TEXTS[2]` is appended unescaped after every entry. Two postings
					// therefore yield `escaped1 + TEXTS[2] + escaped2 + TEXTS[2]`.
					msg = msg
							+ SafeHtmlUtils.htmlEscape(DateTimeFormat.getShortDateTimeFormat().format(
									new Date(algoMessage.getTimestampMilis()))
							+ " " + algoMessage.toString()) + TEXTS[2];
				}
				HTML htmlMsg = new HTML(msg);
				messageRoot.addItem(htmlMsg);

			} else {
				messageRoot = new TreeItem(SafeHtmlUtils.fromTrustedString(TEXTS[10]));
			}
			this.addItem(messageRoot);

			TreeItem logRoot;

			// add the log element

			if (logElementRef != null) {
				// When a log reference exists, it appears under the `TEXTS[5]` caption; otherwise
				// the `TEXTS[6]` caption stands alone.
				logRoot = new TreeItem(SafeHtmlUtils.fromTrustedString(TEXTS[5]));
				CLCObjectReferencesView logView = new CLCObjectReferencesView(
						logElementRef, modelTree);
				logRoot.addItem(logView);
			} else {
				logRoot = new TreeItem(SafeHtmlUtils.fromTrustedString(TEXTS[6]));
			}

			this.addItem(logRoot);

			List<ServerAlgoChannelOutput> serverAlgoOutputChannels = commandAlgoOutput
					.getServerAlgoOutputChannels();

			// Each channel adds exactly one child, so the count of channel nodes matches the list
			// size, with `TEXTS[9]` placeholders for null channels or missing references.
			for (ServerAlgoChannelOutput channelOutput : serverAlgoOutputChannels) {
				TreeItem channelItem;

				if (channelOutput != null
						&& channelOutput.getChannelOutputObjectReferences() != null) {
					// The caption is built as `TEXTS[7]`, then the channel name, then `TEXTS[3]`.
					channelItem = new CLCObjectReferencesView(
							TEXTS[7]
									+ channelOutput.getName()
									+ TEXTS[3],
							channelOutput.getChannelOutputObjectReferences(),
							modelTree);
				} else {
					channelItem = new TreeItem(SafeHtmlUtils.fromTrustedString(TEXTS[9]));
				}
				this.addItem(channelItem);
			}
		} else if (output != null) {
			// This is the fallback for any other non-null output type: its `toString()` text is
			// shown through `formatCSV`.
			this.addItem(formatCSV(output.toString()));
		}
	}

	private Widget formatCSV(String csv) {
		// Escaping runs before the replacement, so markup in the content stays inert while the
		// inserted `TEXTS[2]` markup is kept raw.
		final HTML html = new HTML(SafeHtmlUtils.htmlEscape(csv).replaceAll("", TEXTS[2]));
		html.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_LEFT);
		return html;
	}
}
