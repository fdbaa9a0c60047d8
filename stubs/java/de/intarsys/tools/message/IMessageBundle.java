/*
 * Stand-in for a tools type that the served isrt 4.11 lacks: only the members that this project
 * calls. See README.md.
 */
package de.intarsys.tools.message;

public interface IMessageBundle {

	String getString(String key);
}
