/*
 * Keeps every entity of one type in a single JSON array file, loaded lazily on first access into a
 * map keyed by entity ID. Each save or delete updates the map, rewrites the whole file, and then
 * notifies listeners on the executor. Data methods synchronize on the instance, while the listener
 * list has its own lock.
 */
package com.lansatec.tachoapp.datasource;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lansatec.tachoapp.model.Entity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class JsonDataSource<T extends Entity> {
	
	public static interface Listener<T> {
		void onSave(T entity, boolean isNew);
		void onDelete(T entity);
	}
	
	public static abstract class AbstractListener<T> implements Listener<T> {
		public void onSave(T entity, boolean isNew) {}
		public void onDelete(T entity) {}
	}
	
	private final Class<T> clazz;
	private final ObjectMapper mapper;
	private final IdGenerator idGenerator;
	private final File file;
	
	/**
	 * Null until the first load; after that this instance does not read the file again.
	 */
	protected Map<String, T> entities;
	private final Executor executor;
	
	private final List<Listener<T>> listeners = new ArrayList<>();
	
	public JsonDataSource(Class<T> clazz, Executor executor, ObjectMapper mapper, IdGenerator idGenerator, File file) {
		this.clazz = clazz;
		this.executor = executor;
		this.mapper = mapper;
		this.idGenerator = idGenerator;
		this.file = file;
	}
	
	public synchronized Collection<T> findAll() throws Exception {
		load();
		
		// Returns the map's live values view, not a copy, so later saves and deletes show through
		// it.
		return entities.values();
	}
	
	public synchronized T findById(String id) throws Exception {
		load();
		
		return entities.get(id);
	}
	
	public void addListener(Listener<T> l) {
		synchronized (listeners) {
			listeners.add(l);
		}
	}
	
	public void removeListener(Listener<T> l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}
	
	public synchronized void save(T entity) throws Exception {
		load();
		
		// An entity whose ID is null or not in the map counts as new and gets a freshly generated
		// ID, replacing any ID it had.
		boolean isNew = !entities.containsKey(entity.getId());
		
		if (isNew) {
			String id;
			
			do {
				// Repeats until the generated ID is unused; with random UUIDs a clash is
				// practically never hit.
				id = idGenerator.generate();
			} while (entities.containsKey(id));
			
			entity.setId(id);
		}
		
		entities.put(entity.getId(), entity);
		
		file.getParentFile().mkdirs();
		// The whole collection is written each time, so the file mirrors the map after every
		// change.
		mapper.writeValue(file, entities.values());
		
		onSave(entity, isNew);
	}
	
	public synchronized void delete(T entity) throws Exception {
		load();
		
		if (entities.containsKey(entity.getId())) {
			entities.remove(entity.getId());
			mapper.writeValue(file, entities.values());
			
			onDelete(entity);
		}
	}
	
	protected void load() throws Exception {
		if (entities == null) {
			// A missing or unreadable file means an empty store; if the file holds duplicate IDs,
			// the last entry wins.
			List<T> list = file.exists() && file.canRead()
					? mapper.readValue(file, mapper.getTypeFactory().constructCollectionType(List.class, clazz))
					: new ArrayList<>();
			
			entities = new HashMap<>();
			
			for (T entity : list) {
				entities.put(entity.getId(), entity);
			}
		}
	}
	
	private void onSave(final T entity, final boolean isNew) {
		// Listeners run on the executor rather than the caller's thread, with the listener lock
		// held, so addListener and removeListener on other threads wait until notification ends.
		executor.execute(() -> {
			synchronized (listeners) {
				for (Listener<T> l : listeners) {
					l.onSave(entity, isNew);
				}
			}
		});
	}
	
	private void onDelete(final T entity) {
		executor.execute(() -> {
			synchronized (listeners) {
				for (Listener<T> l : listeners) {
					l.onDelete(entity);
				}
			}
		});
	}
}
