package com.lansatec.tachoapp.task.common;

/**
 * Why a task failed. A fatal error makes TaskManager drop the task instead of retrying it.
 */
public class TaskError {

    private final int code;
    private final String message;
    private final boolean fatal;

    public TaskError(int code, String message, boolean fatal) {
        this.code = code;
        this.message = message;
        this.fatal = fatal;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public boolean isFatal() {
        return fatal;
    }
}
