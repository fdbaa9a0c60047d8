/*
 * Adds or removes the app's OS login autostart entry.
 */
package com.lansatec.tachoapp.autostart;

public interface AutoStart {

    boolean install();

    boolean uninstall();
}
