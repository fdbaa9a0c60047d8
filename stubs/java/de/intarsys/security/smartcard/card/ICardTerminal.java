/*
 * Stand-in for the smart-card and tools library that no registry serves: only the members that
 * this project calls. See README.md.
 */
package de.intarsys.security.smartcard.card;

import de.intarsys.tools.event.EventType;
import de.intarsys.tools.event.INotificationListener;

public interface ICardTerminal {

	void addNotificationListener(@SuppressWarnings("rawtypes") EventType type, INotificationListener listener);

	void addSecondaryResourceFinalizer(Runnable runnable);

	ICardConnection connectDirect() throws CardException;

	void dispose();

	void freeSecondaryResources();

	Object getAttribute(Object key);

	ICard getCard();

	ICardSystem getCardSystem();

	String getName();

	EnumCardTerminalState getState();

	boolean isDisposed();

	Object removeAttribute(Object key);

	void removeNotificationListener(@SuppressWarnings("rawtypes") EventType type, INotificationListener listener);

	void renew();

	Object setAttribute(Object key, Object o);
}
