/*
 * Drives the JavaFX list of connected cards, one row per terminal, each with a status dot, the
 * terminal name, the card id and a Copy button. The initialize method registers listeners on the
 * card manager, on the server connection's status, and on CARD_STATUS packets. Each listener posts
 * its work with Platform.runLater, changes the shared tachoCards list, and then calls
 * loadingCardListUI. That method reconciles the list's HBoxCell rows with tachoCards and sizes the
 * list. Rows are matched to cards by terminal name, so a terminal keeps its row after its card is
 * pulled out.
 */
package com.lansatec.tachoapp.ui;

import com.lansatec.tacho.auth.protocol.schema.card.CardStatus;
import com.lansatec.tachoapp.Constants;
import com.lansatec.tachoapp.ServiceLocator;
import com.lansatec.tachoapp.card.CardManager;
import com.lansatec.tachoapp.io.ServerConnection;
import com.lansatec.tachoapp.io.packet.Packet;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Circle;
import javafx.scene.shape.StrokeType;
import javafx.scene.text.Font;

import org.slf4j.Logger;

public class MainController implements Initializable {
    private static final Logger logger = ServiceLocator.logger();
    private final ResourceBundle lang = ServiceLocator.lang();
    @FXML
    private Label label_card_number;

    @FXML
    private Label label_connect_status;
    @FXML
    private Region icon_connecting;
    @FXML
    private ListView cardList;
    private CardManager cardManager;
    private ServerConnection serverConnection;
    private List<CardManager.TachoCard> tachoCards;

    ObservableList list = FXCollections.observableArrayList();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // tachoCards is the model the list is built from, and the listeners below change it only
        // inside Platform.runLater blocks.
        tachoCards = new ArrayList<>();
        cardManager = ServiceLocator.cardManager();
        serverConnection = ServiceLocator.serverConnection();
        label_connect_status.setText("Connecting ....");
        // tachoCards is still empty here, so this first call shows the waiting placeholder row and
        // the "No cards connected" text.
        loadingCardListUI();

