/*
 * Stand-in for the smart-card and tools library that no registry serves: only the members that
 * this project calls. See README.md.
 */
package de.intarsys.security.smartcard.card;

public enum EnumCardState {
	NOT_PRESENT, PRESENT
}
