package com.torrotro.deployit.repository;

import java.util.Calendar;
import java.util.Map;

import com.google.common.collect.Maps;
import com.torrotro.deployit.plugin.api.reflect.Type;

/**
 * What SearchQueryBuilder searches for; unset fields do not restrict the search. A name or
 * property value with a % is a case-insensitive LIKE pattern. Pages count from 0; no paging unless
 * resultsPerPage is above 0.
 */
public class SearchParameters {

    Type type;
    String parent;
    String name;
    Calendar before;
    Map<String, String> properties = Maps.newLinkedHashMap();
    long page;
    long resultsPerPage;

    public SearchParameters setType(Type type) {
        this.type = type;
        return this;
    }

    public SearchParameters setParent(String parent) {
        this.parent = parent;
        return this;
    }

    public SearchParameters setName(String name) {
        this.name = name;
        return this;
    }

    /** Last modified on or before this moment. */
    public SearchParameters setBefore(Calendar before) {
        this.before = before;
        return this;
    }

    public SearchParameters addProperty(String name, String value) {
        properties.put(name, value);
        return this;
    }

    public SearchParameters setPage(long page) {
        this.page = page;
        return this;
    }

    public SearchParameters setResultsPerPage(long resultsPerPage) {
        this.resultsPerPage = resultsPerPage;
        return this;
    }
}
