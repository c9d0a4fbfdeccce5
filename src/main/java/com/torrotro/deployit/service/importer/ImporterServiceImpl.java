/*
 * Imports application packages into the repository through pluggable importers found at startup.
 * The service builds its importer list once, sorted by class simple name, and importPackage hands
 * the source to the first importer whose canHandle accepts it. An import then prepares the
 * package, detects an upgrade, checks permission and duplicates, imports the entities, scans
 * placeholders, assembles and validates the items, and writes them in one repository call. The
 * importer's cleanUp runs once the checks have passed, whether the later steps succeed or not, and
 * the source's cleanUp runs after every import attempt.
 */
package com.torrotro.deployit.service.importer;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.torrotro.deployit.engine.replacer.Placeholders;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Application;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.DeploymentPackage;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.deployit.repository.ConfigurationItemData;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.server.api.importer.ImportSource;
import com.torrotro.deployit.server.api.importer.ImportedPackage;
import com.torrotro.deployit.server.api.importer.Importer;
import com.torrotro.deployit.server.api.importer.ImportingContext;
import com.torrotro.deployit.server.api.importer.ListableImporter;
import com.torrotro.deployit.server.api.importer.PackageInfo;
import com.torrotro.deployit.server.api.util.IdGenerator;
import com.torrotro.deployit.service.replacement.MustachePlaceholderScanner;
import com.torrotro.deployit.service.replacement.PlaceholderScanningFailedException;
import com.torrotro.deployit.service.validation.Validator;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;

