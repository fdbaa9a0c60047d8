/*
 * Runs the whole application end to end. start prepares the shared environment, stores a card
 * assigned to a client and opens the real main window. The seven tests then run in @Order
 * sequence, each relying on the connection, card and reader state left by the one before.
 * FakeServer plays the server side of the protocol, and the FakeReader becomes visible to the app
 * only when test 3 adds it to FakePcsc.READERS. UI checks read label texts and card-list rows on
 * the FX thread through onFx, and they poll with await because the app updates them
 * asynchronously.
 */
package com.lansatec.tachoapp;

import com.lansatec.tacho.auth.protocol.schema.auth.Id;
import com.lansatec.tacho.auth.protocol.schema.card.ApduRequest;
import com.lansatec.tacho.auth.protocol.schema.card.ApduResponse;
import com.lansatec.tacho.auth.protocol.schema.card.AtrRequest;
import com.lansatec.tacho.auth.protocol.schema.card.AtrResponse;
import com.lansatec.tacho.auth.protocol.schema.card.CardStatus;
import com.lansatec.tacho.auth.protocol.schema.card.RegisterRequest;
import com.lansatec.tacho.auth.protocol.schema.card.UnregisterRequest;
import com.lansatec.tachoapp.card.ApduCodec;
import com.lansatec.tachoapp.card.FakeReader;
import com.lansatec.tachoapp.io.FakeServer;
import com.lansatec.tachoapp.io.packet.Packet;
import com.lansatec.tachoapp.model.Card;
import com.lansatec.tachoapp.model.Client;
import com.lansatec.tachoapp.model.Map;
import com.lansatec.tachoapp.ui.MainController;

import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.input.Clipboard;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;

import okio.ByteString;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

