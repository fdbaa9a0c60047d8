/*
 * Stand-in for a tools type that the served isrt 4.11 lacks: only the members that this project
 * calls. See README.md.
 */
package de.intarsys.tools.servicelocator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance per service type, installed with put.
 */
public class ServiceLocator {

	private static final ServiceLocator INSTANCE = new ServiceLocator();

	private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

	public static ServiceLocator get() {
		return INSTANCE;
	}

	public <T> void put(Class<T> type, T service) {
		services.put(type, service);
	}

	public <T> T get(Class<T> type) {
		return type.cast(services.get(type));
	}

	/**
	 * Returns the removed instance, or null if none was installed.
	 */
	public <T> T remove(Class<T> type) {
		return type.cast(services.remove(type));
	}
}
