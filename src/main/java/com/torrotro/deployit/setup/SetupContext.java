/*
 * Carries the setup answers, which are all configuration values inherited from DeployitConfig plus
 * two choices for this run: whether to generate an SSL keystore and whether to wipe and recreate
 * the JCR repository.
 */
package com.torrotro.deployit.setup;

import com.torrotro.deployit.DeployitConfig;

public class SetupContext extends DeployitConfig {

    private boolean generateKeyStore;
    private boolean initializeJcrRepository;

    public boolean isGenerateKeyStore() {
        return generateKeyStore;
    }

    public void setGenerateKeyStore(boolean generateKeyStore) {
        this.generateKeyStore = generateKeyStore;
    }

    public boolean isInitializeJcrRepository() {
        return initializeJcrRepository;
    }

    public void setInitializeJcrRepository(boolean initializeJcrRepository) {
        this.initializeJcrRepository = initializeJcrRepository;
    }

}
