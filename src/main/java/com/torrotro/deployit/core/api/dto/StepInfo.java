/*
 * Holds one task step for XStream output, with its number written as an attribute of step-info.
 */
package com.torrotro.deployit.core.api.dto;

import java.util.Calendar;

import org.joda.time.DateTime;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("step-info")
public class StepInfo {

    @XStreamAsAttribute
    private int nr;
    private String description;
    private String state;
    private Calendar startDate;
    private Calendar completionDate;
    private String log;

    public void setNr(int nr) { this.nr = nr; }
    public void setDescription(String description) { this.description = description; }
    public void setState(String state) { this.state = state; }
    /**
     * Joda DateTime values are stored as Calendar through TaskInfo.calendar, which this class
     * shares with TaskInfo and which maps null to null, so a null date leaves the field null.
     */
    public void setStartDate(DateTime startDate) { this.startDate = TaskInfo.calendar(startDate); }
    public void setCompletionDate(DateTime completionDate) { this.completionDate = TaskInfo.calendar(completionDate); }
    public void setLog(String log) { this.log = log; }
}
