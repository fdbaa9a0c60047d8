/*
 * Stands in for a PC/SC reader in tests. Its state is the volatile certificate (null means empty)
 * and the failing flag, which the test thread changes while the manager's threads read them. Each
 * connect returns a new FakeCard, and all of them route transmissions through answer, which
 * records the command and picks the reply. terminals exposes a list of readers to code that polls
 * list() only.
 */
package com.lansatec.tachoapp.card;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * A card reader with a company card in memory, for tests. Answers from the queue in `answers`
 * first; else SELECT with 90 00, READ BINARY with the certificate and anything else with 6D 00.
 * Every command sent is kept in `commands`. While `failing`, connecting and sending fail.
 */
public class FakeReader extends CardTerminal {

    public static final byte[] ATR_BYTES = HexFormat.of().parseHex("3B8F8001804F0CA000000306030001000000006A");

    /**
     * Thread-safe collections, since commands arrive from the manager's threads while tests read
     * and fill them.
     */
    public final List<byte[]> commands = Collections.synchronizedList(new ArrayList<>());
    public final Queue<byte[]> answers = new ConcurrentLinkedQueue<>();
    public volatile boolean failing = false;
    private final String name;
    private volatile byte[] certificate;

    public FakeReader(String name) {
        this.name = name;
    }

    /**
     * 194 bytes all set to the seed, so different seeds give different certificates and card IDs.
     */
    public static byte[] certificate(int seed) {
        byte[] certificate = new byte[194];
        Arrays.fill(certificate, (byte) seed);
        return certificate;
    }

    /**
     * The readers plugged in: those in the list at each call.
     */
    public static CardTerminals terminals(List<CardTerminal> readers) {
        return new CardTerminals() {
            @Override
            public List<CardTerminal> list(State state) {
                // Copies the list on each call, so readers added later appear on the next poll.
                return new ArrayList<>(readers);
            }

            @Override
            public boolean waitForChange(long timeout) {
                // Change notification is not supported; code under test has to poll list().
                throw new UnsupportedOperationException();
            }
        };
    }

    public void insert(byte[] certificate) {
        this.certificate = certificate;
    }

    public void remove() {
        certificate = null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isCardPresent() {
        return certificate != null;
    }

    @Override
    public Card connect(String protocol) throws CardException {
        // Failing also blocks connecting, with the same exception an empty reader gives.
        if (certificate == null || failing) {
            throw new CardNotPresentException("No card in " + name);
        }
        return new FakeCard();
    }

    @Override
    public boolean waitForCardPresent(long timeout) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean waitForCardAbsent(long timeout) {
        throw new UnsupportedOperationException();
    }

    private byte[] answer(byte[] command) throws CardException {
        // A failing call throws before recording, so failed commands never appear in commands.
        if (failing) {
            throw new CardException("Card failed");
        }
        commands.add(command);
        // A queued answer wins for any command.
        byte[] queued = answers.poll();
        if (queued != null) {
            return queued;
        } else if (command[1] == (byte) 0xA4) {
            return new byte[]{(byte) 0x90, 0};
        } else if (command[1] == (byte) 0xB0) {
            // READ BINARY returns the whole certificate plus 90 00 whatever offset or length was
            // asked, so 194 + 2 = 196 bytes.
            return ByteBuffer.allocate(certificate.length + 2).put(certificate).put((byte) 0x90).put((byte) 0).array();
        }
        // 6D 00 is the ISO 7816 status for an unsupported instruction.
        return new byte[]{0x6D, 0};
    }

    private class FakeCard extends Card {
        private final CardChannel channel = new CardChannel() {
            @Override
            public Card getCard() {
                return FakeCard.this;
            }

            @Override
            public int getChannelNumber() {
                return 0;
            }

            @Override
            public ResponseAPDU transmit(CommandAPDU command) throws CardException {
                return new ResponseAPDU(answer(command.getBytes()));
            }

            @Override
            public int transmit(ByteBuffer command, ByteBuffer response) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void close() {
            }
        };

        @Override
        public ATR getATR() {
            return new ATR(ATR_BYTES);
        }

        @Override
        public String getProtocol() {
            // Reports T=1 whatever protocol was requested in connect.
            return "T=1";
        }

        @Override
        public CardChannel getBasicChannel() {
            return channel;
        }

        @Override
        public CardChannel openLogicalChannel() {
            throw new UnsupportedOperationException();
        }

        /**
         * Exclusive access and disconnect do nothing, since there is no real card to lock or
         * release.
         */
        @Override
        public void beginExclusive() {
        }

        @Override
        public void endExclusive() {
        }

        @Override
        public byte[] transmitControlCommand(int controlCode, byte[] command) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void disconnect(boolean reset) {
        }
    }
}
