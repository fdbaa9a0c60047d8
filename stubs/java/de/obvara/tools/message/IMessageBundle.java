/*
 * Stand-in for the smart-card and tools library that no registry serves: only the members that
 * this project calls. See README.md.
 */
package de.obvara.tools.message;

public interface IMessageBundle {

	String getString(String key);
}
