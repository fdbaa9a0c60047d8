/*
 * Checks two UI pieces on the JavaFX thread: StatusReporter's label text as the connection status
 * changes, and that the main FXML view loads with its controller.
 */
package com.lansatec.tachoapp.ui;

import com.lansatec.tacho.auth.protocol.schema.base.GenericResponse;
import com.lansatec.tachoapp.ServiceFactory;
import com.lansatec.tachoapp.TestEnvironment;
import com.lansatec.tachoapp.io.ServerConnection;
import com.lansatec.tachoapp.io.packet.Packet;
import com.squareup.wire.Message;

import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;

import org.junit.jupiter.api.Test;

import static com.lansatec.tachoapp.TestEnvironment.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UiCallsTest {

    @Test
    void statusReporterFollowsConnection() throws Exception {
        TestEnvironment.startFx();
        List<ServerConnection.ConnectionListener> listeners = new ArrayList<>();
        // A stub whose only behaviour is to keep the listeners StatusReporter registers, so the
        // test can fire status changes itself.
        ServerConnection connection = new ServerConnection() {
            @Override
            public void addConnectionListener(ConnectionListener l) {
                listeners.add(l);
            }

            @Override
            public void start() {
            }

            @Override
            public void addPacketTypeListener(byte type, PacketListener l) {
            }

            @Override
            public void send(Packet packet) {
            }

            @Override
            public GenericResponse request(byte type, Message payload) {
                return null;
            }
        };

        // The label is built and wired on the FX thread; onFx hands it back so it can be read
        // here.
        Label label = onFx(() -> {
            Label l = new Label();
            new StatusReporter(l, new Region(), ServiceFactory.createLang("en"), connection);
            return l;
        });
        // Before any status change, the reporter shows the not-connected text.
        assertEquals("Connect fail ! Connecting....", label.getText());
        onFx(() -> {
            // Fires true through every registered listener on the FX thread.
            listeners.forEach(l -> l.onConnectionStatusChange(true));
            return null;
        });
        assertEquals("Connected", label.getText());
    }

    @Test
    void fxmlLoaderLoadsMainView() throws Exception {
        TestEnvironment.server();
        TestEnvironment.startFx();
        FXMLLoader loader = ServiceFactory.createFXMLLoader("/com/lansatec/tachoapp/view/main.fxml");
        // load runs on the FX thread; the controller and namespace are read afterwards.
        onFx(loader::load);
        assertTrue(loader.getController() instanceof MainController);
        // The card number label is looked up by its fx:id in the loaded namespace.
        assertEquals("No cards connected", ((Label) loader.getNamespace().get("label_card_number")).getText());
    }
}
