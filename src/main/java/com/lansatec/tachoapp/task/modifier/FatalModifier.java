/*
 * Turns any failed task result into a fatal failure with the same error code and message, while
 * successful results pass through unchanged.
 */
package com.lansatec.tachoapp.task.modifier;

import com.lansatec.tachoapp.task.common.Task;
import com.lansatec.tachoapp.task.common.TaskError;
import com.lansatec.tachoapp.task.common.TaskResult;

public class FatalModifier implements Task.ResultModifier {
    @Override
    public TaskResult modify(TaskResult taskResult) {
        if (taskResult.isSuccess()) {
            return taskResult;
        }

        TaskError error = taskResult.getError();
        return TaskResult.fatalFailure(error.getCode(), error.getMessage());
    }
}
