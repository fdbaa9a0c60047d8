/*
 * Stand-in for the smart-card and tools library that no registry serves: only the members that
 * this project calls. See README.md.
 */
package de.obvara.tools.event;

import java.util.EventObject;

public abstract class Event extends EventObject {

	public Event(Object source) {
		super(source);
	}

	@SuppressWarnings("rawtypes")
	public abstract EventType getEventType();
}
