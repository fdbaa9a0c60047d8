/*
 * Builds each application service, wiring its dependencies by calling back into ServiceLocator
 * rather than taking parameters. ServiceLocator calls these methods once per cached instance, so
 * construction order follows the chain of getters each method touches. For example, a data source
 * needs the executor, the id generator and the language bundle, and the language bundle in turn
 * needs the loaded configuration. createCardManager chooses a smart-card terminal factory by
 * operating system and returns null on any failure. createAutoStart also returns null when the OS
 * is neither Windows nor macOS.
 */
package com.lansatec.tachoapp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lansatec.tachoapp.autostart.AutoStart;
import com.lansatec.tachoapp.autostart.MacAutoStart;
import com.lansatec.tachoapp.autostart.WindowsAutoStart;
import com.lansatec.tachoapp.card.ApduCodec;
import com.lansatec.tachoapp.card.CardManager;
import com.lansatec.tachoapp.card.IdExtractor;
import com.lansatec.tachoapp.cfg.Cfg;
import com.lansatec.tachoapp.cfg.CfgSerializer;
import com.lansatec.tachoapp.datasource.CardDataSource;
import com.lansatec.tachoapp.datasource.ClientDataSource;
import com.lansatec.tachoapp.datasource.IdGenerator;
import com.lansatec.tachoapp.datasource.MapDataSource;
import com.lansatec.tachoapp.io.CardListener;
import com.lansatec.tachoapp.io.HandshakeServerConnection;
import com.lansatec.tachoapp.io.ServerConnection;
import com.lansatec.tachoapp.io.checksum.ChecksumCalculatorFactory;
import com.lansatec.tachoapp.io.checksum.Crc16KermitChecksumCalculatorFactory;
import com.lansatec.tachoapp.io.checksum.DigestChecksumCalculator;
import com.lansatec.tachoapp.io.codec.ProtobufPacketCodec;
import com.lansatec.tachoapp.io.codec.RawPacketCodec;
import com.lansatec.tachoapp.io.source.SocketSourceFactory;
import com.lansatec.tachoapp.task.TaskFactory;
import com.lansatec.tachoapp.task.manager.ExecutorSelector;
import com.lansatec.tachoapp.task.manager.TaskManager;
import com.lansatec.tachoapp.ui.StatusReporter;
import com.lansatec.tachoapp.util.CountDownLatchFactory;
import com.lansatec.tachoapp.util.Environment;
import com.lansatec.tachoapp.util.LocalMachine;
import com.lansatec.tachoapp.util.MaintenanceManager;
import com.lansatec.tachoapp.util.ProcessHelper;
import com.squareup.wire.Wire;

import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.Security;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;

import javax.smartcardio.TerminalFactory;

import jnasmartcardio.Smartcardio;

public class ServiceFactory {

    //------------------ Cfg
    public static Cfg createCfg() {
        // Loading goes through the locator's shared serializer, so the same CfgSerializer instance
        // both reads and, elsewhere, writes the configuration.
        return ServiceLocator.cfgSerializer().load();
    }

    public static CfgSerializer createCfgSerializer() {
        return new CfgSerializer(new File(TachoApp.CFG_FILE_PATH));
    }

    public static ResourceBundle createLang() throws Exception {
        // The language code comes from the configuration, so calling this loads Cfg first.
        return createLang(ServiceLocator.cfg().getMain().getLanguage());
    }

    public static ResourceBundle createLang(String lang) throws Exception {
        // For example, language "en" opens "/strings/strings_en.properties". If that resource does
        // not exist, getResourceAsStream returns null and the InputStreamReader constructor
        // throws, and the exception reaches the caller. The reader decodes UTF-8 explicitly, and
        // try-with-resources closes it once the bundle has read every entry.
        try (var reader = new InputStreamReader(ServiceFactory.class.getResourceAsStream(String.format("/strings/strings_%s.properties", lang)), "UTF-8")) {
            return new PropertyResourceBundle(reader);
        }
    }

    private static File dataFile(Class clazz) {
        // The path is relative, so it resolves against the working directory. For example,
        // ClientDataSource maps to data/ClientDataSource.json.
        return new File(String.format("data/%s.json", clazz.getSimpleName()));
    }

