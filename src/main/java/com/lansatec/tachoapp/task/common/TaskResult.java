/*
 * Wraps one task run's outcome around an optional TaskError, where null means success. The two
 * failure factories differ only in the fatal flag they pass in. That flag is what separates a
 * retried failure from a dropped one.
 */
package com.lansatec.tachoapp.task.common;

/**
 * Outcome of one run of a task: success when there is no error.
 */
public class TaskResult {

    private final TaskError error;

    private TaskResult(TaskError error) {
        this.error = error;
    }

    public static TaskResult success() {
        return new TaskResult(null);
    }

    /**
     * A failure that TaskManager retries.
     */
    public static TaskResult failure(int code, String message) {
        return new TaskResult(new TaskError(code, message, false));
    }

    public static TaskResult fatalFailure(int code, String message) {
        return new TaskResult(new TaskError(code, message, true));
    }

    public boolean isSuccess() {
        return error == null;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public TaskError getError() {
        return error;
    }

    @Override
    public String toString() {
        // Reads error only when isSuccess is false, so a success never dereferences the null
        // error; a retried failure prints as "[non-fatal failure 5: msg]".
        return isSuccess() ? "[success]" : String.format("[%s failure %s: %s]", error.isFatal() ? "fatal" : "non-fatal", error.getCode(), error.getMessage());
    }
}
