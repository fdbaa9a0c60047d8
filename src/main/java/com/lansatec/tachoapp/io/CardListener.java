/*
 * Connects the cards in the readers to the server. attach hooks card events to register and
 * unregister. Each one looks up the card's clients through the stores: the Card by its card ID,
 * its Map entries, then each Client. It submits one request task per client; TaskFactory puts all
 * tasks for one card in one queue, so they keep their order. On each successful handshake, every
 * card the manager holds is registered again. For the server's ATR and APDU requests, answer runs
 * the operation on the card and sends back a response carrying the request packet's id and a
 * status code.
 */
package com.lansatec.tachoapp.io;

import com.lansatec.tacho.auth.protocol.schema.card.ApduRequest;
import com.lansatec.tacho.auth.protocol.schema.card.ApduResponse;
import com.lansatec.tacho.auth.protocol.schema.card.AtrRequest;
import com.lansatec.tacho.auth.protocol.schema.card.AtrResponse;
import com.lansatec.tacho.auth.protocol.schema.card.RegisterRequest;
import com.lansatec.tacho.auth.protocol.schema.card.UnregisterRequest;
import com.lansatec.tachoapp.ServiceLocator;
import com.lansatec.tachoapp.card.CardManager;
import com.lansatec.tachoapp.datasource.CardDataSource;
import com.lansatec.tachoapp.datasource.ClientDataSource;
import com.lansatec.tachoapp.datasource.MapDataSource;
import com.lansatec.tachoapp.io.packet.Packet;
import com.lansatec.tachoapp.model.Card;
import com.lansatec.tachoapp.model.Client;
import com.lansatec.tachoapp.model.Map;
import com.lansatec.tachoapp.task.TaskFactory;
import com.lansatec.tachoapp.task.manager.TaskManager;
import com.squareup.wire.Message;

import java.util.function.BiFunction;
import java.util.function.BiConsumer;

import okio.ByteString;

import org.slf4j.Logger;

/**
 * Joins the cards in the readers to the server: registers each card for the clients that the
 * stores assign to it, and carries out the server's ATR and APDU requests on the cards.
 */
public class CardListener {

    private static final Logger logger = ServiceLocator.logger();

    /**
     * Status codes placed in ATR and APDU responses: 0 when the card operation returned bytes, 1
     * when there is no card manager or no card with that ID, and 2 when the operation threw.
     */
    private static final int STATUS_DONE = 0;
    private static final int STATUS_NO_CARD = 1;
    private static final int STATUS_FAILED = 2;

    private final ServerConnection serverConnection;
    private final CardManager cardManager;
    private final TaskManager taskManager;
    private final TaskFactory taskFactory;
    private final MapDataSource mapDataSource;
    private final ClientDataSource clientDataSource;
    private final CardDataSource cardDataSource;

    /**
     * The card manager may be null; then no card is registered and every request is answered
     * with STATUS_NO_CARD.
     */
    public CardListener(ServerConnection serverConnection, CardManager cardManager, TaskManager taskManager,
                        TaskFactory taskFactory, MapDataSource mapDataSource, ClientDataSource clientDataSource,
                        CardDataSource cardDataSource) {
        this.serverConnection = serverConnection;
        this.cardManager = cardManager;
        this.taskManager = taskManager;
        this.taskFactory = taskFactory;
        this.mapDataSource = mapDataSource;
        this.clientDataSource = clientDataSource;
        this.cardDataSource = cardDataSource;
    }