    public static ClientDataSource createClientDataSource() {
        // Each data source gets its own ObjectMapper but shares the generic executor and the id
        // generator with the others.
        return new ClientDataSource(
                ServiceLocator.genericExecutor()
                , new ObjectMapper()
                , ServiceLocator.idGenerator()
                , dataFile(ClientDataSource.class)
                , ServiceLocator.lang()
        );
    }

    public static CardDataSource createCardDataSource() {
        return new CardDataSource(
                ServiceLocator.genericExecutor()
                , new ObjectMapper()
                , ServiceLocator.idGenerator()
                , dataFile(CardDataSource.class)
                , ServiceLocator.lang()
        );
    }

    public static MapDataSource createMapDataSource() {
        // It takes the client and card data sources as inputs, so creating this one forces both of
        // those to exist first.
        return new MapDataSource(
                ServiceLocator.genericExecutor()
                , new ObjectMapper()
                , ServiceLocator.idGenerator()
                , dataFile(MapDataSource.class)
                , ServiceLocator.clientDataSource()
                , ServiceLocator.cardDataSource()
        );
    }

    public static ScheduledExecutorService createGenericExecutor() {
        // A ScheduledThreadPoolExecutor keeps exactly the core pool size of threads and uses an
        // unbounded queue. CallerRunsPolicy runs a rejected task on the submitting thread, unless
        // the executor has been shut down.
        return new ScheduledThreadPoolExecutor(Constants.SCHEDULE_THREAD_POOL_EXECUTOR_CORE_POOL_SIZE, new ThreadPoolExecutor.CallerRunsPolicy());
    }

    public static IdGenerator createIdGenerator() {
        return new IdGenerator();
    }

    public static CardManager createCardManager() {
        try {

            // Registers the jnasmartcardio provider. Security.addProvider returns -1 and changes
            // nothing when a provider with the same name is already installed.
            Security.addProvider(new Smartcardio());

            ServiceLocator.logger().info("createCardManager [{}]", "01");

            TerminalFactory factory;

            if (ServiceLocator.environment().isMacOsX()) {
                Security.addProvider(new Smartcardio());
                // This asks for the PC/SC type from the provider named here. If no installed
                // provider has that name, getInstance throws, and the outer catch returns null.
                factory = TerminalFactory.getInstance("PC/SC", null, "JNA2PCSC");
            } else {

                // The library path is logged so that a failed WinSCard load below can be traced.
                String javaLibPath = System.getProperty("java.library.path");
                ServiceLocator.logger().info("javaLibPath : " + javaLibPath);
                // Reads a private JDK field only to log the loaded native libraries. The field is
                // gone on newer JDKs, so a failed lookup is only logged.
                try {
                    Field loadedLibraryNames = ClassLoader.class.getDeclaredField("loadedLibraryNames");
                    loadedLibraryNames.setAccessible(true);
                    Vector<String> libraries = (Vector<String>) loadedLibraryNames.get(ClassLoader.getSystemClassLoader());

                    for( String name: libraries.toArray(new String[] {})) {
                        ServiceLocator.logger().info("libraries folder [{}]", name);
                    }
                } catch (Exception e) {
                    ServiceLocator.logger().info("Unable to list loaded libraries [{}]", e.toString());
                }

                try {
                    // UnsatisfiedLinkError is an Error, not an Exception, so it needs its own
                    // catch. Either failure is only logged, and setup continues with the default
                    // terminal factory.
                    Runtime.getRuntime().loadLibrary("WinSCard");
                } catch (Exception e) {
                    e.printStackTrace();
                    ServiceLocator.logger().error("createCardManager Exception [{}]", e.getLocalizedMessage());
                } catch (UnsatisfiedLinkError e) {
                    e.printStackTrace();
                    ServiceLocator.logger().error("createCardManager UnsatisfiedLinkError [{}]", e.getLocalizedMessage());
                }

                factory = TerminalFactory.getDefault();

                if (factory != null) {
                    ServiceLocator.logger().info("Factory type '[{}]'", factory.getType());
                } else {
                    ServiceLocator.logger().error("Factory is null");
                }

            }

            // Any exception in this block reaches the catch below, including one from terminals()
            // or from MessageDigest.getInstance when MD5 is unavailable. The id extractor is given
            // an MD5-based checksum calculator.
            return new CardManager(
                    ServiceLocator.genericExecutor()
                    , factory.terminals()
                    , new ApduCodec()
                    , new IdExtractor(new DigestChecksumCalculator(MessageDigest.getInstance("MD5")))
            );

        } catch (Exception exception) {
            ServiceLocator.logger().info("createCardManager [{}]", "05");

            // The method then returns null, so callers of ServiceLocator.cardManager() must handle
            // a missing card manager.
            ServiceLocator.logger().error("Unable to create card manager.", exception);
        }

        return null;
    }

