/*
 * Not-found error for an unknown task id, marked for HTTP 404; its message names the id and where
 * it was looked up, such as "engine".
 */
package com.torrotro.deployit.engine.tasker;

import com.torrotro.deployit.exception.HttpResponseCodeResult;
import com.torrotro.deployit.exception.NotFoundException;

@SuppressWarnings("serial")
@HttpResponseCodeResult(statusCode = 404)
public class TaskNotFoundException extends NotFoundException {

    public TaskNotFoundException(String where, String taskId) {
        super("Task %s not found in %s", taskId, where);
    }
}
