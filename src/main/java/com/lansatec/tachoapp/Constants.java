/*
 * Shared constants: four integer card states (0 to 3), the generic executor's core pool size of
 * 16, a version string, and reconnect and response waits in seconds.
 */
package com.lansatec.tachoapp;

public class Constants {

    public static final int CARD_STATUS_NOT_CONNECTED = 0;
    public static final int CARD_STATUS_FREE = 1;
    public static final int CARD_STATUS_BUSY = 2;
    public static final int CARD_NOT_ADDED = 3;
    public static final int SCHEDULE_THREAD_POOL_EXECUTOR_CORE_POOL_SIZE = 16;
    public static final String VERSION = "1.12";
    public static final long SECONDS_TRY_RECONNECT = 5;
    public static final long SECONDS_WAIT_RESPONSE = 10;
}
