/*
 * Keeps a status label in step with the server connection. It shows the failure text on
 * construction, then rewrites the label on every status change reported to its connection
 * listener.
 */
package com.lansatec.tachoapp.ui;

import com.lansatec.tachoapp.io.ServerConnection;

import java.util.ResourceBundle;

import javafx.scene.control.Label;
import javafx.scene.layout.Region;

public class StatusReporter {
    private final Region icon;
    private final ResourceBundle lang;
    private final Label connect_status;

    public StatusReporter(Label label, Region icon, ResourceBundle lang, ServerConnection serverConnection) {
        this.lang = lang;
        this.icon = icon;
        this.connect_status = label;
        // Sets the disconnected text before any listener event arrives, so the label never starts
        // blank.
        updateNode(false);
        serverConnection.addConnectionListener(new ServerConnection.AbstractConnectionListener() {
            @Override
            public void onConnectionStatusChange(boolean connected) {
                updateNode(connected);
            }
        });

    }

    private void updateNode(boolean connected) {
        if(connected){
           connect_status.setText("Connected");
           }
        else {
            connect_status.setText("Connect fail ! Connecting....");

        }
    }
}
