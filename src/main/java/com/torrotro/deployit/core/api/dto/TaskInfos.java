/*
 * Collects TaskInfo objects in the order they are added, and XStream writes each one under its
 * task-info alias inside one task-infos element.
 */
package com.torrotro.deployit.core.api.dto;

import java.util.List;

import com.google.common.collect.Lists;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

@XStreamAlias("task-infos")
public class TaskInfos {

    @XStreamImplicit
    private List<TaskInfo> tasks = Lists.newArrayList();

    public void add(TaskInfo task) {
        tasks.add(task);
    }
}
