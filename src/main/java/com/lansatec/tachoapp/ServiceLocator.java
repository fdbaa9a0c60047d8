package com.lansatec.tachoapp;

import com.lansatec.tachoapp.autostart.AutoStart;
import com.lansatec.tachoapp.card.CardManager;
import com.lansatec.tachoapp.cfg.Cfg;
import com.lansatec.tachoapp.cfg.CfgSerializer;
import com.lansatec.tachoapp.datasource.CardDataSource;
import com.lansatec.tachoapp.datasource.ClientDataSource;
import com.lansatec.tachoapp.datasource.IdGenerator;
import com.lansatec.tachoapp.datasource.MapDataSource;
import com.lansatec.tachoapp.io.ServerConnection;
import com.lansatec.tachoapp.task.TaskFactory;
import com.lansatec.tachoapp.task.manager.ExecutorSelector;
import com.lansatec.tachoapp.task.manager.TaskManager;
import com.lansatec.tachoapp.util.Environment;
import com.lansatec.tachoapp.util.LocalMachine;
import com.lansatec.tachoapp.util.ProcessHelper;

import java.util.ResourceBundle;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide services created lazily on first call. Each getter locks on a class of its own, so
 * different services do not share a lock. A factory that calls back into its own getter would
 * recurse without end, because the field stays null until the factory returns.
 */
public class ServiceLocator {

    private static Cfg cfg;
    private static Logger logger;
    private static ResourceBundle lang;
    private static ScheduledExecutorService genericExecutor;
    private static IdGenerator idGenerator;
    private static ServerConnection serverConnection;
    private static ExecutorSelector executorSelector;
    private static TaskManager taskManager;
    private static TaskFactory taskFactory;
    private static CardManager cardManager;
    private static CfgSerializer cfgSerializer;
    private static LocalMachine localMachine;
    private static ProcessHelper processHelper;
    private static Environment environment;
    private static AutoStart autoStart;
    private static ClientDataSource clientDataSource;
    private static CardDataSource cardDataSource;
    private static MapDataSource mapDataSource;

    /**
     * Loading goes through cfgSerializer(), which is created here if absent.
     */
    public static Cfg cfg() {
        if (cfg == null) {
            synchronized (Cfg.class) {
                cfg = ServiceFactory.createCfg();
            }
        }

        return cfg;
    }

    public static Logger logger() {
        if (logger == null) {
            synchronized (Logger.class) {
                // All log output goes under the name TachoApp.
                logger = LoggerFactory.getLogger(TachoApp.class.getSimpleName());
            }
        }

        return logger;
    }

    public static ResourceBundle lang() {
        if (lang == null) {
            synchronized (ResourceBundle.class) {
                try {
                    lang = ServiceFactory.createLang();
                } catch (Exception e) {
                    logger().error("Unexpected error.", e);
                }
            }
        }

        return lang;
    }

    public static ClientDataSource clientDataSource() {
        if (clientDataSource == null) {
            synchronized (ClientDataSource.class) {
                clientDataSource = ServiceFactory.createClientDataSource();
            }
        }

        return clientDataSource;
    }

    public static CardDataSource cardDataSource() {
        if (cardDataSource == null) {
            synchronized (CardDataSource.class) {
                cardDataSource = ServiceFactory.createCardDataSource();
            }
        }

        return cardDataSource;
    }

    /**
     * Creating this also creates the client and card data sources.
     */
    public static MapDataSource mapDataSource() {
        if (mapDataSource == null) {
            synchronized (MapDataSource.class) {
                mapDataSource = ServiceFactory.createMapDataSource();
            }
        }

        return mapDataSource;
    }

    /**
     * Shared by the data sources, the card manager, the connection and the task manager, and
     * created by whichever of them is needed first.
     */
    public static ScheduledExecutorService genericExecutor() {
        if (genericExecutor == null) {
            synchronized (ScheduledExecutorService.class) {
                genericExecutor = ServiceFactory.createGenericExecutor();
            }
        }

        return genericExecutor;
    }

    public static IdGenerator idGenerator() {
        if (idGenerator == null) {
            synchronized (IdGenerator.class) {
                idGenerator = ServiceFactory.createIdGenerator();
            }
        }

        return idGenerator;
    }

    /**
     * Creating the connection also reads cfg() and creates the task manager, task factory and
     * local machine.
     */
    public static ServerConnection serverConnection() {
        if (serverConnection == null) {
            synchronized (ServerConnection.class) {
                serverConnection = ServiceFactory.createServerConnection();
            }
        }

        return serverConnection;
    }

    public static ExecutorSelector executorSelector() {
        if (executorSelector == null) {
            synchronized (ExecutorSelector.class) {
                executorSelector = ServiceFactory.createExecutorSelector();
            }
        }

        return executorSelector;
    }

    public static TaskManager taskManager() {
        if (taskManager == null) {
            synchronized (TaskManager.class) {
                taskManager = ServiceFactory.createTaskManager();
            }
        }

        return taskManager;
    }

    public static TaskFactory taskFactory() {
        if (taskFactory == null) {
            synchronized (TaskFactory.class) {
                taskFactory = ServiceFactory.createTaskFactory();
            }
        }
        return taskFactory;
    }

    public static CardManager cardManager() {
        if (cardManager == null) {
            synchronized (CardManager.class) {
                // May stay null when the card terminal setup fails. Each later call then reruns
                // the whole setup, including provider registration.
                cardManager = ServiceFactory.createCardManager();
            }
        }

        return cardManager;
    }

    public static CfgSerializer cfgSerializer() {
        if (cfgSerializer == null) {
            synchronized (CfgSerializer.class) {
                cfgSerializer = ServiceFactory.createCfgSerializer();
            }
        }

        return cfgSerializer;
    }

    public static LocalMachine localMachine() {
        if (localMachine == null) {
            synchronized (LocalMachine.class) {
                localMachine = ServiceFactory.createLocalMachine();
            }
        }

        return localMachine;
    }

    public static ProcessHelper processHelper() {
        if (processHelper == null) {
            synchronized (ProcessHelper.class) {
                processHelper = ServiceFactory.createProcessHelper();
            }
        }

        return processHelper;
    }

    public static Environment environment() {
        if (environment == null) {
            synchronized (Environment.class) {
                environment = ServiceFactory.createEnvironment();
            }
        }

        return environment;
    }

    public static AutoStart autoStart() {
        if (autoStart == null) {
            synchronized (AutoStart.class) {
                // Null on systems other than Windows and macOS, so this factory runs on every call
                // there.
                autoStart = ServiceFactory.createAutoStart();
            }
        }

        return autoStart;
    }

}
