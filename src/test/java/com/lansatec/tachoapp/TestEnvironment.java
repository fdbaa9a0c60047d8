package com.lansatec.tachoapp;

import com.lansatec.tachoapp.io.FakeServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * What the program finds on a user's machine, set up once for all tests that use ServiceLocator:
 * empty stores, config/settings.ini pointing at a FakeServer, and FakePcsc as the PC/SC provider.
 */
public class TestEnvironment {

    private static FakeServer server;
    private static RuntimeException fxFailure;

    public static synchronized FakeServer server() throws Exception {
        if (server == null) {
            server = new FakeServer();
            for (String store : new String[]{"CardDataSource", "ClientDataSource", "MapDataSource"}) {
                Files.deleteIfExists(Path.of("data", store + ".json"));
            }
            Files.createDirectories(Path.of("config"));
            Files.writeString(Path.of(TachoApp.CFG_FILE_PATH), String.format(
                    "[main]%nlanguage = en%nautoStart = false%n[server]%nhost = localhost%nport = %s%n", server.getPort()));
            Security.insertProviderAt(new FakePcsc(), 1);
            System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", FakePcsc.TYPE);
            ServiceLocator.cfg();
        }
        return server;
    }

    /**
     * Without a display the toolkit fails to start, and every later test that needs it fails too.
     */
    public static synchronized void startFx() {
        if (fxFailure != null) {
            throw fxFailure;
        }
        try {
            Platform.startup(() -> {
            });
            Platform.setImplicitExit(false);
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test
        } catch (RuntimeException e) {
            fxFailure = e;
            throw e;
        }
    }

    public static <T> T onFx(Callable<T> callable) throws Exception {
        CompletableFuture<T> future = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                future.complete(callable.call());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return future.get(20, TimeUnit.SECONDS);
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; ++i) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("Timed out waiting for " + what);
    }
}
