/*
 * Checks that CfgSerializer fills each setting it cannot read with that setting's default, and
 * that persisted settings load back unchanged through a new serializer on the same file.
 */
package com.lansatec.tachoapp.cfg;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CfgSerializerTest {

    @TempDir
    Path dir;

    private static void assertCfg(String language, boolean autoStart, String host, int port, Cfg cfg) {
        assertEquals(language, cfg.getMain().getLanguage());
        assertEquals(autoStart, cfg.getMain().autoStart());
        assertEquals(host, cfg.getServer().getHost());
        assertEquals(port, cfg.getServer().getPort());
    }

    @Test
    void badOrMissingValuesFallBackToDefaultsKeyByKey() throws Exception {
        Path file = dir.resolve("settings.ini");
        // Each bad value falls back on its own: the unknown language xx gives en, an empty host
        // gives localhost and a non-numeric port gives 9500, while autoStart Yes still reads as
        // true.
        Files.writeString(file, "[main]\nlanguage = xx\nautoStart = Yes\n[server]\nhost =\nport = abc\n");
        assertCfg("en", true, "localhost", 9500, new CfgSerializer(file.toFile()).load());

        // A missing file yields all defaults, with autoStart false.
        assertCfg("en", false, "localhost", 9500, new CfgSerializer(dir.resolve("missing.ini").toFile()).load());
    }

    @Test
    void persistedValuesLoadBack() {
        Cfg.Main main = new Cfg.Main();
        main.setLanguage("en");
        main.setAutoStart(true);
        Cfg.Server server = new Cfg.Server();
        server.setHost("example.org");
        server.setPort(1234);
        CfgSerializer serializer = new CfgSerializer(dir.resolve("settings.ini").toFile());

        // persist returns true when it writes the file; a fresh serializer reads it back.
        assertTrue(serializer.persist(new Cfg(main, server)));
        assertCfg("en", true, "example.org", 1234, new CfgSerializer(dir.resolve("settings.ini").toFile()).load());
    }
}
