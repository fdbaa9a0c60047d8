/*
 * Application-wide registry that lazily creates one instance of each service on first request and
 * returns the same instance afterwards. Each getter uses double-checked locking on a volatile
 * field: a lock-free null check on the fast path, then a recheck under a lock before calling
 * ServiceFactory. Factory methods call back into other getters, so the first request for one
 * service can build a chain of others. Nothing here resets a field. A getter whose factory yields
 * null, such as lang, cardManager or autoStart on failure, stores null and tries again on the next
 * call.
 */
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

public class ServiceLocator {

    /**
     * The fields are volatile so that a thread which sees a non-null reference outside the lock
     * also sees the fully constructed object.
     */
    private static volatile Cfg cfg;
    private static volatile Logger logger;
    private static volatile ResourceBundle lang;
    private static volatile ScheduledExecutorService genericExecutor;
    private static volatile IdGenerator idGenerator;
    private static volatile ServerConnection serverConnection;
    private static volatile ExecutorSelector executorSelector;
    private static volatile TaskManager taskManager;
    private static volatile TaskFactory taskFactory;
    private static volatile CardManager cardManager;
    private static volatile CfgSerializer cfgSerializer;
    private static volatile LocalMachine localMachine;
    private static volatile ProcessHelper processHelper;
    private static volatile Environment environment;
    private static volatile AutoStart autoStart;
    private static volatile ClientDataSource clientDataSource;
    private static volatile CardDataSource cardDataSource;
    private static volatile MapDataSource mapDataSource;

    public static Cfg cfg() {
        if (cfg == null) {
            // Each getter locks on its own class literal, so unrelated services initialize in
            // parallel. Any other code that synchronizes on the same Class object contends with
            // these locks.
            synchronized (Cfg.class) {
                if (cfg == null) {
                    // Loading goes through cfgSerializer(), so this takes the CfgSerializer lock
                    // while holding the Cfg lock.
                    cfg = ServiceFactory.createCfg();
                }
            }
        }

        return cfg;
    }

    public static Logger logger() {
        if (logger == null) {
            synchronized (Logger.class) {
                if (logger == null) {
                    logger = LoggerFactory.getLogger(TachoApp.class.getSimpleName());
                }
            }
        }

        return logger;
    }

    public static ResourceBundle lang() {
        if (lang == null) {
            synchronized (ResourceBundle.class) {
                if (lang == null) {
                    try {
                        // Failure is logged and lang stays null, so the next call retries, which
                        // also covers a missing properties file.
                        lang = ServiceFactory.createLang();
                    } catch (Exception e) {
                        logger().error("Unexpected error.", e);
                    }
                }
            }
        }

        return lang;
    }

    public static ClientDataSource clientDataSource() {
        if (clientDataSource == null) {
            synchronized (ClientDataSource.class) {
                if (clientDataSource == null) {
                    clientDataSource = ServiceFactory.createClientDataSource();
                }
            }
        }

        return clientDataSource;
    }

    public static CardDataSource cardDataSource() {
        if (cardDataSource == null) {
            synchronized (CardDataSource.class) {
                if (cardDataSource == null) {
                    cardDataSource = ServiceFactory.createCardDataSource();
                }
            }
        }

        return cardDataSource;
    }

    public static MapDataSource mapDataSource() {
        if (mapDataSource == null) {
            synchronized (MapDataSource.class) {
                if (mapDataSource == null) {
                    // The factory calls clientDataSource() and cardDataSource() while this lock is
                    // held, so those locks are taken inside this one.
                    mapDataSource = ServiceFactory.createMapDataSource();
                }
            }
        }

        return mapDataSource;
    }

    public static ScheduledExecutorService genericExecutor() {
        if (genericExecutor == null) {
            synchronized (ScheduledExecutorService.class) {
                if (genericExecutor == null) {
                    genericExecutor = ServiceFactory.createGenericExecutor();
                }
            }
        }

        return genericExecutor;
    }

    public static IdGenerator idGenerator() {
        if (idGenerator == null) {
            synchronized (IdGenerator.class) {
                if (idGenerator == null) {
                    idGenerator = ServiceFactory.createIdGenerator();
                }
            }
        }

        return idGenerator;
    }

    public static ServerConnection serverConnection() {
        if (serverConnection == null) {
            synchronized (ServerConnection.class) {
                if (serverConnection == null) {
                    // Creating the connection reads cfg() and can build the executor, the task
                    // manager with its selector, the task factory and the local machine.
                    serverConnection = ServiceFactory.createServerConnection();
                }
            }
        }

        return serverConnection;
    }

    public static ExecutorSelector executorSelector() {
        if (executorSelector == null) {
            synchronized (ExecutorSelector.class) {
                if (executorSelector == null) {
                    executorSelector = ServiceFactory.createExecutorSelector();
                }
            }
        }

        return executorSelector;
    }

    public static TaskManager taskManager() {
        if (taskManager == null) {
            synchronized (TaskManager.class) {
                if (taskManager == null) {
                    taskManager = ServiceFactory.createTaskManager();
                }
            }
        }

        return taskManager;
    }

    public static TaskFactory taskFactory() {
        if (taskFactory == null) {
            synchronized (TaskFactory.class) {
                if (taskFactory == null) {
                    taskFactory = ServiceFactory.createTaskFactory();
                }
            }
        }
        return taskFactory;
    }

    public static CardManager cardManager() {
        if (cardManager == null) {
            synchronized (CardManager.class) {
                if (cardManager == null) {
                    // A null result from a failed setup is not cached, so each later call tries
                    // terminal setup again and logs again.
                    cardManager = ServiceFactory.createCardManager();
                }
            }
        }

        return cardManager;
    }

    public static CfgSerializer cfgSerializer() {
        if (cfgSerializer == null) {
            synchronized (CfgSerializer.class) {
                if (cfgSerializer == null) {
                    cfgSerializer = ServiceFactory.createCfgSerializer();
                }
            }
        }

        return cfgSerializer;
    }

    public static LocalMachine localMachine() {
        if (localMachine == null) {
            synchronized (LocalMachine.class) {
                if (localMachine == null) {
                    localMachine = ServiceFactory.createLocalMachine();
                }
            }
        }

        return localMachine;
    }

    public static ProcessHelper processHelper() {
        if (processHelper == null) {
            synchronized (ProcessHelper.class) {
                if (processHelper == null) {
                    processHelper = ServiceFactory.createProcessHelper();
                }
            }
        }

        return processHelper;
    }

    public static Environment environment() {
        if (environment == null) {
            synchronized (Environment.class) {
                if (environment == null) {
                    environment = ServiceFactory.createEnvironment();
                }
            }
        }

        return environment;
    }

    public static AutoStart autoStart() {
        if (autoStart == null) {
            synchronized (AutoStart.class) {
                if (autoStart == null) {
                    // This stays null on operating systems other than Windows and macOS, so every
                    // call on such systems re-enters the lock and runs the factory again.
                    autoStart = ServiceFactory.createAutoStart();
                }
            }
        }

        return autoStart;
    }

}
