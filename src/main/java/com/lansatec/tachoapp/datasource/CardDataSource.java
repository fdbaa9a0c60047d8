/*
 * Stores cards in a JSON file through JsonDataSource and adds lookups by card ID, by description,
 * and by description plus number. Each lookup is a linear scan over all loaded cards under the
 * instance lock. Blank descriptions are replaced with a localized placeholder each time the data
 * is accessed.
 */
package com.lansatec.tachoapp.datasource;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lansatec.tachoapp.model.Card;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;

public class CardDataSource extends JsonDataSource<Card> {
	
	public static interface Listener extends JsonDataSource.Listener<Card> {}
	public static abstract class AbstractListener implements Listener {}
	
	private final ResourceBundle lang;
	
	public CardDataSource(Executor executor, ObjectMapper mapper, IdGenerator idGenerator, File file, ResourceBundle lang) {
		super(Card.class, executor, mapper, idGenerator, file);
		this.lang = lang;
	}
	
	public synchronized Card findByCardId(String id) throws Exception {
		load();
		
		Card result = null;
		
		for (Card c : entities.values()) {
			// Returns the first match in HashMap order, or null; a null id argument throws
			// NullPointerException.
			if (id.equals(c.getCardId())) {
				result = c;
				break;
			}
		}
		
		return result;
	}
	
	public synchronized Collection<Card> findByDescription(String description) throws Exception {
		load();
		
		List<Card> result = new ArrayList<>();
		
		for (Card c : entities.values()) {
			// Cards whose description was blank match the placeholder text here, since load has
			// already filled it in.
			if (description.equals(c.getDescription())) {
				result.add(c);
			}
		}

		return result;
	}
	
	public synchronized Card findByDescriptionAndNumber(String description, String number) throws Exception {
		load();
		
		Card result = null;

		for (Card c : entities.values()) {
			if (description.equals(c.getDescription()) && number.equals(c.getNumber())) {
				result = c;
				break;
			}
		}

		return result;
	}
	
	@Override
	protected void load() throws Exception {
		super.load();

		for (Card c : entities.values()) {
			if (StringUtils.isBlank(c.getDescription())) {
				c.setDescription(lang.getString("placeholderDescription"));
			}
		}
	}
}
