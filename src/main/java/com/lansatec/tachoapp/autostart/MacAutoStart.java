/*
 * Installs login autostart on macOS as a launchd agent. It copies a bundled plist template into
 * the user's LaunchAgents folder, with its %APP_DIR% placeholder replaced by the working
 * directory.
 */
package com.lansatec.tachoapp.autostart;

import com.lansatec.tachoapp.ServiceLocator;
import com.lansatec.tachoapp.util.Environment;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

public class MacAutoStart implements AutoStart {

    private static final Logger logger = ServiceLocator.logger();
    private static final String CHARSET = "UTF-8";
    private final String PLIST_FILE = "com.ruptela.tachoapp.plist";
    private final String PLIST_PATH;

    private final Environment environment;

    public MacAutoStart(Environment environment) {

        this.environment = environment;
        // For example, a home directory of /Users/x gives /Users/x/Library/LaunchAgents/ followed
        // by the plist file name.
        PLIST_PATH = String.format("%s/Library/LaunchAgents/%s", environment.getUserHomeDir(), PLIST_FILE);
    }

    @Override
    public boolean install() {
        // Any older plist is deleted first so the new one replaces it. A false result, because
        // there was none, is ignored.
        uninstall();

        try {
            logger.info("Copying [{}] to [{}]...", PLIST_FILE, PLIST_PATH);

            String plistContent = IOUtils.toString(getClass().getResource("/" + PLIST_FILE), "UTF-8")
                    .replace("%APP_DIR%", environment.getWorkingDir());

            // Commons IO creates a missing LaunchAgents folder before writing.
            FileUtils.copyInputStreamToFile(new ByteArrayInputStream(plistContent.getBytes(CHARSET)), new File(PLIST_PATH));

            logger.info("[launchd] entry created successfully.");
            return true;
        } catch (Exception e) {
            logger.error("Error while copying .plist file.", e);
            return false;
        }
    }

    @Override
    public boolean uninstall() {

        // `File.delete` returns false when the file does not exist, so uninstalling with no entry
        // reports false.
        return new File(PLIST_PATH).delete();
    }
}
