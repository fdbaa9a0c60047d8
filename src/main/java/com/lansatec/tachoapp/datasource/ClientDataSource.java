/*
 * Stores clients in a JSON file through JsonDataSource, adds a lookup by username, and fills blank
 * descriptions with the localized placeholder text.
 */
package com.lansatec.tachoapp.datasource;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lansatec.tachoapp.model.Client;

import java.io.File;
import java.util.ResourceBundle;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;

public class ClientDataSource extends JsonDataSource<Client> {
	
	public static interface Listener extends JsonDataSource.Listener<Client> {}
	public static abstract class AbstractListener implements Listener {}
	
	private final ResourceBundle lang;
	
	public ClientDataSource(Executor executor, ObjectMapper mapper, IdGenerator idGenerator, File file, ResourceBundle lang) {
		super(Client.class, executor, mapper, idGenerator, file);
		this.lang = lang;
	}
	
	public synchronized Client findByUsername(String username) throws Exception {
		load();
		
		Client result = null;
		
		for (Client c : entities.values()) {
			// Linear scan returning the first client with this exact, case-sensitive username, or
			// null if none matches.
			if (username.equals(c.getUsername())) {
				result = c;
				break;
			}
		}
		
		return result;
	}

	@Override
	protected void load() throws Exception {
		super.load();
		
		for (Client c : entities.values()) {
			if (StringUtils.isBlank(c.getDescription())) {
				c.setDescription(lang.getString("placeholderDescription"));
			}
		}
	}
}
