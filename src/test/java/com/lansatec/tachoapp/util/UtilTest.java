/*
 * Checks small utilities: the next free card number, unsigned widening, turning a list into
 * strings, the process and thread helpers, and OS detection from the os.name property.
 */
package com.lansatec.tachoapp.util;

import com.lansatec.tachoapp.card.Cards;
import com.lansatec.tachoapp.model.Card;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UtilTest {

    private static List<Card> cards(String... numbers) {
        List<Card> cards = new ArrayList<>();
        for (String number : numbers) {
            Card card = new Card();
            card.setNumber(number);
            cards.add(card);
        }
        return cards;
    }

    @Test
    void nextCardNumberIsTheFirstFreeOneFromOne() {
        assertEquals("1", Cards.getNextNumber(cards("2", "3")));
        // Empty, null, non-numeric and repeated numbers are ignored; among 1, 2 and 4 the first
        // gap is 3.
        assertEquals("3", Cards.getNextNumber(cards("4", "2", "1", "", null, "x", "2")));
        // Order does not matter: 1 to 3 are taken, so the next number is 4.
        assertEquals("4", Cards.getNextNumber(cards("3", "1", "2")));
    }

    @Test
    void unsignedAndObjects() {
        // An int of -1 read as unsigned is 2^32 - 1; a byte of -1 becomes 255, widened to short.
        assertEquals(4294967295L, Unsigned.convert(-1));
        assertEquals((short) 255, Unsigned.convert((byte) -1));
        assertNull(Unsigned.convert((Integer) null));
        assertNull(Unsigned.convert((Byte) null));

        // Each element is turned into its string form, keeping the order.
        assertEquals(List.of("3", "b", "1.5"), Objects.toString(List.of(3, "b", 1.5)));
    }

    @Test
    void processHelperRunsCommandsAndThreads() throws Exception {
        // The child's exit code is returned as it is.
        assertEquals(3, new ProcessHelper().executeCommand("sh", "-c", "exit 3"));
        // More output than a pipe holds, on both streams.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> assertEquals(0, new ProcessHelper().executeCommand(
                "sh", "-c", "head -c 1000000 /dev/zero; head -c 1000000 /dev/zero >&2")));

        AtomicReference<String> ranIn = new AtomicReference<>();
        Thread thread = new ProcessHelper().runInThread(() -> ranIn.set(Thread.currentThread().getName()), "worker");
        // join waits at most five seconds; the name check then shows the runnable ran on the named
        // thread.
        thread.join(5000);
        assertEquals("worker", ranIn.get());
    }

    @Test
    void environmentDetectsOsByPrefix() {
        // os.name is global to the JVM, so its value is saved and restored.
        String saved = System.getProperty("os.name");
        Environment environment = new Environment();
        try {
            System.setProperty("os.name", "Windows 10");
            assertTrue(environment.isWindowsOs());
            assertFalse(environment.isMacOsX());
            System.setProperty("os.name", "Mac OS X");
            assertTrue(environment.isMacOsX());
            assertFalse(environment.isWindowsOs());
            // With the property unset, neither OS is detected.
            System.clearProperty("os.name");
            assertFalse(environment.isWindowsOs() || environment.isMacOsX());
        } finally {
            System.setProperty("os.name", saved);
        }
    }
}
