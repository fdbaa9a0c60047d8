package de.intarsys.security.smartcard.card;

import de.intarsys.tools.event.Event;
import de.intarsys.tools.event.EventType;

/**
 * Event about a card state change.
 * 
 */
public class CardEvent extends Event {

	/**
	 * The type identifier of this event type.
	 */
	@SuppressWarnings({ "rawtypes" })
	public static final EventType ID = new EventType("CardEvent");

	private final EnumCardState oldState;

	private final EnumCardState newState;

	/**
	 * The card becomes the event source, and getCard() casts it back.
	 */
	public CardEvent(ICard source, EnumCardState oldState,
			EnumCardState newState) {
		super(source);
		this.oldState = oldState;
		this.newState = newState;
	}

	/**
	 * The current card instance.
	 * 
	 * @return The current card instance.
	 */
	public ICard getCard() {
		return (ICard) getSource();
	}

	/**
	 * The current card terminal instance.
	 * 
	 * @return The current card terminal instance.
	 */
	public ICardTerminal getCardTerminal() {
		// Delegates to the card, so it reflects the card's terminal at call time.
		return getCard().getCardTerminal();
	}

	/**
	 * One shared type instance for all card events, so listeners can compare it by identity.
	 */
	@SuppressWarnings({ "rawtypes" })
	@Override
	public EventType getEventType() {
		return ID;
	}

	/**
	 * The new card state after this event.
	 * 
	 * @return The new card state after this event.
	 */
	public EnumCardState getNewState() {
		return newState;
	}

	/**
	 * The old card state before this event.
	 * 
	 * @return The old card state before this event.
	 */
	public EnumCardState getOldState() {
		return oldState;
	}

}
