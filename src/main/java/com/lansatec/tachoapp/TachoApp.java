/*
 * Starts the desktop reader as a JavaFX application and wires its services together. `start` logs
 * the environment and sets process-wide defaults (smartcard property, UTC time zone, a logging
 * uncaught-exception handler). It then runs maintenance, matches the OS autostart entry to the
 * main config, builds the window and tray icon, and finally starts the card listener, card manager
 * and server connection. Shared objects come from `ServiceLocator`. `stop` ends the whole JVM once
 * JavaFX shuts down.
 */
package com.lansatec.tachoapp;

import com.lansatec.tachoapp.autostart.AutoStart;
import com.lansatec.tachoapp.util.Environment;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.imageio.ImageIO;

import org.slf4j.Logger;

public class TachoApp extends Application {
    public static final String PROTOCOL_VERSION = "2023-03";
    public static final String CFG_DIR = "config";
    public static final String CFG_FILE = "settings.ini";
    /**
     * Resolves to "config/settings.ini".
     */
    public static final String CFG_FILE_PATH = String.format("%s/%s", CFG_DIR, CFG_FILE);

    private static final Logger logger = ServiceLocator.logger();

    @Override
    public void start(Stage stage) throws Exception {
        logger.error("Starting version {}...", Constants.VERSION);
        logEnvironment();
        // Turns off the smartcardio provider's automatic GET RESPONSE under T=0.
        // `TachoCard.sendApdu` answers 61xx status words itself.
        System.setProperty("sun.security.smartcardio.t0GetResponse", "false");
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));   // use UTC always
        // Exceptions that escape a thread's run end up in the log with the thread's description.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread t, Throwable e) {

                logger.error(String.format("Unhandled exception in thread %s.", t), e);
            }
        });

        // Maintenance runs before the autostart entry, the UI or any card or server service is
        // touched.
        performMaintenance();
        initAutoStart();
        initUi(stage);
        initServices();
        logger.info("Started successfully.");
    }

    private void logEnvironment() {

        Environment environment = ServiceLocator.environment();
        logger.info("Working directory is [{}].", environment.getWorkingDir());
        logger.info("User home directory is [{}].", environment.getUserHomeDir());
        logger.info("OS is [{}].", environment.getOs());
    }

    private void performMaintenance() {

        ServiceFactory.createMaintenanceManager().performMaintenance();
    }

    /**
     * A null `AutoStart` means this OS has no implementation. When the config flag is off, the
     * entry is removed on every start, so switching the setting off takes effect on the next
     * launch. The boolean results are ignored.
     */
    private void initAutoStart() {
        AutoStart autoStart = ServiceLocator.autoStart();

        if (autoStart == null) {
            logger.info("AutoStart unsupported.");
        } else if (ServiceLocator.cfg().getMain().autoStart()) {

            autoStart.install();
        } else {
            autoStart.uninstall();
        }
    }


    private void initUi(Stage stage) {
        try {
            logger.info("Building UI...");

            // Implicit exit stays off only when the tray icon was really added. Otherwise closing
            // the last window would leave a hidden app with no way back.
            if (initTray(stage)) {
                Platform.setImplicitExit(false);
            } else {
                // initTray turns implicit exit off before it can fail, so closing must quit again.
                Platform.setImplicitExit(true);
            }

            ResourceBundle lang = ServiceLocator.lang();
            // If the FXML resource is missing, `getResource` returns null and this line throws.
            // The catch below then only logs it.
            logger.info("Debug 01 : " + getClass().getResource("/com/lansatec/tachoapp/view/main.fxml").getFile() + "|" + Boolean.toString(lang.containsKey("menuShow")));
            Parent root = FXMLLoader.load(getClass().getResource("/com/lansatec/tachoapp/view/main.fxml"), lang);
            logger.info("Debug 02");
            Scene scene = new Scene(root);
            logger.info("Debug 03");
            stage.getIcons().add(new Image("/com/lansatec/tachoapp/images/icon.png"));
            logger.info("Debug 04");
            stage.setTitle(lang.getString("appName"));
            logger.info("Debug 05");
            stage.setScene(scene);

            logger.info("Debug 06");
            stage.setResizable(true);
            // Equal min and max widths fix the width at 610, so the window resizes only
            // vertically, down to 115.
            stage.setMaxWidth(610);
            stage.setMinWidth(610);
            stage.setMinHeight(115);

            logger.info("Debug 07");

            stage.show();
            logger.info("UI ready.");
        } catch (Exception e) {
            logger.error("Unable to initialize GUI.", e);
        }
    }

    /**
     * Returns true only after the icon is in the system tray. Each earlier return is false, and
     * the caller then turns implicit exit back on.
     */
    private boolean initTray(Stage stage) {
        if (!SystemTray.isSupported()) {
            logger.info("System tray is unsupported.");
            return false;
        }

        ResourceBundle lang = ServiceLocator.lang();

        Platform.setImplicitExit(false);

        BufferedImage image = null;
        try {
            image = ImageIO.read(getClass().getResource("/com/lansatec/tachoapp/images/tray.png"));
        } catch (Exception e) {
            logger.error("Unable to load system tray icon.", e);
            return false;
        }


        ActionListener exitListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // `Platform.exit` leads to `stop`, which calls `System.exit`.
                Platform.exit();
            }
        };

        ActionListener showListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // AWT listeners run on the AWT event thread, so showing the stage is handed to the
                // JavaFX thread.
                Platform.runLater(() -> stage.show());
            }
        };

        PopupMenu menu = new PopupMenu();
        MenuItem showItem = new MenuItem(lang.getString("menuShow"));
        showItem.addActionListener(showListener);
        menu.add(showItem);

        MenuItem exitItem = new MenuItem(lang.getString("menuExit"));
        exitItem.addActionListener(exitListener);
        menu.add(exitItem);

        TrayIcon icon = new TrayIcon(image, lang.getString("appName"), menu);
        icon.setImageAutoSize(true);
        // The icon's own action event, such as a double-click on most platforms, also restores the
        // window.
        icon.addActionListener(showListener);

        try {
            SystemTray.getSystemTray().add(icon);
        } catch (Exception e) {
            logger.error("Unable to add system tray icon.", e);
            return false;
        }

        // Closing only hides the stage. With implicit exit off, the app keeps running in the tray
        // until the menu's exit item is used. This handler is set only after the icon was added.
        stage.setOnCloseRequest(new EventHandler<WindowEvent>() {

            @Override
            public void handle(WindowEvent event) {
                stage.hide();
            }
        });
        return true;
    }

    /**
     * The card listener is attached before the card manager starts polling; the server connection
     * starts last.
     */
    private void initServices() {

        ServiceFactory.createCardListener().attach();
        ServiceLocator.cardManager().start();
        ServiceLocator.serverConnection().start();
    }

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void stop() throws Exception {

        super.stop();
        logger.info("Session ended.");
        // Forces the JVM to end, together with the executor and AWT tray threads that would
        // otherwise keep it alive.
        System.exit(0);
    }
}
