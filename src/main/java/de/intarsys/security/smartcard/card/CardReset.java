package de.intarsys.security.smartcard.card;

import de.intarsys.tools.message.IMessageBundle;

/**
 * Exception type that indicates that the current card has been reset.
 * 
 */
public class CardReset extends CardException {

	@SuppressWarnings("hiding")
	private static final IMessageBundle Msg = PACKAGE.Messages;

	/**
	 * Always the fixed bundle text; any detail passed to the exception is not shown here.
	 */
	@Override
	public String getLocalizedMessage() {
		return Msg.getString("CardReset.message");
	}
}