import static com.lansatec.tachoapp.TestEnvironment.await;
import static com.lansatec.tachoapp.TestEnvironment.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The whole program, started as TachoApp.start starts it, against a FakeServer and a FakeReader.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TachoAppTest {

    /**
     * Upper case so that IDs built here match the uppercase hex card IDs the app shows and sends.
     */
    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    /**
     * Holds a card from start on, but stays unplugged until it is added to FakePcsc.READERS.
     */
    private final FakeReader reader = new FakeReader("Fake Reader 00");
    private final Client client = new Client();
    private FakeServer server;
    private Stage stage;
    private String cardId;

    @BeforeAll
    void start() throws Exception {
        // Must come first: it clears the stores, writes the config pointing at the fake server and
        // installs FakePcsc before anything touches ServiceLocator.
        server = TestEnvironment.server();
        reader.insert(FakeReader.certificate(7));
        // The card ID is the uppercase hex MD5 of the certificate, the same derivation
        // CardManagerTest checks.
        cardId = HEX.formatHex(MessageDigest.getInstance("MD5").digest(FakeReader.certificate(7)));

        // The card is assigned to a client; its blank number is for the start to fill in.
        Card card = new Card();
        card.setCardId(cardId);
        card.setDescription("Fleet " + UUID.randomUUID());
        ServiceLocator.cardDataSource().save(card);
        client.setUsername("driver " + UUID.randomUUID());
        ServiceLocator.clientDataSource().save(client);
        Map map = new Map();
        // The Map links the two entities by their store IDs (client.getId(), card.getId()), not by
        // the card ID string.
        map.setClientId(client.getId());
        map.setCardId(card.getId());
        ServiceLocator.mapDataSource().save(map);

        // The FX toolkit must be running before onFx can queue work on its thread.
        TestEnvironment.startFx();
        // The Stage is created and the app started on the FX thread, as JavaFX requires for
        // windows.
        stage = onFx(() -> {
            Stage s = new Stage();
            new TachoApp().start(s);
            return s;
        });
    }

    @Test
    @Order(1)
    void startsWithMaintenanceAndMainWindow() throws Exception {
        assertEquals("Company Card Reader", stage.getTitle());
        assertEquals(1, stage.getIcons().size());
        assertTrue(texts().containsAll(List.of("Waiting for company card ...", "No cards connected", "Connecting ....")));
        // The card was saved without a number; the app's start assigned it "1".
        assertEquals("1", ServiceLocator.cardDataSource().findByCardId(cardId).getNumber());
    }

    @Test
    @Order(2)
    void connectsWithHandshake() throws Exception {
        // next waits for the app's next packet of that type; the first handshake of a connection
        // carries ID 1.
        Packet id = server.next(Packet.ID);
        assertEquals(1, id.getId());
        assertEquals(Constants.VERSION, ((Id) id.getPayload()).appVersion);
        assertEquals(TachoApp.PROTOCOL_VERSION, ((Id) id.getPayload()).protocolVersion);

        // Answering with status 0 accepts the handshake, which moves the status label to
        // "Connected".
        server.answer(id, 0);
        awaitText("Connected");
    }

    @Test
    @Order(3)
    void showsAndRegistersInsertedCard() throws Exception {
        // The fake terminal factory lists READERS afresh on each call, so the app finds the reader
        // on its next poll.
        FakePcsc.READERS.add(reader);
        awaitText(cardId);
        assertTrue(texts().containsAll(List.of("Fake Reader 00", "Cards connected : 1")));

        Packet register = server.next(Packet.REGISTER_REQUEST);
        Card card = ServiceLocator.cardDataSource().findByCardId(cardId);
        // The registration carries the card ID, the client's entity ID, the card's description and
        // the number assigned at start.
        assertEquals(new RegisterRequest(cardId, client.getId(), card.getDescription(), "1"), register.getPayload());
        server.answer(register, 0);
    }

    @Test
    @Order(4)
    void colorsDotWithServerStatusAndCopiesId() throws Exception {
        // The status names the card in lower case, and the test expects the app to match it to the
        // uppercase row anyway.
        server.send(Packet.CARD_STATUS, new CardStatus(cardId.toLowerCase(), Constants.CARD_STATUS_BUSY));
        // call turns a missing row or a failed lookup into null, and equals(null) is false, so
        // await keeps polling until the dot turns this color.
        await("status dot", () -> Color.web("#F7931D").equals(call(() -> onFx(() -> ((Circle) row(cardId).getChildren().get(0)).getFill()))));

        onFx(() -> {
            ((Button) row(cardId).lookup(".button")).fire();
            return null;
        });
        assertEquals(cardId, onFx(() -> Clipboard.getSystemClipboard().getString()));
    }

    @Test
    @Order(5)
    void carriesOutAtrAndApduRequests() throws Exception {
        // send returns the packet ID it used, and the response must echo that ID.
        int atrRequest = server.send(Packet.ATR_REQUEST, new AtrRequest(cardId, null));
        Packet atr = server.next(Packet.ATR_RESPONSE);
        assertEquals(atrRequest, atr.getId());
        assertEquals(new AtrResponse(cardId, 0, ByteString.of(FakeReader.ATR_BYTES)), atr.getPayload());

        ApduCodec codec = new ApduCodec();
        // The queued answer is returned for the next command instead of the reader's default
        // reply.
        reader.answers.add(HEX.parseHex("1122339000"));
        // The APDU travels encoded with ApduCodec in both directions, while the reader receives
        // the plain command bytes, as the last entry of commands shows.
        server.send(Packet.APDU_REQUEST, new ApduRequest(cardId, ByteString.of(codec.encode(HEX.parseHex("0084000003")))));
        ApduResponse apdu = (ApduResponse) server.next(Packet.APDU_RESPONSE).getPayload();
        assertEquals(0, apdu.status);
        assertEquals("1122339000", HEX.formatHex(codec.decode(apdu.apdu.toByteArray())));
        assertEquals("0084000003", HEX.formatHex(reader.commands.get(reader.commands.size() - 1)));

        server.send(Packet.ATR_REQUEST, new AtrRequest("NO SUCH CARD", null));
        // An unknown card is answered with status 1 and no ATR.
        assertEquals(new AtrResponse("NO SUCH CARD", 1, null), server.next(Packet.ATR_RESPONSE).getPayload());
        // While failing, transmit throws and the app answers with status 2. The flag is reset
        // afterwards so that later tests talk to a working card.
        reader.failing = true;
        server.send(Packet.APDU_REQUEST, new ApduRequest(cardId, ByteString.of(codec.encode(HEX.parseHex("0084000003")))));
        assertEquals(new ApduResponse(cardId, 2, null), server.next(Packet.APDU_RESPONSE).getPayload());
        reader.failing = false;
    }

    @Test
    @Order(6)
    void reconnectsAndRegistersAgain() throws Exception {
        // Dropping the connection sends the app back to "Connecting ....".
        server.drop();
        awaitText("Connecting ....");
        // A refused handshake makes the app connect again too.
        server.answer(server.next(Packet.ID), 1);
        Packet id = server.next(Packet.ID);
        // Packet IDs start again at 1 on the new connection.
        assertEquals(1, id.getId());
        server.answer(id, 0);
        awaitText("Connected");

        // After the reconnect, the still-inserted card is registered again without any change in
        // the reader.
        Packet register = server.next(Packet.REGISTER_REQUEST);
        assertEquals(cardId, ((RegisterRequest) register.getPayload()).cardId);
        server.answer(register, 0);
    }

    @Test
    @Order(7)
    void unregistersRemovedCard() throws Exception {
        // Emptying the reader must lead to an UnregisterRequest with the same card ID and client
        // ID.
        reader.remove();
        assertEquals(new UnregisterRequest(cardId, client.getId()), server.next(Packet.UNREGISTER_REQUEST).getPayload());
        awaitText("Cards connected : 0");
        // The reader's row stays in the list with an empty card ID.
        assertEquals("", onFx(() -> row("Fake Reader 00").getCardID()));
    }

    /**
     * The card list's row whose card ID or reader name is this; on the FX thread.
     */
    private MainController.HBoxCell row(String key) {
        // Throws when no row matches, which await callers see as null through call.
        return ((ListView<?>) stage.getScene().lookup("#cardList")).getItems().stream()
                .map(MainController.HBoxCell.class::cast)
                .filter(cell -> key.equalsIgnoreCase(cell.getCardID()) || key.equals(cell.getTerminalName()))
                .findFirst().orElseThrow();
    }

    private List<String> texts() throws Exception {
        // Collects the text of every label in the scene, read on the FX thread.
        return onFx(() -> stage.getScene().getRoot().lookupAll(".label").stream().map(node -> ((Labeled) node).getText()).toList());
    }

    private void awaitText(String text) throws InterruptedException {
        // await retries every 100 ms up to 200 times, so a text has about 20 seconds to appear.
        await(text, () -> call(this::texts).contains(text));
    }

    /**
     * Any exception becomes null so that polling conditions just evaluate false and retry.
     */
    private static <T> T call(Callable<T> callable) {
        try {
            return callable.call();
        } catch (Exception e) {
            return null;
        }
    }
}
