/*
 * Checks both autostart installers against stubs instead of the real system. The Mac test points
 * the user home at a JUnit temp directory and inspects the LaunchAgent file written there. The
 * Windows test swaps in a ProcessHelper that only records the commands it is asked to run.
 */
package com.lansatec.tachoapp.autostart;

import com.lansatec.tachoapp.util.Environment;
import com.lansatec.tachoapp.util.ProcessHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AutoStartTest {

    @TempDir
    Path home;

    /**
     * An Environment whose home is the temp directory and whose working dir is whatever the test
     * passes.
     */
    private Environment environment(String workingDir) {
        return new Environment() {
            @Override
            public String getUserHomeDir() {
                return home.toString();
            }

            @Override
            public String getWorkingDir() {
                return workingDir;
            }
        };
    }

    @Test
    void macInstallsAndUninstallsLaunchAgent() throws Exception {
        // The plist is expected under Library/LaunchAgents inside the fake home.
        Path plist = home.resolve("Library/LaunchAgents/com.ruptela.tachoapp.plist");
        MacAutoStart autoStart = new MacAutoStart(environment("/opt/tacho"));

        assertTrue(autoStart.install());
        String content = Files.readString(plist);
        assertTrue(content.contains("<string>/opt/tacho/TachoWebCardReader</string>"));
        assertTrue(content.contains("<string>/opt/tacho</string>"));
        // The %APP_DIR% placeholder must be fully replaced by the working dir, here /opt/tacho.
        assertFalse(content.contains("%APP_DIR%"));

        assertTrue(autoStart.uninstall());
        assertFalse(Files.exists(plist));
    }

    @Test
    void windowsReplacesRunKeyThroughCmd() {
        List<List<String>> commands = new ArrayList<>();
        // Records each command instead of running it and reports exit code 0, which install treats
        // as success.
        ProcessHelper processHelper = new ProcessHelper() {
            @Override
            public int executeCommand(String... command) {
                commands.add(List.of(command));
                return 0;
            }
        };
        String key = "\"HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Run\" /v \"TachoWebCardReader\"";

        assertTrue(new WindowsAutoStart(environment("C:\\Tacho"), processHelper).install());
        // Install first deletes any existing Run value, then adds one pointing at the executable
        // in the working dir, each through cmd.exe /c.
        assertEquals(List.of(
                List.of("cmd.exe", "/c", "reg delete " + key + " /f"),
                List.of("cmd.exe", "/c", "reg add " + key + " /d \"C:\\Tacho\\TachoWebCardReader.exe\" /t REG_SZ /f")
        ), commands);
    }
}
