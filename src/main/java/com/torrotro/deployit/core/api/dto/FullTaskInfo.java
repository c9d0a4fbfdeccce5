/*
 * A task's information together with its steps in the order added, written as one full-task-info
 * element.
 */
package com.torrotro.deployit.core.api.dto;

import java.util.List;

import com.google.common.collect.Lists;
import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * A task with its steps.
 */
@XStreamAlias("full-task-info")
public class FullTaskInfo extends TaskInfo {

    private List<StepInfo> steps = Lists.newArrayList();

    public void addStep(StepInfo step) {
        steps.add(step);
    }
}
