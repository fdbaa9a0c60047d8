/*
 * Installs login autostart on Windows. It runs `reg` through cmd.exe to write a string value under
 * the current user's Run key, pointing at the executable in the working directory.
 */
package com.lansatec.tachoapp.autostart;

import com.lansatec.tachoapp.ServiceLocator;
import com.lansatec.tachoapp.util.Environment;
import com.lansatec.tachoapp.util.ProcessHelper;

import org.slf4j.Logger;

public class WindowsAutoStart implements AutoStart {

    private static final Logger logger = ServiceLocator.logger();

    private static final String KEY_CONTAINER = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Run";
    private static final String KEY = "TachoWebCardReader";
    /**
     * With a working directory of C:\App, the registry value becomes C:\App followed by the
     * executable's file name.
     */
    private static final String START_CMD_TEMPLATE = "%s\\TachoWebCardReader.exe";
    /**
     * /t REG_SZ stores a plain string; /f overwrites without prompting, so no console input is
     * needed.
     */
    private static final String INSTALL_TEMPLATE = "reg add \"%s\" /v \"%s\" /d \"%s\" /t REG_SZ /f";
    private static final String UNINSTALL_TEMPLATE = "reg delete \"%s\" /v \"%s\" /f";

    private final Environment environment;
    private final ProcessHelper processHelper;

    public WindowsAutoStart(Environment environment, ProcessHelper processHelper) {

        this.environment = environment;
        this.processHelper = processHelper;
    }

    @Override
    public boolean install() {
        // The old value is removed first. If it was absent, that failure is logged and then
        // ignored.
        uninstall();

        try {
            processHelper.executeCommand(cmd(String.format(INSTALL_TEMPLATE, KEY_CONTAINER, KEY, String.format(START_CMD_TEMPLATE, environment.getWorkingDir()))));
            // Success here only means `executeCommand` returned without throwing.
            return true;
        } catch (Exception e) {
            logger.error("Error while installing autostart entry.", e);
            return false;
        }
    }

    @Override
    public boolean uninstall() {

        try {
            processHelper.executeCommand(cmd(String.format(UNINSTALL_TEMPLATE, KEY_CONTAINER, KEY)));
            return true;
        } catch (Exception e) {
            logger.error("Error while uninstalling autostart entry.", e);
            return false;
        }
    }

    /**
     * `/c` makes cmd.exe run the single command string and then exit.
     */
    private String[] cmd(String command) {

        return new String[]{"cmd.exe", "/c", command};
    }
}