    public static ServerConnection createServerConnection() {
        // Host and port are read once, at creation time. The connection does not see later edits
        // to the configuration.
        Cfg.Server cfg = ServiceLocator.cfg().getServer();

        ChecksumCalculatorFactory checksumCalculatorFactory = new Crc16KermitChecksumCalculatorFactory();

        // The connection gets two codecs: a raw codec built on CRC-16/Kermit checksums and a
        // protobuf codec backed by a Wire instance. It also shares the executor, task manager and
        // task factory with the rest of the application.
        return new HandshakeServerConnection(
                new SocketSourceFactory(cfg.getHost(), cfg.getPort())
                , ServiceLocator.genericExecutor()
                , new CountDownLatchFactory()
                , new RawPacketCodec(checksumCalculatorFactory)
                , new ProtobufPacketCodec(new Wire())
                , ServiceLocator.taskManager()
                , ServiceLocator.taskFactory()
                , ServiceLocator.localMachine()
        );
    }

    public static ExecutorSelector createExecutorSelector() {
        return new ExecutorSelector(ServiceLocator.genericExecutor());
    }

    public static TaskManager createTaskManager() {
        // The task manager and its ExecutorSelector share the same generic executor.
        return new TaskManager(
                ServiceLocator.genericExecutor()
                , ServiceLocator.executorSelector()
        );
    }

    public static TaskFactory createTaskFactory() {
        return new TaskFactory();
    }

    public static CardListener createCardListener() {
        // ServiceLocator does not cache this, so each call builds a new CardListener. It also
        // forces creation of every service it uses, including the card manager, which may be null.
        return new CardListener(
                ServiceLocator.serverConnection()
                , ServiceLocator.cardManager()
                , ServiceLocator.taskManager()
                , ServiceLocator.taskFactory()
                , ServiceLocator.mapDataSource()
                , ServiceLocator.clientDataSource()
                , ServiceLocator.cardDataSource()
        );
    }

    public static FXMLLoader createFXMLLoader(String resource) {
        // The bundle lets the FXML resolve its resource keys against the current language. If
        // loading the language failed, the bundle passed here is null.
        return new FXMLLoader(ServiceFactory.class.getResource(resource), ServiceLocator.lang());
    }

    public static StatusReporter createStatusReporter(Label label, Region status) {
        // The reporter is bound to the label and region the caller supplies, so each screen
        // creates its own reporter.
        return new StatusReporter(label, status, ServiceLocator.lang(), ServiceLocator.serverConnection());
    }

    public static LocalMachine createLocalMachine() {
        return new LocalMachine();
    }

    public static ProcessHelper createProcessHelper() {
        return new ProcessHelper();
    }

    public static Environment createEnvironment() {
        return new Environment();
    }

    public static AutoStart createAutoStart() {
        Environment environment = ServiceLocator.environment();

        // Windows is checked before macOS, and each branch builds its OS-specific auto-start
        // helper.
        if (environment.isWindowsOs()) {
            return new WindowsAutoStart(
                    environment
                    , ServiceLocator.processHelper()
            );
        } else if (environment.isMacOsX()) {
            return new MacAutoStart(environment);
        } else {
            // Any other OS gets null, so callers of ServiceLocator.autoStart() must handle a
            // missing auto-start helper.
            return null;
        }
    }

    public static MaintenanceManager createMaintenanceManager() {
        return new MaintenanceManager(ServiceLocator.cardDataSource());
    }

}
