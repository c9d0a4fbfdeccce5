/*
 * Holds the summary of a task for XStream output, with the id written as an attribute of task-info
 * and every other field as an element. Start and completion times can be set from a Calendar,
 * which is stored as given, or from a Joda DateTime, which is converted first. The class has only
 * setters, so its values are filled in one by one and never read back through it.
 */
package com.torrotro.deployit.core.api.dto;

import java.util.Calendar;

import org.joda.time.DateTime;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * A task: its state and progress, and for a deployment what is deployed where.
 */
@XStreamAlias("task-info")
public class TaskInfo {

    @XStreamAsAttribute
    private String id;
    private String label;
    private String state;
    private Calendar startDate;
    private Calendar completionDate;
    private int nrOfSteps;
    private int currentStepNr;
    private String user;
    private String application;
    private String version;
    private String environment;
    private int failureCount;

    public void setId(String id) { this.id = id; }
    public void setLabel(String label) { this.label = label; }
    public void setState(String state) { this.state = state; }
    public void setStartDate(Calendar startDate) { this.startDate = startDate; }
    public void setCompletionDate(Calendar completionDate) { this.completionDate = completionDate; }
    /**
     * These overloads differ only in argument type, so a bare null argument matches both the
     * Calendar and the DateTime form and must be cast to choose one.
     */
    public void setStartDate(DateTime startDate) { this.startDate = calendar(startDate); }
    public void setCompletionDate(DateTime completionDate) { this.completionDate = calendar(completionDate); }
    public void setNrOfSteps(int nrOfSteps) { this.nrOfSteps = nrOfSteps; }
    public void setCurrentStepNr(int currentStepNr) { this.currentStepNr = currentStepNr; }
    public void setUser(String user) { this.user = user; }
    public void setApplication(String application) { this.application = application; }
    public void setVersion(String version) { this.version = version; }
    public void setEnvironment(String environment) { this.environment = environment; }
    public void setFailureCount(int failureCount) { this.failureCount = failureCount; }

    /**
     * Package-private so that StepInfo can share it; toGregorianCalendar keeps the instant and the
     * zone of the DateTime, and a null date gives null instead of throwing.
     */
    static Calendar calendar(DateTime date) {
        return date == null ? null : date.toGregorianCalendar();
    }
}
