/*
 * Stores Map entities that link a client ID to a card ID, and finds them by that pair or by card.
 * Its constructor subscribes to the client and card stores. Deleting a client or a card then also
 * deletes every Map that points at it; each removal rewrites the file and notifies this store's
 * own listeners.
 */
package com.lansatec.tachoapp.datasource;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lansatec.tachoapp.ServiceLocator;
import com.lansatec.tachoapp.model.Card;
import com.lansatec.tachoapp.model.Client;
import com.lansatec.tachoapp.model.Entity;
import com.lansatec.tachoapp.model.Map;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;

import org.slf4j.Logger;

public class MapDataSource extends JsonDataSource<Map> {
	private static final Logger logger = ServiceLocator.logger();
		
	public static interface Listener extends JsonDataSource.Listener<Map> {}
	public static abstract class AbstractListener implements Listener {}
	
	public MapDataSource(Executor executor, ObjectMapper mapper, IdGenerator idGenerator, File file,
			ClientDataSource clientDataSource, CardDataSource cardDataSource) {
		super(Map.class, executor, mapper, idGenerator, file);
		
		clientDataSource.addListener(new DeleteListener<Client>() {
			@Override
			protected String getRelatedId(Map item) {
				return item.getClientId();
			}
		});
				
		cardDataSource.addListener(new DeleteListener<Card>() {
			@Override
			protected String getRelatedId(Map item) {
				return item.getCardId();
			}
		});
	}

	public synchronized Map findByClientAndCard(String clientId, String cardId) throws Exception {
		load();
		
		Map result = null;
		
		for (Map m : entities.values()) {
			// Both IDs must match; the first such link in HashMap order is returned, or null if
			// none matches.
			if (clientId.equals(m.getClientId()) && cardId.equals(m.getCardId())) {
				result = m;
				break;
			}
		}
		
		return result;
	}
	
	public synchronized Collection<Map> findByCardId(String cardId) throws Exception {
		load();
		
		List<Map> result = new ArrayList<>();
		
		for (Map m : entities.values()) {
			if (cardId.equals(m.getCardId())) {
				result.add(m);
			}
		}
		
		return result;
	}
	
	/**
	 * Listener base for cascading deletes; each subclass picks which ID of a Map must equal the
	 * deleted entity's ID.
	 */
	private abstract class DeleteListener<E extends Entity> extends JsonDataSource.AbstractListener<E> {
		@Override
		public void onDelete(E entity) {
			// Runs on the executor thread, so it takes this store's lock itself; the inner delete
			// calls re-enter the same lock.
			synchronized (MapDataSource.this) {
				try {
					load();
					
					List<Map> itemsToDelete = new ArrayList<>();
					
					// Matches are collected first because delete removes them from entities, and
					// removing while iterating its values would throw
					// ConcurrentModificationException.
					for (Map item : entities.values()) {
						if (getRelatedId(item).equals(entity.getId())) {
							itemsToDelete.add(item);
						}
					}
					
					for (Map item : itemsToDelete) {
						delete(item);
					}
				} catch (Exception e) {
					// A failure is only logged, so links not yet deleted stay in place.
					logger.error("Error.", e);
				}
			}
		}
		
		protected abstract String getRelatedId(Map item);
	}
}
