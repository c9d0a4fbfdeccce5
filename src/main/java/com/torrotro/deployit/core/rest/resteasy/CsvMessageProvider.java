/*
 * Writes a Report as CSV for responses negotiated as text/csv. The header row holds the keys of
 * the first report line sorted alphabetically, and each data row holds that line's values sorted
 * by key, so columns line up only when every line has the same keys. Each field is quoted, fields
 * are joined by commas and rows by newlines, and an empty report produces an empty body.
 */
package com.torrotro.deployit.core.rest.resteasy;

import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.api.dto.Report.ReportLine;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * This class implements a message body writer that is registered to write objects of type <code>Report</code>
 * to a comma-separated-value (CSV) response.
 *
 */
@Provider
@Component
@Produces("text/csv")
public class CsvMessageProvider implements MessageBodyWriter<Object> {

    private static final String CSV_SEPARATOR = ",";
    private static final String LINE_SEPARATOR = "\n";

    @Override
    public long getSize(Object object, Class<?> clazz, Type type, Annotation[] annotations, MediaType mediaType) {
        // -1 tells JAX-RS the length is not known ahead of time, since the CSV is only built while
        // writing.
        return -1;
    }

    @Override
    public boolean isWriteable(Class<?> clazz, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // True when the declared type is Report or one of its supertypes, such as Object, and the
        // media type is exactly text/csv; media type parameters are not checked.
        return clazz.isAssignableFrom(Report.class)
                && mediaType.getType().equals("text")
                && mediaType.getSubtype().equals("csv");
    }

    @Override
    public void writeTo(Object object, Class<?> clazz, Type type, Annotation[] annotations, MediaType mediaType,
                        MultivaluedMap<String, Object> stringObjectMultivaluedMap, OutputStream outputStream)
                            throws IOException, WebApplicationException {
        logger.debug("Entering CsvMessageProvider...");
        // getBytes encodes with the platform default charset, not with one taken from the media
        // type.
        outputStream.write(convertReportToCsvFormat((Report)object).getBytes());
    }

    private String convertReportToCsvFormat(Report report) {
        StringBuilder csv = new StringBuilder();
        List<ReportLine> lines = report.getLines();
        if (lines.size() > 0) {
            appendReportHeader(csv, lines);
            appendReportRows(csv, lines);
        }
        return csv.toString();
    }

    private void appendReportHeader(StringBuilder csv, List<ReportLine> lines) {
        // Only the first line supplies the header; for a Top5 deployments line the columns come
        // out as applicationName, numOfDeployments and percentage, in that order.
        ReportLine line = lines.iterator().next();
        if (line != null) {
            Map<String, Object> values = line.getValues();
            for (Iterator<String> i = new TreeSet<String>(values.keySet()).iterator(); i.hasNext();) {
                csv.append(encloseInQuotes(i.next()));
                if (i.hasNext()) {
                    csv.append(CSV_SEPARATOR);
                }
            }
            csv.append(LINE_SEPARATOR);
        }
    }

    // Embedded quotes are doubled so the field stays a single CSV value.
    private String encloseInQuotes(String column) {
        return "\"" + column.replace("\"", "\"\"") + "\"";
    }

    private void appendReportRows(StringBuilder csv, List<ReportLine> lines) {
        for (Iterator<ReportLine> i = lines.iterator(); i.hasNext();) {
            ReportLine line = i.next();
            appendReportRow(csv, line);
            // No newline follows the last row, while the header always ends with one.
            if (i.hasNext()) {
                csv.append(LINE_SEPARATOR);
            }
        }
    }

    private void appendReportRow(StringBuilder csv, ReportLine line) {
        // We put the map values into a TreeMap so we're sure the values will appear in the order of their keys.
        for (Iterator<Map.Entry<String, Object>> i = new TreeMap<String, Object>(line.getValues()).entrySet().iterator(); i.hasNext();) {
            // Values are written through toString, so numbers and strings alike end up quoted.
            csv.append(encloseInQuotes(i.next().getValue().toString()));
            if (i.hasNext()) {
                csv.append(CSV_SEPARATOR);
            }
        }
    }

    private static Logger logger = LoggerFactory.getLogger(CsvMessageProvider.class);
}
