/*
 * Stand-in for the smart-card and tools library that no registry serves: only the members that
 * this project calls. See README.md.
 */
package de.obvara.tools.component;

import java.lang.annotation.Documented;

/**
 * Marks a class whose static methods give access to one shared instance.
 */
@Documented
public @interface SingletonProvider {
}
