/*
 * Registers in the DescriptorRegistry every class under com.torrotro that carries @Metadata and
 * implements ConfigurationItem, found by a classpath scan. boot is synchronized and guarded by a
 * static flag, so the work is done once per JVM. It reuses a Scannit scan already booted elsewhere
 * rather than starting a second one.
 */
package com.torrotro.deployit.booter.local;

import nl.javadude.scannit.Configuration;
import nl.javadude.scannit.Scannit;
import nl.javadude.scannit.scanner.MethodAnnotationScanner;
import nl.javadude.scannit.scanner.SubTypeScanner;
import nl.javadude.scannit.scanner.TypeAnnotationScanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Metadata;

/**
 * Boots the type system in this JVM: scans the classpath once and registers every @Metadata class.
 */
public class LocalBooter {

    /**
     * Read and written only inside the synchronized boot, so it needs no volatile.
     */
    private static boolean booted;

    public static synchronized void boot() {
        if (booted) {
            return;
        }
        if (!Scannit.isBooted()) {
            Scannit.boot(Configuration.config().with(new TypeAnnotationScanner(), new SubTypeScanner(), new MethodAnnotationScanner()).scan("com.torrotro"));
        }
        for (Class<?> clazz : Scannit.getInstance().getTypesAnnotatedWith(Metadata.class)) {
            if (!ConfigurationItem.class.isAssignableFrom(clazz)) {
                logger.warn("Skipping type {}: it is not a ConfigurationItem", clazz.getName());
                continue;
            }
            logger.debug("Registering type {}", clazz.getName());
            DescriptorRegistry.register(clazz.asSubclass(ConfigurationItem.class));
        }
        // Set only after every type is registered: if a registration throws, a later boot call
        // tries again and reuses the existing scan.
        booted = true;
    }

    private static final Logger logger = LoggerFactory.getLogger(LocalBooter.class);
}
