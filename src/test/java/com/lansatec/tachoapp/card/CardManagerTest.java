/*
 * Drives a real CardManager over two FakeReaders. The manager polls them on a two-thread scheduler
 * and reports cards to a listener. The listener logs each connect as "reader +id" and each
 * disconnect as "-id", which the tests await. sendsApdusWithTheCardsRules queues reader answers
 * and compares the exact commands the manager sent.
 */
package com.lansatec.tachoapp.card;

import com.lansatec.tachoapp.io.checksum.DigestChecksumCalculator;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static com.lansatec.tachoapp.TestEnvironment.await;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CardManagerTest {

    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    /**
     * Runs the manager's polling; it is shut down after each test so threads do not outlive it.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
    private final FakeReader reader = new FakeReader("Reader A");
    private final FakeReader other = new FakeReader("Reader B");
    private final ApduCodec codec = new ApduCodec();
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final CardManager cardManager;

    CardManagerTest() throws Exception {
        // The manager derives card IDs through IdExtractor from an MD5 checksum of the certificate
        // read off the card.
        cardManager = new CardManager(executor, FakeReader.terminals(List.of(reader, other)), codec,
                new IdExtractor(new DigestChecksumCalculator(MessageDigest.getInstance("MD5"))));
        cardManager.addListener(new CardManager.AbstractListener() {
            @Override
            public void onConnected(CardManager.TachoCard card) {
                // A card with no ID logs "Reader B +", so the empty reader is visible in events.
                events.add(card.getTerminal().getName() + " +" + card.getId());
            }

            @Override
            public void onDisconnected(String id) {
                events.add("-" + id);
            }
        });
    }

    @AfterEach
    void stop() {
        executor.shutdownNow();
    }

    @Test
    void detectsCardsByTheirCertificate() throws Exception {
        String id = HEX.formatHex(MessageDigest.getInstance("MD5").digest(FakeReader.certificate(1)));
        reader.insert(FakeReader.certificate(1));
        // A 10-byte certificate instead of the 194 bytes of certificate(n) gives no ID.
        other.insert(new byte[10]);
        cardManager.start();

        await("the card", () -> events.contains("Reader A +" + id));
        assertSame(reader, cardManager.getCard(id).getTerminal());
        // A certificate of the wrong length gives no ID: the reader counts as empty.
        await("the other reader", () -> events.contains("Reader B +"));
        // Only the card with an ID is indexed in cardsById.
        assertEquals(1, cardManager.cardsById().size());

        reader.remove();
        await("the removal", () -> events.contains("-" + id));
        assertNull(cardManager.getCard(id));
    }

    @Test
    void sendsApdusWithTheCardsRules() throws Exception {
        reader.insert(FakeReader.certificate(2));
        cardManager.start();
        await("the card", () -> cardManager.cardsById().size() == 1);
        CardManager.TachoCard card = cardManager.cardsById().values().iterator().next();
        // Drops the commands sent during detection, so the list checked below starts with this
        // test's own commands.
        reader.commands.clear();

        // Extra byte for a first-generation read of 12 bytes and a second-generation select.
        assertEquals("9000", send(card, "0CB0000009970100" + "8E0411223344", "9000"));
        assertEquals("9000", send(card, "0CA4020C02C100", "9000"));
        // No answer is queued, and GET CHALLENGE is neither SELECT nor READ BINARY, so the
        // reader's default 6D00 comes back unchanged.
        assertEquals("6D00", send(card, "0084000008"));
        // 61xx fetches the rest; 6Cxx repeats a READ BINARY with the length the card asks for.
        assertEquals("AB9000", send(card, "0084000008", "6102", "AB9000"));
        // 6C01 on READ BINARY 00B0000000 makes the manager resend it as 00B0000001.
        assertEquals("CD9000", send(card, "00B0000000", "6C01", "CD9000"));
        // 6C01 for a command that is not READ BINARY is returned as it is.
        assertEquals("6C01", send(card, "00D6000000", "6C01"));

        assertEquals(List.of("0CB00000099701008E041122334400", "0CA4020C02C10000", "0084000008",
                "0084000008", "00C0000002", "00B0000000", "00B0000001", "00D6000000"),
                reader.commands.stream().map(HEX::formatHex).toList());
        assertArrayEquals(FakeReader.ATR_BYTES, card.getAtr("PROTOCOL"));

        reader.failing = true;
        // While failing, connect throws, so reading the ATR fails.
        assertThrows(Exception.class, card::getAtr);
    }

    /**
     * Queues the answers, then sends the hex request through the codec and returns the decoded
     * reply as uppercase hex.
     */
    private String send(CardManager.TachoCard card, String request, String... answers) throws Exception {
        for (String answer : answers) {
            reader.answers.add(HEX.parseHex(answer));
        }
        return HEX.formatHex(codec.decode(card.sendApdu(codec.encode(HEX.parseHex(request)))));
    }
}
