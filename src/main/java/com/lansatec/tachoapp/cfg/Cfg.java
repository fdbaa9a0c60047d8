/*
 * Holds the loaded settings as a main section (language and auto-start flag) and a server section
 * (host and port), with string setters that convert raw INI text.
 */
package com.lansatec.tachoapp.cfg;

import java.util.Arrays;
import java.util.List;

public class Cfg {
	
	public static class Main {
		private String language;
		private boolean autoStart;
		
		public void setLanguage(String language) {
			this.language = language;
		}
		public String getLanguage() {
			return language;
		}

		public boolean autoStart() {
			return autoStart;
		}
		public void setAutoStart(boolean autoStart) {
			this.autoStart = autoStart;
		}
		/**
		 * The text goes through toBoolean, so "Yes" becomes true while "2" or null becomes false.
		 */
		public void setAutoStart(String autoStart) {
			setAutoStart(toBoolean(autoStart));
		}
	}
	
	public static class Server {
		private String host;
		private Integer port;
		
		public void setHost(String host) {
			this.host = host;
		}
		public String getHost() {
			return host;
		}
		
		public void setPort(Integer port) {
			this.port = port;
		}
		/**
		 * Throws NumberFormatException for null or non-numeric text such as "80a"; callers rely on
		 * that to fall back to a default.
		 */
		public void setPort(String port) throws Exception {
			this.port = Integer.parseInt(port);
		}
		public Integer getPort() {
			return port;
		}
	}
	
	/**
	 * Values are compared after lower-casing, so these entries must stay lower case.
	 */
	private static final List<String> truthyValues = Arrays.asList("true", "1", "on", "enabled", "yes");
	
	private final Main main;
	private final Server server;
	
	public Cfg(Main main, Server server) {
		this.main = main;
		this.server = server;
	}

	public Main getMain() {
		return main;
	}

	public Server getServer() {
		return server;
	}
	
	/**
	 * Null gives false; otherwise the value is looked up in truthyValues ignoring case, e.g. "ON"
	 * matches "on".
	 */
	private static boolean toBoolean(String value) {
		if (value == null) {
			return false;
		} else {
			synchronized (truthyValues) {
				return truthyValues.contains(value.toLowerCase());
			}
		}
	}
	
}
