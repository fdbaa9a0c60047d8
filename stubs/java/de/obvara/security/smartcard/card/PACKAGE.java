/*
 * Stand-in for the smart-card and tools library that no registry serves: only the members that
 * this project calls. See README.md.
 */
package de.obvara.security.smartcard.card;

import java.util.ResourceBundle;

import de.obvara.tools.message.IMessageBundle;

/**
 * The package's messages, from messages.properties beside this class.
 */
public class PACKAGE {

	public static final IMessageBundle Messages = ResourceBundle.getBundle("de.obvara.security.smartcard.card.messages")::getString;
}
