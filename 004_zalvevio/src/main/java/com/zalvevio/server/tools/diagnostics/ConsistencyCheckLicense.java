/*
 * Builds a diagnostics report that lists the files under the plugin license directory as HTML
 * snippets. The no-argument entry point resolves the directory and the current time, and turns any
 * exception into a failed report. The two-argument overload walks the tree and parses each file as
 * a LicenseFile. For each file with features, it adds one block that groups the features under
 * their order ID and marks expired ones in red. Files that fail to parse or cannot be visited are
 * listed as not being license files. The check stays ok unless the walk itself throws.
 */
package com.zalvevio.server.tools.diagnostics;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.baseimplementation.license.LicenseFile;
import com.zalvevio.baseimplementation.license.LicenseFileFeature;
import com.zalvevio.baseimplementation.license.LmxCenter;
import com.zalvevio.client.thin.model.bugsubmission.DiagnosticsCheckType;
import com.zalvevio.client.thin.model.bugsubmission.DiagnosticsReport;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Lists the installed license files and their contents for the Consistency Check page.
 */
public class ConsistencyCheckLicense {
	/**
	 * List all installed licenses.
	 */
	public static DiagnosticsReport listInstalledLicenseFiles() {
		try {
			return listInstalledLicenseFiles(Paths.get(LmxCenter.getInstance().getPluginLicenseDir()), Calendar.getInstance().getTime());
		} catch (Exception e) {
			DiagnosticsReport report = new DiagnosticsReport(DiagnosticsCheckType.INSTALLED_LICENSE_FILES);
			report.setCheckOk(false);
			report.getTestResultDescriptionsHtml().add("Failed to list installed license files: " + e.getMessage());
			return report;
		}
	}

	/**
	 * Expiry is judged against the given date rather than the clock, so callers can evaluate the
	 * licenses at any chosen moment.
	 */
	public static DiagnosticsReport listInstalledLicenseFiles(final Path licenseDir, Date currentDate) {
		final DiagnosticsReport report = new DiagnosticsReport(DiagnosticsCheckType.INSTALLED_LICENSE_FILES);
		final List<String> testResults = report.getTestResultDescriptionsHtml();
		report.setCheckOk(true);
		try {
			Files.walkFileTree(licenseDir, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path t, BasicFileAttributes bfa) throws IOException {
					// getFileName returns null for a root path, so an empty name is used in that
					// case.
					String file = t.getFileName() == null ? "" : t.getFileName().toString();

					try {
						LicenseFile lic = new LicenseFile(t.toFile());

						// A license file that parses but has no features adds nothing to the
						// report.
						if (!lic.getFeatures().isEmpty()) {
							StringBuilder b = new StringBuilder("<b>" + file + ":</b></br>");
							String lastOrderId = "";

							for (LicenseFileFeature f : lic.getFeatures()) {
								boolean orderIdPresent = !Null.isEmpty(f.getId());
								boolean newOrderId;

								newOrderId = !lastOrderId.equals(f.getId());

								// A heading is printed only when the ID differs from the last one
								// printed. IDs A, A, B give heading A, two product lines, heading
								// B, one line. An empty ID neither prints a heading nor resets
								// lastOrderId.
								if (orderIdPresent && newOrderId) {
									lastOrderId = f.getId();

									b.append("Order ID: ");
									b.append(lastOrderId);
									b.append("</br>");
								}

								b.append("&nbsp; <span style='font-size:75%'>Product: ");
								b.append(f.getName());
								b.append("; Versions up to: ");
								b.append(f.getMajorVersion());
								b.append(".x");
								b.append("</span>");

								if (!f.isValidOn(currentDate)) {
									// Four or more M letters select the full month name in the
									// default locale.
									String format = "dd. MMMMMMMMMM yyyy";

									b.append("; <span style='color:red'>Expired on ");
									b.append(new SimpleDateFormat(format).format(f.getExpiryDate()));
									b.append("</span>");
								}

								b.append("</br>");
							}

							testResults.add(b.toString());
						}
					} catch (Exception e) {
						// Any parse failure, not only an IOException, marks the file as not a
						// license file, and the walk continues.
						testResults.add(file + " <b>(not a license file)</b>");
					}

					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFileFailed(Path file, IOException ioe) throws IOException {
					testResults.add(file + " (not a license file)");

					return FileVisitResult.CONTINUE;
				}
			});

			// The list is empty only if no file had features and no file failed.
			if (testResults.isEmpty()) {
				testResults.add("No license files found");
			}

			// The header is inserted at index 0 after the emptiness test, so it does not count as
			// a result.
			testResults.add(0, "<b>Listing license files under: " + licenseDir + "</b>");
		} catch (Exception e) {
			// Entries collected before the walk failed stay in the report.
			report.setCheckOk(false);
			testResults.add("Failed to check license setup: " + e.getMessage());
		}

		return report;
	}
}