import nl.javadude.scannit.Scannit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ImporterServiceImpl implements ImporterService {

    private RepositoryService repositoryService;
    private Validator validator;
    /**
     * Set only through the setter and passed unchanged to each listable importer, so it stays null
     * until the setter is called.
     */
    private File importablePackageDirectory;
    /**
     * Filled by initImporters; its order decides which importer is asked first in importPackage.
     */
    private List<Importer> importers = Lists.newArrayList();

    @Autowired
    public ImporterServiceImpl(RepositoryService repositoryService, Validator validator) {
        this.repositoryService = repositoryService;
        this.validator = validator;
    }

    @PostConstruct
    public void initImporters() {
        Set<Class<? extends Importer>> importers = Scannit.getInstance().getSubTypesOf(Importer.class);
        logger.debug("Found importers: {}", importers);
        for (Class<? extends Importer> importer : importers) {
            try {
                // Interfaces and abstract subtypes are skipped because newInstance cannot create
                // them; every remaining class needs an accessible no-argument constructor.
                if (!importer.isInterface() && !Modifier.isAbstract(importer.getModifiers())) {
                    logger.debug("Importer {} registered.", importer);
                    this.importers.add(importer.newInstance());
                }
            } catch (Exception e) {
                // Any failing importer stops initialisation as a whole instead of being skipped.
                throw new IllegalStateException("Could not instantiate importer: " + importer, e);
            }
        }
        // Sorting by simple name gives a fixed trial order, e.g. an importer whose simple name
        // starts with "A" is asked before ManifestBasedDarImporter.
        Collections.sort(this.importers, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                return o1.getClass().getSimpleName().compareTo(o2.getClass().getSimpleName());
            }
        });
        logger.info("Importers configured in Deployit: {}", this.importers);
    }

    public void setImportablePackageDirectory(File importablePackageDirectory) {
        this.importablePackageDirectory = importablePackageDirectory;
    }

    @Override
    public File getImportablePackageDirectory() {
        return importablePackageDirectory;
    }

    @Override
    public List<String> listPackages() {
        // Results from all listable importers are concatenated without removing duplicates, then
        // sorted alphabetically.
        List<String> packagesFound = Lists.newArrayList();
        for (Importer importer : importers) {
            if (importer instanceof ListableImporter) {
                packagesFound.addAll(((ListableImporter) importer).list(importablePackageDirectory));
            }
        }
        Collections.sort(packagesFound);
        return packagesFound;
    }

    @Override
    public String importPackage(ImportSource source) {
        // The finally block releases the source even when no importer accepts it or the import
        // throws.
        try {
            for (Importer importer : importers) {
                if (importer.canHandle(source)) {
                    return doImport(source, importer);
                }
            }
            throw new ImporterException("Unable to obtain the package to import from the import source");
        } finally {
            source.cleanUp();
        }
    }

    private String doImport(ImportSource source, Importer importer) {
        // A fresh context per import is shared by preparePackage, importEntities and cleanUp,
        // letting the importer carry state between those calls.
        ImportingContext ctx = new DefaultImportingContext();
        PackageInfo packageInfo = importer.preparePackage(source, ctx);
        // Runs before the checks because it can replace the application name in packageInfo with
        // its path under the applications root, and the checks read packageInfo afterwards.
        boolean isUpgrade = isUpgrade(packageInfo);
        checkPermission(isUpgrade, packageInfo);
        checkImported(packageInfo);
        // The try starts after the checks, so a rejected permission or duplicate version does not
        // reach importer.cleanUp.
        try {
            ImportedPackage importedPackage = importer.importEntities(packageInfo, ctx);
            scanPlaceholders(importedPackage);
            List<ConfigurationItem> toCreate = createEntities(importedPackage, isUpgrade);
            validate(toCreate);
            // Every item goes to the repository in a single call, only after validation has passed
            // for the whole batch.
            repositoryService.create(toCreate.toArray(new ConfigurationItem[toCreate.size()]));
            return importedPackage.getVersion().getId();
        } finally {
            importer.cleanUp(packageInfo, ctx);
        }
    }

    private void scanPlaceholders(ImportedPackage importedPackage) {
        // Only deployment package versions are scanned; a scanner failure is rethrown through
        // throwException with the deployable's id.
        if (importedPackage.getVersion() instanceof DeploymentPackage) {
            for (Deployable deployable : importedPackage.getDeployables()) {
                if (deployable instanceof SourceArtifact) {
                    try {
                        Placeholders.scanPlaceholders((SourceArtifact) deployable, new MustachePlaceholderScanner());
                    } catch (RuntimeException re) {
                        PlaceholderScanningFailedException.throwException(deployable.getId(), re);
                    }
                }
            }
        }
    }

    private void checkImported(PackageInfo packageInfo) {
        // The id of the version item is generated from application id and version; if it already
        // exists the import is refused.
        if (repositoryService.exists(IdGenerator.generateId(packageInfo.getApplicationId(), packageInfo.getApplicationVersion()))) {
            throw new ImporterException("Already imported version %s of application %s", packageInfo.getApplicationVersion(), packageInfo.getApplicationName());
        }
    }

    private List<ConfigurationItem> createEntities(ImportedPackage importedPackage, boolean isUpgrade) {
        List<ConfigurationItem> toCreate = Lists.newArrayList();

        // On an upgrade the application already exists, so only the version and its deployables
        // are created.
        if (!isUpgrade) {
            toCreate.add(importedPackage.getApplication());
        }

        toCreate.add(importedPackage.getVersion());

        // The list order is application (if any), version, then deployables, which only a
        // deployment package version contributes.
        if (importedPackage.getVersion() instanceof DeploymentPackage) {
            toCreate.addAll(importedPackage.getDeployables());
        }
        return toCreate;
    }

    private void validate(List<ConfigurationItem> toCreate) {
        List<ValidationMessage> msgs = Lists.newArrayList();
        for (ConfigurationItem toCreateEntity : toCreate) {
            // Each item is validated with the whole batch as context, and messages from all items
            // are gathered before failing, so the error lists every problem at once.
            msgs.addAll(validator.validate(toCreateEntity, toCreate));
        }

        if (!msgs.isEmpty()) {
            throw new ImporterException("Import failed with the following validation errors %s", msgs.toString());
        }
    }

    private boolean isUpgrade(PackageInfo packageInfo) {
        // Matches on the last path segment of each application id, e.g. id "R/Dir/MyApp" matches
        // application name "MyApp"; two matches raise an IllegalStateException from checkState.
        List<ConfigurationItemData> applications = repositoryService.list(new SearchParameters().setType(Type.valueOf(Application.class)));
        String app = null;
        for (ConfigurationItemData application : applications) {
            if (subStringAfterLast(application.getId(), "/").equals(packageInfo.getApplicationName())) {
                Preconditions.checkState(app == null, "Found more than 1 udm.Application with the same name: [%s] and [%s]", app, application);
                app = application.getId();
            }
        }

        if (app != null) {
            // Drops the root node name and one separator character, so with root "R" the id
            // "R/Dir/MyApp" becomes the name "Dir/MyApp".
            packageInfo.setApplicationName(app.substring(Metadata.ConfigurationItemRoot.APPLICATIONS.getRootNodeName().length() + 1));
            return true;
        }
        return false;
    }

    /**
     * Returns the text after the last separator, e.g. "a/b/c" gives "c", or the whole string when
     * the separator is absent.
     */
    private String subStringAfterLast(String s, String sep) {
        if (s.contains(sep)) {
            return s.substring(s.lastIndexOf(sep) + sep.length());
        }
        return s;
    }

    /**
     * An upgrade needs IMPORT_UPGRADE and a first import needs IMPORT_INITIAL, both checked
     * against the application id.
     */
    private void checkPermission(boolean isUpgrade, PackageInfo packageInfo) {
        if (isUpgrade) {
            checkPermission(Permission.IMPORT_UPGRADE, packageInfo.getApplicationId());
        } else {
            checkPermission(Permission.IMPORT_INITIAL, packageInfo.getApplicationId());
        }
    }

    /**
     * Throws a PermissionDeniedException naming the permission and the checked item when the
     * permission's handler refuses it.
     */
    void checkPermission(Permission permission, String onConfigurationItems) {
        if (!permission.getPermissionHandler().hasPermission(onConfigurationItems)) {
            throw PermissionDeniedException.forPermission(
                    permission,
                    onConfigurationItems);
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(ImporterServiceImpl.class);
}
