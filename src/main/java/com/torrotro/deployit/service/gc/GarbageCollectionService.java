/*
 * Runs a Jackrabbit data store garbage collection inside one JCR session obtained through the
 * JcrTemplate, then logs how many binaries the sweep removed. The callback first marks the
 * binaries still referenced, then sweeps the rest, and closes the collector whether or not either
 * step throws.
 */
package com.torrotro.deployit.service.gc;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.api.management.DataStoreGarbageCollector;
import org.apache.jackrabbit.core.SessionImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplate;

/**
 * Removes the binaries (artifact files) that no node of the repository refers to any more.
 */
@Component
public class GarbageCollectionService {

    private final JcrTemplate jcrTemplate;

    @Autowired
    public GarbageCollectionService(JcrTemplate jcrTemplate) {
        this.jcrTemplate = jcrTemplate;
    }

    public void runGarbageCollector() {
        int deleted = jcrTemplate.execute(new JcrCallback<Integer>() {
            @Override
            public Integer doInJcr(Session session) throws RepositoryException {
                // The cast to SessionImpl ties this callback to a Jackrabbit core session, since
                // the collector is created from it.
                DataStoreGarbageCollector gc = ((SessionImpl) session).createDataStoreGarbageCollector();
                try {
                    // Mark has to come before sweep, because sweep removes whatever mark did not
                    // record as in use.
                    gc.mark();
                    return gc.sweep();
                } finally {
                    gc.close();
                }
            }
        });
        logger.info("Garbage collection removed {} unused binaries from the repository", deleted);
    }

    private static final Logger logger = LoggerFactory.getLogger(GarbageCollectionService.class);
}
