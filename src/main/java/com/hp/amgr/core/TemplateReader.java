/*
 * Rescans the local and amgr template directories under dataroot, registering each .atd file with
 * the shared data layer and refreshing it, then validating each set. The constructor reads the run
 * interval from templatereader.interval; each workTimer() run performs one scan and logs how long
 * it took.
 */
package com.hp.amgr.core;

import java.io.File;

public class TemplateReader
extends Worker {

	// -------------------------------------------------------------------------
	public TemplateReader() {
		super("templatereader");
		Properties properties = Properties.getProperties();
		String interval = properties.getProperty("templatereader.interval");
		logger.info("template reader at interval " + interval);
		// The interval is passed on as the raw property string; how it is read is left to
		// setInterval.
		setInterval(interval);
	}
	// -------------------------------------------------------------------------

	// -------------------------------------------------------------------------
	@Override
	public void workTimer() {
		logger.info("template reader");
		// Wall-clock timing around one full scan of both directories.
		long start = System.currentTimeMillis();
		readTemplates();
		long end = System.currentTimeMillis();
		logger.info("template reader took " + (end - start) + "ms");
	}
	// -------------------------------------------------------------------------

	// -------------------------------------------------------------------------
	private void readTemplates() {
		Properties properties = Properties.getProperties();
		String root = properties.getProperty("dataroot") + SEPARATOR + "templates";
		DataInterfaceThick data = Data.getData();
		String[] filenames = null;
		String userRoot = null;
		String amgrRoot = null;

		//---------------------------------------------------------
		// Find template files in the user directory
		userRoot = root + SEPARATOR + "local";
		logger.info("looking for user templates in " + userRoot);
		// File.list returns null when the directory is missing or unreadable; the loop is then
		// skipped but validation below still runs.
		filenames = new File(userRoot).list();
		if (filenames != null) {
			for (int i = 0; i < filenames.length; ++i) {
				// The match is case-sensitive, so x.ATD is not picked up.
				if (filenames[i].endsWith(".atd")) {
					String s = userRoot + SEPARATOR + filenames[i];
					logger.info("user template file " + s);
					// Gets the TemplateFile for this path from the data layer and refreshes it.
					TemplateFile tf = data.findaddUserTemplateFile(s);
					tf.refresh();
				}
			}
		}
		// Runs once per scan, after every local file has been refreshed.
		data.validateUserTemplateFiles();

		//---------------------------------------------------------
		// Find template files in the amgr directory
		amgrRoot = root + SEPARATOR + "amgr";
		// amgr templates are scanned after the user ones, by the same rules but without a per-file
		// log line.
		logger.info("looking for amgr templates in " + amgrRoot);
		filenames = new File(amgrRoot).list();
		if (filenames != null) {
			for (int i = 0; i < filenames.length; ++i) {
				if (filenames[i].endsWith(".atd")) {
					String s = amgrRoot + SEPARATOR + filenames[i];
					TemplateFile tf = data.findaddAmgrTemplateFile(s);
					tf.refresh();
				}
			}
		}
		data.validateAmgrTemplateFiles();

	}
	// -------------------------------------------------------------------------

}
