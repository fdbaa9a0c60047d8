/*
 * Stand-in for a tools type that the served isrt 4.11 lacks: only the members that this project
 * calls. See README.md.
 */
package de.intarsys.tools.component;

import java.lang.annotation.Documented;

/**
 * Marks a class whose static methods give access to one shared instance.
 */
@Documented
public @interface SingletonProvider {
}
