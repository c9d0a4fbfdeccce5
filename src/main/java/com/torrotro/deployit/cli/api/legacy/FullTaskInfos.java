/*
 * Wraps a list of TaskWithSteps that FullTaskInfo.asFullList converts once at construction;
 * getTasks returns that same list, and size and isEmpty report on it.
 */
package com.torrotro.deployit.cli.api.legacy;

import com.torrotro.deployit.engine.api.execution.TaskWithSteps;

import java.util.List;

public class FullTaskInfos {

	private final List<FullTaskInfo> fullTaskInfoList;

	public FullTaskInfos(List<TaskWithSteps> tasks) {
		fullTaskInfoList = FullTaskInfo.asFullList(tasks);
	}

	public List<FullTaskInfo> getTasks() {
		return fullTaskInfoList;
	}

	public int size() {
		return fullTaskInfoList.size();
	}

	public boolean isEmpty() {
		return fullTaskInfoList.isEmpty();
	}
}
