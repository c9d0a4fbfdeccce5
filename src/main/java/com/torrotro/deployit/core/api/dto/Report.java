/*
 * Builds a report row by row: addLine appends a fresh line and returns it, and the caller fills
 * that line through addValue. Each line keeps its values in a LinkedHashMap, so columns come out
 * in the order they were added, and adding a key again replaces its value in place.
 */
package com.torrotro.deployit.core.api.dto;

import java.util.List;
import java.util.Map;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

/**
 * Rows of named values, written as XML or, by CsvMessageProvider, as CSV.
 */
@XStreamAlias("report")
public class Report {

    @XStreamImplicit
    private List<ReportLine> lines = Lists.newArrayList();

    public ReportLine addLine() {
        ReportLine line = new ReportLine();
        lines.add(line);
        return line;
    }

    public List<ReportLine> getLines() {
        return lines;
    }

    @XStreamAlias("line")
    public static class ReportLine {

        private Map<String, Object> values = Maps.newLinkedHashMap();

        public void addValue(String key, Object value) {
            values.put(key, value);
        }

        public Map<String, Object> getValues() {
            return values;
        }
    }
}