    /**
     * Each call adds the listeners again, so calling it twice would handle every card event and
     * server request twice.
     */
    public void attach() {
        // Without a card manager, no card events are forwarded, but the ATR and APDU listeners
        // below are still added, so the server still gets STATUS_NO_CARD answers.
        if (cardManager != null) {
            cardManager.addListener(new CardManager.AbstractListener() {
                @Override
                public void onConnected(CardManager.TachoCard card) {
                    // Empty terminals are reported with an empty ID on every poll.
                    if (!card.getId().isEmpty()) {
                        register(card.getId());
                    }
                }

                @Override
                public void onDisconnected(String id) {
                    // The stores are read again here to find the clients of the card that left, so
                    // an assignment removed meanwhile means no unregister is sent for it.
                    unregister(id);
                }
            });

            serverConnection.addConnectionListener(new ServerConnection.AbstractConnectionListener() {
                @Override
                public void onConnectionStatusChange(boolean connected) {
                    // disconnect clears every task queue except the handshake's, so registrations
                    // queued before a drop are lost; registering all current cards on reconnect
                    // makes up for that.
                    if (connected) {
                        cardManager.cardsById().keySet().forEach(CardListener.this::register);
                    }
                }
            });
        }

        serverConnection.addPacketTypeListener(Packet.ATR_REQUEST, packet -> {
            AtrRequest request = (AtrRequest) packet.getPayload();
            // The request's hint is passed to getAtr. If the card throws, the response carries
            // status 2 and a null ATR.
            answer(packet, request.cardId, Packet.ATR_RESPONSE, card -> card.getAtr(request.hint),
                    (status, atr) -> new AtrResponse(request.cardId, status, atr));
        });

        serverConnection.addPacketTypeListener(Packet.APDU_REQUEST, packet -> {
            ApduRequest request = (ApduRequest) packet.getPayload();
            // The ByteString APDU is converted to a byte array for the card, and the card's reply
            // bytes become the response's apdu.
            answer(packet, request.cardId, Packet.APDU_RESPONSE, card -> card.sendApdu(request.apdu.toByteArray()),
                    (status, apdu) -> new ApduResponse(request.cardId, status, apdu));
        });
    }

    /**
     * Sends one RegisterRequest per assigned client, each with the card's description and number.
     * A card mapped to two clients yields two requests in that card's queue.
     */
    private void register(String cardId) {
        forEachClient(cardId, (card, client) -> submit(cardId, Packet.REGISTER_REQUEST,
                new RegisterRequest(cardId, client.getId(), card.getDescription(), card.getNumber())));
    }

    private void unregister(String cardId) {
        forEachClient(cardId, (card, client) -> submit(cardId, Packet.UNREGISTER_REQUEST,
                new UnregisterRequest(cardId, client.getId())));
    }

    /**
     * The task is queued by card ID, so register and unregister requests for the same card run in
     * the order they were submitted.
     */
    private void submit(String cardId, byte type, Message request) {
        taskManager.submit(taskFactory.createCardRequestTask(serverConnection, cardId, type, request));
    }

    /**
     * Calls the action for each client that the stores assign to the card with this card ID.
     */
    private void forEachClient(String cardId, BiConsumer<Card, Client> action) {
        // Any exception from the stores is logged and ends the loop. Requests already submitted
        // for earlier clients stay queued.
        try {
            // The Card is found by the reader's card ID, but the Maps are looked up by the Card
            // entity's own ID.
            Card card = cardDataSource.findByCardId(cardId);
            if (card == null) {
                logger.info("Card [{}] is not assigned to any client.", cardId);
                return;
            }

            for (Map map : mapDataSource.findByCardId(card.getId())) {
                Client client = clientDataSource.findById(map.getClientId());
                // A Map whose client no longer exists is skipped without logging.
                if (client != null) {
                    action.accept(card, client);
                }
            }
        } catch (Exception e) {
            logger.error(String.format("Unable to read the assignments of card [%s].", cardId), e);
        }
    }

    /**
     * The response is built from the status and result after the card operation, so ATR and APDU
     * share one code path.
     */
    private void answer(Packet packet, String cardId, byte responseType, CardOperation operation,
                        BiFunction<Integer, ByteString, Message> response) {
        // A card ID unknown to the manager leaves the status at STATUS_NO_CARD with a null result.
        CardManager.TachoCard card = cardManager == null ? null : cardManager.getCard(cardId);
        int status = STATUS_NO_CARD;
        ByteString result = null;

        if (card != null) {
            try {
                // If the operation throws, status becomes STATUS_FAILED, the result stays null,
                // and nothing is logged.
                result = ByteString.of(operation.perform(card));
                status = STATUS_DONE;
            } catch (Exception e) {
                status = STATUS_FAILED;
            }
        }

        try {
            // The request packet's id is reused so the server can pair the answer with its
            // request. A send failure, such as no connection, is only logged, and the server gets
            // no answer.
            serverConnection.send(new Packet(responseType, packet.getId(), response.apply(status, result)));
        } catch (Exception e) {
            logger.error("Unable to answer the server's request.", e);
        }
    }

    /**
     * May throw any exception; answer turns every throw into STATUS_FAILED.
     */
    private interface CardOperation {
        byte[] perform(CardManager.TachoCard card) throws Exception;
    }
}
