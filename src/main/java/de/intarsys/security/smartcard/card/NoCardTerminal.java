/*
 * Stands in for a missing terminal: listener, resource and lifecycle methods do nothing, lookups
 * return null, and any attempt to connect fails. It reports itself as connected but with no card
 * present.
 */
package de.intarsys.security.smartcard.card;

import de.intarsys.tools.event.EventType;
import de.intarsys.tools.event.INotificationListener;
import de.intarsys.tools.message.IMessageBundle;

/**
 * A virtual {@link ICardTerminal} that stands for "no terminal".
 * <p>
 * All {@link ICardTerminal} methods are implemented as minimal dummy
 * behavior. It is not possible to connect to a card.
 * 
 */
public class NoCardTerminal implements ICardTerminal {

	@SuppressWarnings("hiding")
	private static final IMessageBundle Msg = PACKAGE.Messages;

	@Override
	public void addNotificationListener(@SuppressWarnings("rawtypes") EventType type, INotificationListener listener) {
	}

	@Override
	public void addSecondaryResourceFinalizer(Runnable runnable) {
	}

	@Override
	public ICardConnection connectDirect() throws CardException {
		// Connecting always fails because there is never a card behind this terminal.
		throw new CardException("no terminal");
	}

	@Override
	public void dispose() {
	}

	@Override
	public void freeSecondaryResources() {
	}

	@Override
	public Object getAttribute(Object key) {
		// No attributes are stored, so getAttribute, setAttribute and removeAttribute all return
		// null.
		return null;
	}

	@Override
	public ICard getCard() {
		return null;
	}

	@Override
	public ICardSystem getCardSystem() {
		return null;
	}

	@Override
	public String getName() {
		// The display name comes from the package message bundle, while toString uses fixed text.
		return Msg.getString("NoCardTerminal.name");
	}

	@Override
	public EnumCardTerminalState getState() {
		// Reports CONNECTED while isCardPresent returns false, so callers see a reachable terminal
		// with an empty slot.
		return EnumCardTerminalState.CONNECTED;
	}

	public boolean isCardPresent() {
		return false;
	}

	@Override
	public boolean isDisposed() {
		// Never reports itself disposed, since dispose does nothing.
		return false;
	}

	@Override
	public Object removeAttribute(Object key) {
		return null;
	}

	@Override
	public void removeNotificationListener(@SuppressWarnings("rawtypes") EventType type, INotificationListener listener) {
	}

	@Override
	public void renew() {
	}

	@Override
	public Object setAttribute(Object key, Object o) {
		return null;
	}

	@Override
	public String toString() {
		return "<no terminal>";
	}
}
