package com.lansatec.tachoapp.task.modifier;

import com.lansatec.tachoapp.task.common.Task;
import com.lansatec.tachoapp.task.common.TaskResult;

/**
 * Modifier that does nothing, just return original result.
 */
public class NoopModifier implements Task.ResultModifier {
    @Override
    public TaskResult modify(TaskResult taskResult) {
        // Returns the same instance, so the result is left exactly as the task produced it.
        return taskResult;
    }
}
