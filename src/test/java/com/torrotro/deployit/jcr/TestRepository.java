/*
 * Starts a Jackrabbit repository in a given directory from the classpath configuration
 * jackrabbit-repository.xml, after storing a configuration with the admin password in
 * DeployitConfiguration's static instance field. The factory is kept in one static field, so stop
 * destroys whichever repository was started last.
 */
package com.torrotro.deployit.jcr;

import java.io.File;
import java.lang.reflect.Field;

import javax.jcr.Repository;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;

import com.torrotro.deployit.DeployitConfig;
import com.torrotro.deployit.DeployitConfiguration;

/**
 * A new, initialized Jackrabbit repository in a directory, and the configuration (admin/admin) that
 * JcrTemplate logs in with.
 */
public class TestRepository {

    private static JackrabbitRepositoryFactoryBean factory;

    public static Repository start(File dir) throws Exception {
        DeployitConfig config = new DeployitConfig();
        config.setAdminPassword("admin");
        // Sets the private static field by reflection; the name must match the field exactly.
        Field instance = DeployitConfiguration.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, config);

        factory = new JackrabbitRepositoryFactoryBean();
        factory.setConfiguration(new ClassPathResource("jackrabbit-repository.xml"));
        factory.setHomeDir(new FileSystemResource(dir));
        factory.setAutoInitialize(true);
        // Builds the repository; getObject only returns it afterwards.
        factory.afterPropertiesSet();
        return factory.getObject();
    }

    public static void stop() {
        // Throws NullPointerException if start was never called.
        factory.destroy();
    }
}
