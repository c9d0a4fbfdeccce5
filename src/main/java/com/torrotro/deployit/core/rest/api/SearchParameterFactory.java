/*
 * Builds SearchParameters for repository searches from raw request values, leaving out any filter
 * whose input is blank so that it does not narrow the search.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.base.Strings;
import com.torrotro.deployit.core.api.dto.PropertyValue;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.SearchParameters;

import java.util.List;

public class SearchParameterFactory {

    /**
     * Page size used when the caller passes 0.
     */
    static final long DEFAULT_RESULTS_PER_PAGE = 25;

    public static SearchParameters createSearchParam(String type, long page, long resultsPerPage, List<PropertyValue> properties) {
        SearchParameters searchParameters = new SearchParameters();

        // A null, empty or whitespace-only type adds no type filter; any other value is parsed
        // with Type.valueOf.
        if (type != null && !type.trim().isEmpty()) {
            searchParameters.setType(Type.valueOf(type));
        }

        searchParameters.setPage(page);
        // Positive values are used as given and 0 becomes 25. A negative value sets nothing, so
        // the page size stays whatever SearchParameters holds by itself.
        if (resultsPerPage > 0) {
            searchParameters.setResultsPerPage(resultsPerPage);
        } else if (resultsPerPage == 0) {
            searchParameters.setResultsPerPage(DEFAULT_RESULTS_PER_PAGE);
        }

        // properties must not be null; each key and value is added in list order.
        for (PropertyValue propertyValue : properties) {
            searchParameters.addProperty(propertyValue.getKey(), propertyValue.getValue());
        }

        return searchParameters;
    }

    /**
     * Builds the base parameters first, then adds parent and name only when each contains at least
     * one non-whitespace character.
     */
    public static SearchParameters createSearchParam(String type, long page, long resultsPerPage, List<PropertyValue> properties, String parent, String name) {
        SearchParameters searchParameters = createSearchParam(type, page, resultsPerPage, properties);
        if (isNotBlank(parent)) {
            searchParameters.setParent(parent);
        }

        if (isNotBlank(name)) {
            searchParameters.setName(name);
        }

        return searchParameters;
    }

    private static boolean isNotBlank(String value) {
        return !Strings.nullToEmpty(value).trim().isEmpty();
    }
}
