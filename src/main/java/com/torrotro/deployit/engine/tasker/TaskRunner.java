package com.torrotro.deployit.engine.tasker;

import com.torrotro.deployit.engine.spi.execution.ExecutionStateListener;
import com.torrotro.deployit.engine.spi.execution.StepExecutionStateEvent;
import com.torrotro.deployit.engine.spi.execution.TaskExecutionStateEvent;

import java.util.concurrent.CountDownLatch;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.torrotro.deployit.engine.api.execution.TaskExecutionState.EXECUTED;
import static com.torrotro.deployit.engine.api.execution.TaskExecutionState.STOPPED;

/**
 * Runs a task in the engine to its end, for callers that answer with the finished task: registers and starts it,
 * waits until it has executed or stopped, and archives it when it has executed (it is then DONE).
 */
@Component
public class TaskRunner {

    private final Engine engine;

    @Autowired
    public TaskRunner(Engine engine) {
        this.engine = engine;
    }

    public Task run(TaskSpecification specification) {
        final CountDownLatch ended = new CountDownLatch(1);
        specification.getListeners().add(new ExecutionStateListener() {
            @Override
            public void stepStateChanged(StepExecutionStateEvent event) {
            }

            @Override
            public void taskStateChanged(TaskExecutionStateEvent event) {
                if (event.currentState() == EXECUTED || event.currentState() == STOPPED) {
                    ended.countDown();
                }
            }
        });
        Task task = engine.register(specification);
        engine.execute(task.getId());
        try {
            ended.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for task " + task.getId(), e);
        }
        if (task.getState() == EXECUTED) {
            engine.archive(task.getId());
        }
        return task;
    }
}
