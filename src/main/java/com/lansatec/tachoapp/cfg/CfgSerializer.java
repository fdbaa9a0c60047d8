/*
 * Reads and writes the application's INI configuration file. load first loads the user file over
 * one copy of the bundled defaults and takes each setting from there. Any setting that is blank or
 * rejected in that copy is taken from a second, untouched copy of the defaults. persist writes the
 * four settings back. Load and save errors are logged, not thrown.
 */
package com.lansatec.tachoapp.cfg;

import com.lansatec.tachoapp.ServiceFactory;
import com.lansatec.tachoapp.ServiceLocator;
import com.lansatec.tachoapp.TachoApp;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.ini4j.Ini;
import org.slf4j.Logger;

public class CfgSerializer {
	private static final Logger logger = ServiceLocator.logger();
	
	private final File file;
	
	public CfgSerializer(File file) {
		this.file = file;
	}
	
	public Cfg load() {
		Ini dflt = createDefault();
		// Two separate copies: one receives the user file, the other stays untouched as the
		// fallback source.
		Ini merged = createDefault();
		
		try {
			// A missing or unreadable file only logs an error; the default content already in
			// merged still applies.
			merged.load(file);
		} catch (Exception e) {
			logger.error(String.format("Unable to load configuration from [%s].", file.getAbsolutePath()), e);
		}
		
		return new Cfg(createMainSection(merged, dflt), createServerSection(merged, dflt));
	}
	
	public boolean persist(Cfg cfg) {
		Ini ini = new Ini();
		
		ini.put("main", "language", cfg.getMain().getLanguage());
		// Written as "true" or "false", which Cfg's toBoolean reads back correctly.
		ini.put("main", "autoStart", cfg.getMain().autoStart() ? "true" : "false");
		ini.put("server", "host", cfg.getServer().getHost());
		ini.put("server", "port", cfg.getServer().getPort());
		
		try {
			ini.store(file);
			return true;
		} catch (Exception e) {
			logger.error(String.format("Unable to save configuration to [%s].", file.getAbsolutePath()), e);
			return false;
		}
	}
	
	private Cfg.Main createMainSection(Ini merged, Ini dflt) {
		Cfg.Main section = new Cfg.Main();
		
		// The fallback call's own result is ignored; if the defaults also lack a usable value, the
		// field stays null or false.
		if (!setLanguage(section, merged)) {
			setLanguage(section, dflt);
		}
		
		if (!setAutoStart(section, merged)) {
			setAutoStart(section, dflt);
		}
		
		return section;
	}
	
	private Cfg.Server createServerSection(Ini merged, Ini dflt) {
		Cfg.Server section = new Cfg.Server();
		
		if (!setHost(section, merged)) {
			setHost(section, dflt);
		}
		
		if (!setPort(section, merged)) {
			setPort(section, dflt);
		}
		
		return section;
	}
	
	private boolean setHost(Cfg.Server section, Ini ini) {
		String host = ini.get("server", "host");
		
		if (StringUtils.isBlank(host)) {
			return false;
		} else {
			section.setHost(host);
			return true;
		}
	}
	
	private boolean setPort(Cfg.Server section, Ini ini) {
		String port = ini.get("server", "port");
		
		// A missing key gives null, which parseInt rejects, so an absent port and a malformed port
		// both fall back to the default.
		try {
			section.setPort(port);
			return true;
		} catch (Exception e) {
			logger.error(String.format("Unable to parse server port [%s].", port), e);
			return false;
		}
	}
	
	private boolean setLanguage(Cfg.Main section, Ini ini) {
		String language = ini.get("main", "language");
		
		try {
			// The language is accepted only if createLang does not throw for it; the created
			// object is discarded.
			ServiceFactory.createLang(language);
			section.setLanguage(language);
			return true;
		} catch (Exception e) {
			logger.error("Unexpected error.", e);
			return false;
		}
	}
	
	private boolean setAutoStart(Cfg.Main section, Ini ini) {
		String value = ini.get("main", "autoStart");

		if (StringUtils.isBlank(value)) {
			return false;
		} else {
			section.setAutoStart(value);
			return true;
		}

		
	}
	
	private Ini createDefault() {
		Ini ini = new Ini();
		
		try {
			// Reads the bundled copy of the configuration from the classpath; on any failure an
			// empty Ini is returned, so every fallback then finds nothing.
			try (var in = CfgSerializer.class.getResourceAsStream("/" + TachoApp.CFG_FILE_PATH)) {
				ini.load(in);
			}
		} catch (Exception e) {
			logger.error("Unable to load default configuration.", e);
		}
		
		return ini;
	}
}
