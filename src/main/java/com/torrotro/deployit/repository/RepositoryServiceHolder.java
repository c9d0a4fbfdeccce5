package com.torrotro.deployit.repository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Static access to the RepositoryService bean for code that Spring does not create.
 */
@Component
public class RepositoryServiceHolder {

    private static volatile RepositoryService repositoryService;

    public static RepositoryService getRepositoryService() {
        return repositoryService;
    }

    @Autowired
    public void setRepositoryService(RepositoryService repositoryService) {
        RepositoryServiceHolder.repositoryService = repositoryService;
    }
}
