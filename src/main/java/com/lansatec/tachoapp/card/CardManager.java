/*
 * Polls the card readers once a second and tracks which card ID sits in which terminal. It keeps
 * one map keyed by card ID and one keyed by terminal name, and queues connect and disconnect
 * callbacks to listeners on the executor. A known card is announced only when it is first found,
 * so a listener added later hears about it only after it is removed and inserted again.
 * `TachoCard` relays encoded APDUs from callers: it decodes them, appends a trailing byte to some
 * commands, transmits, follows up on 61xx/6Cxx status words, and re-encodes the reply.
 */
package com.lansatec.tachoapp.card;

import com.lansatec.tachoapp.Constants;
import com.lansatec.tachoapp.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;

import org.slf4j.Logger;

public class CardManager {

    private static final Logger logger = ServiceLocator.logger();

    private final ScheduledExecutorService executor;
    private final CardTerminals cardTerminals;
    private final ApduCodec apduCodec;
    private final IdExtractor idExtractor;
    private final List<Listener> listeners = new ArrayList<>();
    /**
     * Other threads read `cardsById`, so every access to it is guarded by its own lock.
     * `cardsByTerminalId` is touched only by the polling task.
     */
    private final Map<String, TachoCard> cardsById = new HashMap<>();
    private final Map<String, TachoCard> cardsByTerminalId = new HashMap<>();
    private final Runnable detectionRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                List<CardTerminal> list = new ArrayList<CardTerminal>();
                try {
                    // If listing the terminals fails, the list stays empty. No terminal is then
                    // marked valid, and the removal pass below drops every known card.
                    for(CardTerminal cardTerminal : cardTerminals.list()) {
                        list.add(cardTerminal);
                    }
                } catch(Throwable t) {
                    t.printStackTrace();
                    logger.warn("Can not connect to card reader..........");
                }


                List<String> validTerminalNames = new ArrayList<>();

                if (!list.isEmpty()) {
                    for (CardTerminal terminal : list) {
                        Optional<String> cardIdOptional = Optional.empty();
                        String terminalName = terminal.getName();
                        // a known card is still present in this terminal, no need to read it again
                        if (cardsByTerminalId.containsKey(terminal.getName()) && cardsByTerminalId.get(terminal.getName()).getId() != null && !cardsByTerminalId.get(terminal.getName()).getId().trim().isEmpty()) {
                            // When the remembered card is gone, the flow falls through to the read
                            // below. That read finds nothing, and the terminal is not marked
                            // valid.
                            if (terminal.isCardPresent()) {
                                validTerminalNames.add(terminalName);
                                continue;
                            }
                        }
                        try {
                            if (terminal.isCardPresent()) {
                                // Any failure reading the ID, including a null ID, leaves
                                // `cardIdOptional` empty, so the terminal counts as holding no
                                // card.
                                cardIdOptional = Optional.of(extractCardId(connectToCard(terminal)));
                            }
                        } catch (Throwable t) {
                            logger.error("Can not get cardID on terminal [{}]", terminalName);
                        }
                        if (cardIdOptional.isPresent()) {
                            String cardId = cardIdOptional.get();
                            validTerminalNames.add(terminalName);

                            // An ID already in `cardsById` is not stored or announced again,
                            // though its terminal still counts as valid.
                            if (!cardsById.containsKey(cardId)) {

                                logger.info("Card inserted [{}]-[{}]", terminalName, cardId);

                                TachoCard tachoCard = new TachoCard(cardId, terminal, Constants.CARD_NOT_ADDED);

                                synchronized (cardsById) {

                                    cardsById.put(cardId, tachoCard);
                                    cardsByTerminalId.put(terminal.getName(), tachoCard);
                                }

                                onConnected(tachoCard);
                            }
                        } else {
                            // This placeholder is never stored. Listeners get it again on every
                            // poll for each terminal without a readable card.
                            onConnected(new TachoCard("", terminal, Constants.CARD_STATUS_NOT_CONNECTED));
                        }
                    }
                }

