/*
 * Collects full task infos under a full-task-infos root, each task written as a direct child in
 * the order added.
 */
package com.torrotro.deployit.core.api.dto;

import java.util.List;

import com.google.common.collect.Lists;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

@XStreamAlias("full-task-infos")
public class FullTaskInfos {

    @XStreamImplicit
    private List<FullTaskInfo> tasks = Lists.newArrayList();

    public void addTask(FullTaskInfo task) {
        tasks.add(task);
    }
}
