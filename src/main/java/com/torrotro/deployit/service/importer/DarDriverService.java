package com.torrotro.deployit.service.importer;

import de.schlichtherle.truezip.fs.FsDriver;
import de.schlichtherle.truezip.fs.FsScheme;
import de.schlichtherle.truezip.fs.archive.zip.JarDriver;
import de.schlichtherle.truezip.fs.spi.FsDriverService;
import de.schlichtherle.truezip.socket.sl.IOPoolLocator;

import java.util.Map;

/**
 * Makes TrueZIP treat *.dar files as (jar) archives, so that a TFile reaches into a DAR for import
 * and export. Registered in META-INF/services/de.schlichtherle.truezip.fs.spi.FsDriverService.
 */
public class DarDriverService extends FsDriverService {

    private static final Map<FsScheme, FsDriver> DRIVERS = newMap(new Object[][] { { "dar", new JarDriver(IOPoolLocator.SINGLETON) } });

    @Override
    public Map<FsScheme, FsDriver> get() {
        return DRIVERS;
    }
}
