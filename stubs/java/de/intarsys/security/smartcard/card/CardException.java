/*
 * Stand-in for the smart-card and tools library that no registry serves: only the members that
 * this project calls. See README.md.
 */
package de.intarsys.security.smartcard.card;

public class CardException extends Exception {

	public CardException() {
	}

	public CardException(String message) {
		super(message);
	}
}
