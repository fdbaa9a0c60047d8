package com.lansatec.tachoapp.util;

public class ProcessHelper {

    public void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Seconds to milliseconds, e.g. 5 becomes 5000.
     */
    public void sleepSeconds(long seconds) {
        sleep(seconds * 1000);
    }

    public Thread createThread(Runnable target, String name) {
        // Thread rejects a null name, so unnamed threads get the default one
        return name == null ? new Thread(target) : new Thread(target, name);
    }

    public Thread createThread(Runnable target) {
        return createThread(target, null);
    }

    /**
     * The thread is already started when it is returned.
     */
    public Thread runInThread(Runnable target, String name) {
        var t = createThread(target, name);
        t.start();
        return t;
    }

    public Thread runInThread(Runnable target) {
        return runInThread(target, null);
    }

    /**
     * Blocks until the process exits and returns its exit code. Its output is discarded, so it
     * never fills an unread pipe.
     */
    public int executeCommand(String... command) throws Exception {
        return new ProcessBuilder()
                .command(command)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
                .waitFor();
    }
}