        cardManager.addListener(new CardManager.AbstractListener() {
            @Override
            public void onConnected(CardManager.TachoCard card) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        // Drops any earlier card on the same terminal, comparing names without
                        // regard to case, so a terminal never holds two entries. For example, if
                        // card X sat on terminal "A" and card Y now connects there, X is removed
                        // and Y is added.
                        for (Iterator<CardManager.TachoCard> cardIterator = tachoCards.iterator(); cardIterator.hasNext(); ) {
                            CardManager.TachoCard tachoCard = cardIterator.next();

                            if (tachoCard.getTerminal().getName().toLowerCase().equalsIgnoreCase(card.getTerminal().getName().toLowerCase())) {
                                cardIterator.remove();
                            }
                        }
                        tachoCards.add(card);
                        loadingCardListUI();
                    }
                });
            }

            @Override
            public void onDisconnected(String id) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        for (Iterator<CardManager.TachoCard> cardIterator = tachoCards.iterator(); cardIterator.hasNext(); ) {
                            CardManager.TachoCard tachoCard = cardIterator.next();

                            // A disconnect is matched by card id rather than by terminal. Once the
                            // card is removed, loadingCardListUI greys out that terminal's row and
                            // clears its id.
                            if (tachoCard.getId().toLowerCase().equalsIgnoreCase(id.toLowerCase())) {
                                cardIterator.remove();
                            }
                        }
                        logger.info("Card pull out " + id);
                        loadingCardListUI();
                    }
                });
            }
        });

        serverConnection.addConnectionListener(new ServerConnection.AbstractConnectionListener() {
            @Override
            public void onConnectionStatusChange(boolean connected) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        if (!connected) {
                            label_connect_status.setText("Connecting ....");
                        } else {
                            label_connect_status.setText("Connected");
                        }
                        // Every status change resets all card statuses from the card id alone: a
                        // card with a non-empty id becomes free, and one without becomes not
                        // connected. This applies whether the connection was gained or lost, and
                        // it discards statuses set by earlier packets.
                        tachoCards.stream().forEach(tachoCard -> {
                            if (tachoCard.getId() != null && !tachoCard.getId().isEmpty()) {
                                tachoCard.setStatus(Constants.CARD_STATUS_FREE);
                            } else {
                                tachoCard.setStatus(Constants.CARD_STATUS_NOT_CONNECTED);
                            }
                        });
                        loadingCardListUI();
                    }
                });
            }
        });
        serverConnection.addPacketTypeListener(Packet.CARD_STATUS, new ServerConnection.PacketListener() {
            @Override
            public void onPacketReceived(Packet packet) {
                // The payload is cast on the thread that delivers the packet. The status is then
                // applied on the JavaFX thread to every card whose id equals cardStatus.cardId,
                // ignoring case.
                CardStatus cardStatus = (CardStatus) packet.getPayload();
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        (tachoCards.stream().filter(tachoCard -> tachoCard.getId().equalsIgnoreCase(cardStatus.cardId))).forEach(
                                tachoCard -> {
                                    tachoCard.setStatus(cardStatus.status);
                                }
                        );
                        loadingCardListUI();
                    }
                });
            }
        });
        // The label has no scene yet while initialize runs, so the height listener is attached
        // once a scene is set. After that the list follows the window, staying 42 pixels shorter
        // than the scene; a 400-pixel scene gives a 358-pixel list.
        label_connect_status.sceneProperty().addListener( (observable, oldScene, newScene) -> {
            if (newScene != null) {
                label_connect_status.getScene().heightProperty().addListener( (obs, oldVal, newVal) -> {
                    cardList.setPrefHeight(newVal.doubleValue() - 42);
                });
            }
        });
    }

    /**
     * Brings the list rows in line with tachoCards and sets the list's preferred height. It must
     * run on the JavaFX thread, because it changes the ListView's items.
     */
    private void loadingCardListUI() {
        double height = 38;
        if (tachoCards.isEmpty()) {
            // With no cards, every row is removed, including rows kept for terminals, and only the
            // waiting placeholder remains. Its terminal name is empty.
            cardList.getItems().removeAll(cardList.getItems());

            HBoxCell hBoxCell = new HBoxCell("", "Waiting for company card ...", "Copy", Constants.CARD_STATUS_NOT_CONNECTED);
            cardList.getItems().addAll(hBoxCell);

            int count = 0;// card count dev
            for (int i = 0; i < count; i++) {
                hBoxCell = new HBoxCell("car" + (i + 1), "car" + (i + 1), "Copy", Constants.CARD_STATUS_BUSY);
                cardList.getItems().addAll(hBoxCell);
            }
            height = 38;
            label_card_number.setText("No cards connected");
        } else {

            // With exactly one card, all rows are cleared first, which drops the placeholder and
            // any stale rows before that card's row is rebuilt. With more cards, the existing rows
            // are updated in place.
            if (tachoCards.size() == 1) cardList.getItems().removeAll(cardList.getItems());
            // Only cards with a non-empty id are counted, so this number can be lower than the
            // number of entries in tachoCards.
            label_card_number.setText("Cards connected : " + tachoCards.stream().filter(tachoCard -> !tachoCard.getId().isEmpty()).count());
            // Each row gets 38 pixels. Three cards give 114, and five cards give 190, which is
            // capped to 182 further down.
            height = tachoCards.size() * 38;
            if (cardList != null && cardList.getItems() != null) {

                // This first pass handles rows whose card id matches no current card. A row with a
                // terminal name is kept, marked not connected, and its id is cleared. A row
                // without one, the placeholder, is removed, and a failure of that removal is
                // caught and only logged.
                cardList.getItems().stream().forEach(o -> {
                    boolean cardRemoved = true;
                    HBoxCell hBoxCell = (HBoxCell) o;
                    for (CardManager.TachoCard tachoCard : tachoCards) {
                        if (tachoCard.getId().equalsIgnoreCase(hBoxCell.getCardID())) {
                            cardRemoved = false;
                            break;
                        }
                    }
                    if (cardRemoved) {

                        if (hBoxCell.getTerminalName() != null && !hBoxCell.getTerminalName().isEmpty()) {
                            hBoxCell.setStatus(Constants.CARD_STATUS_NOT_CONNECTED);
                            hBoxCell.setCardID("");
                        } else {
                            try {
                                cardList.getItems().remove(o);
                            } catch (Exception e) {
                                logger.info("Remove default label.");
                            }
                        }
                    }
                });

            }

            // This second pass updates the row whose terminal name matches the card, ignoring
            // case, or appends a new row if none matches. The flag is an AtomicBoolean because the
            // lambda can only capture an effectively final variable.
            for (CardManager.TachoCard tachoCard : tachoCards) {
                AtomicBoolean cardAdded = new AtomicBoolean(false);
                cardList.getItems().stream().forEach(o -> {
                    HBoxCell hBoxCell = (HBoxCell) o;
                    if (hBoxCell.getTerminalName().equalsIgnoreCase(tachoCard.getTerminal().getName())) {
                        cardAdded.set(true);
                        hBoxCell.setStatus(tachoCard.getStatus());
                        hBoxCell.setCardID(tachoCard.getId());
                    }
                });

                if (!cardAdded.get()) {
                    HBoxCell hBoxCell = new HBoxCell(tachoCard.getTerminal().getName(), tachoCard.getId(), "Copy", tachoCard.getStatus());
                    cardList.getItems().addAll(hBoxCell);

                }
            }
            if(tachoCards.size() != cardList.getItems().size()) {
            }

        }
        // The height is capped at 182, then raised to the scene height minus 42 when the scene is
        // taller. A 500-pixel scene gives 458, while a 150-pixel scene leaves the card-based
        // value.
        height = height > 182 ? 182 : height;
        if (label_connect_status.getScene() != null) {
            double sceneHeight = label_connect_status.getScene().getHeight();
            sceneHeight = sceneHeight - 42;
            if (sceneHeight > height) height = sceneHeight;
        }
        cardList.setPrefHeight(height);

    }

    public void initialize() {

    }

    /**
     * A single list row, built from a status dot, a label pane and a button pane. terminalName is
     * the key that loadingCardListUI uses to find the row again, and cardID is the text the Copy
     * button puts on the system clipboard.
     */
    public static class HBoxCell extends HBox {
        Circle statusDot = new Circle();
        Label label = new Label();
        Label terminalLabel = new Label();
        Button button = new Button();
        String cardID = null;
        int status = Constants.CARD_NOT_ADDED;
        String terminalName = null;

        public String getCardID() {
            return cardID;
        }

        /**
         * Replaces the Copy handler, so the button copies the new id. The id is stored as given,
         * with no upper-casing, unlike in the constructor.
         */
        public void setCardID(String cardID) {
            this.cardID = cardID;
            label.setText(cardID);
            button.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    Clipboard clipboard = Clipboard.getSystemClipboard();
                    ClipboardContent content = new ClipboardContent();
                    content.putString(cardID);
                    clipboard.setContent(content);
                }
            });
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
            refreshStatus();
        }

        public String getTerminalName() {
            return terminalName;
        }

        public void setTerminalName(String terminalName) {
            this.terminalName = terminalName;
        }

        /**
         * Picks the dot colour from the status. Free, busy and not added each have their own
         * colour, and every other status, including not connected, falls to the last one.
         */
        public void refreshStatus() {
            if (status == Constants.CARD_STATUS_FREE) {
                statusDot.setFill(Paint.valueOf("#1C4477"));
                statusDot.setStroke(Paint.valueOf("#1C4477"));
            } else if (status == Constants.CARD_STATUS_BUSY) {
                statusDot.setFill(Paint.valueOf("#F7931D"));
                statusDot.setStroke(Paint.valueOf("#F7931D"));
            } else if (status == Constants.CARD_NOT_ADDED) {
                statusDot.setFill(Paint.valueOf("#878080"));
                statusDot.setStroke(Paint.valueOf("#878080"));
            } else {
                statusDot.setFill(Paint.valueOf("#b9c0c6"));
                statusDot.setStroke(Paint.valueOf("#b9c0c6"));
            }
        }


        HBoxCell(String cardTerminal, String cardID, String buttonText, int status) {
            this.status = status;
            // The field keeps an upper-case copy of the id, while the label text and the Copy
            // handler use the argument as passed.
            this.cardID = cardID.toUpperCase();
            terminalName = cardTerminal;
            refreshStatus();
            statusDot.setRadius(14.0f);
            statusDot.setStrokeType(StrokeType.INSIDE);
            statusDot.setLayoutX(30);
            statusDot.setLayoutY(50);
            button.setText(buttonText);
            button.setLayoutY(5);
            button.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    Clipboard clipboard = Clipboard.getSystemClipboard();
                    ClipboardContent content = new ClipboardContent();
                    content.putString(cardID);
                    clipboard.setContent(content);
                }
            });
            Pane buttonPane = new Pane();
            buttonPane.setPrefWidth(40);
            buttonPane.getChildren().add(button);
            label.setText(cardID);
            label.setMaxWidth(Double.MAX_VALUE);
            label.setPadding(new Insets(0, 0, 0, 5));
            label.setLayoutY(15);
            label.setFont(Font.font(11));

            terminalLabel.setText(cardTerminal);
            terminalLabel.setMaxWidth(Double.MAX_VALUE);
            terminalLabel.setPadding(new Insets(0, 0, 0, 5));
            terminalLabel.setLayoutY(0);
            terminalLabel.setFont(Font.font(14));

            Pane pane = new Pane();//labelPane
            pane.setPrefWidth(500);
            // A not-connected row with an empty terminal name is the waiting placeholder. It shows
            // only the message label, moved to y 7, with no terminal label and no button.
            if (status == Constants.CARD_STATUS_NOT_CONNECTED && cardTerminal.isEmpty()) {//for waiting message
                label.setLayoutY(7);
                pane.getChildren().addAll(label);
                this.getChildren().addAll(statusDot, pane);
            } else {
                pane.getChildren().addAll(terminalLabel, label);
                this.getChildren().addAll(statusDot, pane, buttonPane);
            }
        }

    }
}
