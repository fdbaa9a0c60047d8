/*
 * Looks up the local host's name and turns any failure into null.
 */
package com.lansatec.tachoapp.util;

import com.lansatec.tachoapp.ServiceLocator;

import java.net.InetAddress;

import org.slf4j.Logger;

public class LocalMachine {

    private static final Logger logger = ServiceLocator.logger();

    public String getHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Throwable t) {
            logger.error("Unexpected error.", t);
            return null;
        }
    }
}
