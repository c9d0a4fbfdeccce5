/*
 * Answers CLI comparison calls by delegating to QueryResource and unwrapping its result.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.core.api.InternalComparisonProxy;
import com.torrotro.deployit.core.api.dto.Comparison;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * The comparison of configuration items for the CLI, done by QueryResource.
 */
@Controller
public class ComparisonResource implements InternalComparisonProxy {

    @Autowired
    private QueryResource queryResource;

    @Override
    public Comparison compare(String referenceId, List<String> ids) {
        // Takes the entity of QueryResource's Response and casts it, so an entity of any other
        // type fails here with ClassCastException.
        return (Comparison) queryResource.compare(referenceId, ids).getEntity();
    }
}
