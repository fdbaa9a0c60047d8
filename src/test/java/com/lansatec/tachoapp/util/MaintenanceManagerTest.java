/*
 * Checks MaintenanceManager's two jobs: restoring the settings file from the bundled copy and
 * filling in blank card numbers. Card data lives in a temporary file for each test, and a fresh
 * data source reads it back to check what was saved.
 */
package com.lansatec.tachoapp.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lansatec.tachoapp.ServiceFactory;
import com.lansatec.tachoapp.TachoApp;
import com.lansatec.tachoapp.TestEnvironment;
import com.lansatec.tachoapp.datasource.CardDataSource;
import com.lansatec.tachoapp.datasource.IdGenerator;
import com.lansatec.tachoapp.model.Card;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MaintenanceManagerTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void setUp() throws Exception {
        TestEnvironment.server();
    }

    private CardDataSource cards() throws Exception {
        // Runnable::run does the data source's work on the calling thread, so saves are finished
        // when the calls return.
        return new CardDataSource(Runnable::run, new ObjectMapper(), new IdGenerator(), dir.resolve("cards.json").toFile(), ServiceFactory.createLang("en"));
    }

    @Test
    void copiesBundledSettingsOnlyWhenMissing() throws Exception {
        Path settings = Path.of(TachoApp.CFG_FILE_PATH);
        // The test changes the real settings file, so its content is kept and restored in finally.
        String saved = Files.readString(settings);
        String bundled = Files.readString(Path.of(getClass().getResource("/config/settings.ini").toURI()));
        try {
            Files.writeString(settings, "[main]\n");
            new MaintenanceManager(cards()).performMaintenance();
            // An existing file is left as it is, even one this bare.
            assertEquals("[main]\n", Files.readString(settings));

            Files.delete(settings);
            new MaintenanceManager(cards()).performMaintenance();
            assertEquals(bundled, Files.readString(settings));
        } finally {
            Files.writeString(settings, saved);
        }
    }

    @Test
    void blankCardNumbersGetTheNextFreeNumberOfTheirGroup() throws Exception {
        CardDataSource cards = cards();
        // Group A has numbers 1 and 3 plus two blanks, one empty and one null; group B has a
        // single whitespace-only number.
        String[][] rows = {{"a1", "A", "1"}, {"a3", "A", "3"}, {"a-", "A", ""}, {"a_", "A", null}, {"b-", "B", " "}};
        for (String[] row : rows) {
            Card card = new Card();
            card.setCardId(row[0]);
            card.setDescription(row[1]);
            card.setNumber(row[2]);
            cards.save(card);
        }

        new MaintenanceManager(cards).performMaintenance();

        CardDataSource reread = cards();
        // A's blanks get 2 and 4, the first free numbers, and B's gets 1. Sets are compared, so
        // which blank gets which does not matter.
        assertEquals(Set.of("1", "2", "3", "4"), numbers(reread, "A"));
        assertEquals(Set.of("1"), numbers(reread, "B"));
    }

    private static Set<String> numbers(CardDataSource cards, String description) throws Exception {
        return cards.findByDescription(description).stream().map(Card::getNumber).collect(Collectors.toSet());
    }
}
