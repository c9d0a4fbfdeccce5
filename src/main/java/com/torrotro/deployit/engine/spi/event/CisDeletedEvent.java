package com.torrotro.deployit.engine.spi.event;

import java.util.Arrays;
import java.util.List;

/**
 * Published after configuration items were deleted, with their ids.
 */
public class CisDeletedEvent {

    private final List<String> ids;

    public CisDeletedEvent(String... ids) {
        this.ids = Arrays.asList(ids);
    }

    public List<String> getIds() {
        return ids;
    }
}