                // Terminal names are collected and removed after the loop, so the map is not
                // changed while it is being iterated.
                Iterator<Map.Entry<String, TachoCard>> iterator = cardsByTerminalId.entrySet().iterator();
                List<String> needRemoveTerminal = new ArrayList<String>();
                while (iterator.hasNext()) {
                    Map.Entry<String, TachoCard> entry = iterator.next();

                    String cardId = entry.getValue().getId();

                    if (!validTerminalNames.contains(entry.getKey())) {

                        logger.info("Card [{}] removed from terminal [{}].", cardId, entry.getKey());
                        synchronized (cardsById) {
                            cardsById.remove(cardId);
                        }
                        needRemoveTerminal.add(entry.getKey());
                        onDisconnected(cardId);
                    }
                }
                needRemoveTerminal.stream().forEach(i -> cardsByTerminalId.remove(i));
            } catch (Exception e) {
                logger.error(e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
    };

    public CardManager(ScheduledExecutorService executor, CardTerminals cardTerminals, ApduCodec apduCodec,
                       IdExtractor idExtractor) {

        this.cardTerminals = cardTerminals;
        this.executor = executor;
        this.apduCodec = apduCodec;
        this.idExtractor = idExtractor;
    }

    public void start() {

        // The first poll runs at once. Each later poll starts one second after the previous one
        // ends, so a slow card read delays polling instead of overlapping it.
        executor.scheduleWithFixedDelay(detectionRunnable, 0, 1, TimeUnit.SECONDS);
    }

    /**
     * Returns null for an unknown ID; `hasCard` depends on that.
     */
    public TachoCard getCard(String id) {
        synchronized (cardsById) {

            return cardsById.get(id);
        }
    }

    /**
     * A copy taken under the lock, so a caller can iterate it while the detection adds or removes
     * cards.
     */
    public Map<String, TachoCard> cardsById() {
        synchronized (cardsById) {
            return new HashMap<>(cardsById);
        }
    }

    public boolean hasCard(String id) {

        return getCard(id) != null;
    }


    public void addListener(Listener l) {
        // The same lock is held while callbacks run, so adding or removing a listener waits for
        // any notification in progress.
        synchronized (listeners) {

            listeners.add(l);
        }
    }

    public void removeListener(Listener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    /**
     * Cards with an empty ID are passed on silently. Callbacks are queued rather than run inside
     * the polling loop.
     */
    private void onConnected(TachoCard card) {
        if (!card.getId().isEmpty()) {
            logger.info("Card with ID [{}] connected in terminal [{}].", card.getId(), card.getTerminal().getName());
        }

        executor.execute(() -> {
            synchronized (listeners) {


                for (Listener l : listeners) {

                    l.onConnected(card);
                }
            }
        });
    }

    private void onDisconnected(String id) {

        logger.info("Card with ID [{}] disconnected.", id);

        executor.execute(() -> {

            synchronized (listeners) {


                for (Listener l : listeners) {

                    l.onDisconnected(id);
                }
            }
        });
    }

    /**
     * The connection is reset in `finally` after the ID is read, so `TachoCard` opens its own
     * connection later. An extraction error gives null.
     */
    private String extractCardId(Card card) throws Exception {

        try {
            return idExtractor.extract(card);
        } catch (Exception e) {
            logger.error("Error while extracting card ID.", e);

            return null;
        } finally {
            card.disconnect(true);
        }
    }

    private Card connectToCard(CardTerminal terminal) throws Exception {

        return connectToCard(terminal, false);
    }

    private Card connectToCard(CardTerminal terminal, boolean overrideProtocol) throws Exception {
        // "*" lets the provider pick any protocol; true forces T=0.
        String protocol = overrideProtocol ? "T=0" : "*";

        return terminal.connect(protocol);
    }

    public interface Listener {

        void onConnected(TachoCard card);

        void onDisconnected(String id);
    }

    /**
     * Empty defaults, so a subclass overrides only the events it needs.
     */
    public static abstract class AbstractListener implements Listener {

        public void onConnected(TachoCard card) {
        }

        public void onDisconnected(String id) {
        }
    }

    /**
     * An inner class, so it can use the manager's codec and `connectToCard`. `card` starts as null
     * and is opened on first use. `status` is a plain value set by callers.
     */
    public class TachoCard {

        private final String id;
        private final CardTerminal terminal;
        private Card card;
        private int status;

        public TachoCard(String id, CardTerminal terminal, int cardStatus) {

            this.terminal = terminal;
            this.id = id;
            this.status = cardStatus;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public byte[] getAtr() throws Exception {
            return getAtr(null);
        }

        /**
         * Only "PROTOCOL" forces T=0; null or any other value uses "*". It always reconnects, and
         * later `sendApdu` calls reuse this new connection.
         */
        public byte[] getAtr(String atrSendType) throws Exception {

            final boolean overrideProtocol = "PROTOCOL".equals(atrSendType);

            return wrap(new Callable<byte[]>() {
                @Override
                public byte[] call() throws Exception {
                    reconnect(overrideProtocol);
                    return card.getATR().getBytes();
                }
            });
        }

        public byte[] sendApdu(byte[] encodedRequest) throws Exception {
            return wrap(new Callable<byte[]>() {

                @Override
                public byte[] call() throws Exception {
                    // An open connection is reused; a new one is made only before the first use.
                    if (card == null) {
                        reconnect();
                    }

                    byte[] request = apduCodec.decode(encodedRequest);

                    // Requests of two bytes or fewer are sent as they are. The first-generation
                    // rules are tried first; the second-generation check runs only if they match
                    // nothing.
                    if (request.length > 2) {
                        Byte extraByte = firstGenExtraByte(request);

                        if (extraByte == null) {
                            extraByte = secondGenExtraByte(request);
                        }

                        if (extraByte != null) {
                            byte[] response = new byte[request.length + 1];

                            System.arraycopy(request, 0, response, 0, request.length);
                            response[request.length] = extraByte;
                            request = response;

                        }
                    }

                    CardChannel channel = card.getBasicChannel();
                    byte[] response = sendRawApdu(channel, request);

                    // A bare status word 61 xx means more data is waiting, so GET RESPONSE (00 C0
                    // 00 00 xx) fetches it. For 6C xx after a CLA 00, INS B0 command, the last
                    // byte is set to xx and the command is resent. For example, 6C 12 resends it
                    // ending in 0x12.
                    if (response.length == 2) {
                        if (response[0] == 0x61) {
                            request = new byte[]{0, -64, 0, 0, response[1]};
                            response = sendRawApdu(channel, request);
                        } else if (response[0] == 0x6C && request.length > 1 && request[0] == 0 && request[1] == -80) {
                            request[request.length - 1] = response[1];
                            response = sendRawApdu(channel, request);
                        }
                    }
                    // The reply goes back through the same codec, so callers only ever see encoded
                    // bytes.
                    return apduCodec.encode(response);
                }

                private Byte firstGenExtraByte(byte[] request) {
                    // In hex: CLA 0C INS B0 at 14 bytes gets 00; 00 88 at 21 bytes gets 80; 0C D6
                    // at 59 or 15 bytes gets 00.
                    if (request[0] == 12 && request[1] == -80 && request.length == 14) {
                        return (byte) 0;
                    } else if (request[0] == 0 && request[1] == -120 && request.length == 21) {
                        return (byte) -128;
                    } else {
                        return request[0] == 12 && request[1] == -42
                                && (request.length == 59 || request.length == 15) ? (byte) 0 : null;
                    }
                }

                private Byte secondGenExtraByte(byte[] request) {
                    if (request.length < 5) {
                        return null;
                    } else {
                        // Covers 00 86, 0C A4 and 0C B0. A 00 byte is appended only when the body
                        // after the 5-byte header is exactly as long as byte 4 says. For example,
                        // 00 86 00 00 03 plus three bytes becomes a 9-byte command.
                        if (request[0] == 0 && request[1] == -122 || request[0] == 12 && (request[1] == -92 || request[1] == -80)) {
                            // Masking turns the signed byte into 0–255; a byte of -128 reads as
                            // 128.
                            int expectedCommandLength = request[4] & 255;
                            int actualCommandLength = request.length - 5;
                            if (actualCommandLength == expectedCommandLength) {
                                return (byte) 0;
                            }
                        }

                        return null;
                    }
                }
            });
        }

        public String getId() {
            return id;
        }

        public CardTerminal getTerminal() {
            return terminal;
        }

        private byte[] sendRawApdu(CardChannel channel, byte[] request) throws Exception {
            return channel.transmit(new CommandAPDU(request)).getBytes();
        }

        private boolean requestSucceeded(byte[] response) {

            return response.length >= 2 && response[response.length - 2] == (byte) 0x90 && response[response.length - 1] == 0;
        }

        private void reconnect() throws Exception {
            reconnect(false);
        }

        /**
         * The old connection is reset before replacing it. Errors from that are ignored because
         * the connection is being discarded anyway.
         */
        private void reconnect(boolean overrideProtocol) throws Exception {
            if (card != null) {
                try {
                    card.disconnect(true);
                } catch (Exception e) {
                }
            }

            card = connectToCard(terminal, overrideProtocol);
        }

        /**
         * Locks on this `TachoCard`, so operations on one card run one at a time while different
         * cards can run in parallel. Failures are logged and rethrown.
         */
        private synchronized <T> T wrap(Callable<T> callable) throws Exception {
            try {
                return callable.call();
            } catch (Throwable t) {
                logger.error("Error while performing card operation.", t);
                throw t;
            }
        }
    }
}
