/*
 * A mutable holder for one task read from the archive. The archive reader creates it empty, fills
 * the scalar fields through setters and the metadata by putting into the map that getMetadata
 * returns. It sets the steps afterwards only when they are requested, while nrSteps keeps the
 * stored count either way.
 */
package com.torrotro.deployit.task.archive;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * A task as read back from the archive; its steps are ArchivedSteps, or none when they were not loaded.
 */
public class ArchivedTask implements TaskWithSteps {

    private String id;
    private String description;
    /**
     * Final and without a setter, so metadata changes only through the live map that getMetadata
     * hands out.
     */
    private final Map<String, String> metadata = Maps.newHashMap();
    private TaskExecutionState state;
    private DateTime startDate;
    private DateTime completionDate;
    private String owner;
    private int currentStepNr;
    /**
     * Independent of the steps list: a task searched without steps can report 3 here while
     * getSteps is empty.
     */
    private int nrSteps;
    private int failureCount;
    /**
     * Starts as an empty list, so a task whose steps were never loaded returns an empty list
     * rather than null.
     */
    private List<StepState> steps = Lists.newArrayList();

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public Map<String, String> getMetadata() {
        return metadata;
    }

    @Override
    public TaskExecutionState getState() {
        return state;
    }

    public void setState(TaskExecutionState state) {
        this.state = state;
    }

    @Override
    public DateTime getStartDate() {
        return startDate;
    }

    public void setStartDate(DateTime startDate) {
        this.startDate = startDate;
    }

    @Override
    public DateTime getCompletionDate() {
        return completionDate;
    }

    public void setCompletionDate(DateTime completionDate) {
        this.completionDate = completionDate;
    }

    @Override
    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    @Override
    public int getCurrentStepNr() {
        return currentStepNr;
    }

    public void setCurrentStepNr(int currentStepNr) {
        this.currentStepNr = currentStepNr;
    }

    @Override
    public int getNrSteps() {
        return nrSteps;
    }

    public void setNrSteps(int nrSteps) {
        this.nrSteps = nrSteps;
    }

    @Override
    public int getFailureCount() {
        return failureCount;
    }

    public void setFailureCount(int failureCount) {
        this.failureCount = failureCount;
    }

    @Override
    public List<StepState> getSteps() {
        return steps;
    }

    public void setSteps(List<StepState> steps) {
        // Stores the given list itself, so later changes to it show through getSteps.
        this.steps = steps;
    }

    @Override
    public String toString() {
        // Gives, for example, "abc (DONE)"; the archive puts these strings in its error when a
        // uuid matches several tasks.
        return id + " (" + state + ")";
    }
}
