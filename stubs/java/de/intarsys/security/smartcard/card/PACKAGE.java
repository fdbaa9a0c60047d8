/*
 * Stand-in for the smart-card and tools library that no registry serves: only the members that
 * this project calls. See README.md.
 */
package de.intarsys.security.smartcard.card;

import java.util.ResourceBundle;

import de.intarsys.tools.message.IMessageBundle;

/**
 * The package's messages, from messages.properties beside this class.
 */
public class PACKAGE {

	public static final IMessageBundle Messages = ResourceBundle.getBundle("de.intarsys.security.smartcard.card.messages")::getString;
}
