/*
 * Turns the named sections of a package manifest into configuration items for a deployment
 * package. isMiddlewareResource decides from an entry's CI-Type whether the entry becomes a plain
 * deployable through readMiddlewareConfiguration or an artifact through readArtifact. readArtifact
 * also copies the entry's data out of the package into a fresh temporary folder. Both paths look
 * up the type's descriptor, build an instance, give it an id under the package id and then fill
 * its properties from the entry's attributes. References to other CIs are resolved through the
 * manifest given at construction, and each one yields an instance that only has its id set.
 */
package com.torrotro.deployit.service.importer.reader;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.DeployableArtifact;
import com.torrotro.deployit.plugin.api.udm.DeploymentPackage;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.server.api.importer.ImportSource;
import com.torrotro.deployit.server.api.importer.ImportingContext;
import com.torrotro.deployit.server.api.util.IdGenerator;
import com.torrotro.deployit.service.importer.ImporterException;
import com.torrotro.overthere.local.LocalFile;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.fs.FsSyncException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeployableConfigurationItemReader {

    /**
     * Separates the package id from a CI's name in ids, and splits entry names so that "conf/ds"
     * ends in "ds".
     */
    static final String NAMESPACE_SEPARATOR = "/";
    /**
     * Prefix for the manifest attributes this reader reads per property, so a property "port" is
     * read from "CI-port".
     */
    static final String CI = "CI-";
    static final String TYPE_ATTRIBUTE_NAME = CI + "Type";
    static final String NAME_ATTRIBUTE_NAME = CI + "Name";

    /**
     * Used only to resolve CI references by the referenced entry's manifest name; everything else
     * works on the entry passed in.
     */
    private final DeployitJarManifest manifest;

    public DeployableConfigurationItemReader(final DeployitJarManifest manifest) {
        this.manifest = manifest;
    }

    /**
     * The id is the package id plus CI-Name, else the last segment of the entry name, e.g.
     * "Applications/App/1.0" and "conf/ds" give "Applications/App/1.0/ds".
     */
    public Deployable readMiddlewareConfiguration(final DeploymentPackage deploymentPackage, final ManifestEntry entry) {
        String configurationItemType = readCIType(entry);
        Descriptor descriptor = getDescriptorForConfigurationItem(entry.getName(), configurationItemType);
        // The cast assumes the type is Deployable; isMiddlewareResource checks that, but this
        // method does not.
        Deployable configurationItem = (Deployable) descriptor.newInstance();

        final String baseId = deploymentPackage.getId();
        configurationItem.setId(baseId + NAMESPACE_SEPARATOR + getDeployableName(entry));
        fillAttributes(configurationItem, descriptor, entry, baseId);

        return configurationItem;
    }

    /**
     * Returns false for an entry with no CI-Type or a blank one instead of failing. An unknown
     * type still throws ImporterException, and a type that is not Deployable fails the check. Any
     * Deployable that is not a DeployableArtifact counts as a resource.
     */
    public boolean isMiddlewareResource(ManifestEntry entry) {
        String configurationItemType = entry.getValue(TYPE_ATTRIBUTE_NAME);
        if (!isBlank(configurationItemType)) {
            Descriptor configurationItemDescriptor = getDescriptorForConfigurationItem(entry.getName(), configurationItemType);

            Checks.checkArgument(configurationItemDescriptor.isAssignableTo(Deployable.class),
                    "Configuration item %s of type %s is not Deployable",
                    entry.getName(), configurationItemType);

            return !configurationItemDescriptor.isAssignableTo(DeployableArtifact.class);
        }
        return false;
    }

    /**
     * Builds the artifact and copies the entry's file or folder out of the source into a new
     * temporary folder registered with ctx. It then points the artifact at the copy and fills its
     * properties. The source is opened with TrueZIP's default archive detection, so entry paths
     * resolve inside it when it is an archive.
     */
    public DeployableArtifact readArtifact(final DeploymentPackage deploymentPackage, final ImportSource source, final ManifestEntry entry, ImportingContext ctx) {
        String configurationItemType = readCIType(entry);
        Descriptor descriptor = getDescriptorForConfigurationItem(entry.getName(), configurationItemType);
        DeployableArtifact artifact = (DeployableArtifact) descriptor.newInstance();

        String baseId = deploymentPackage.getId();
        artifact.setId(baseId + NAMESPACE_SEPARATOR + getDeployableName(entry));

        TFile sourceArchive = new TFile(source.getFile());
        try {
            TFile tempFolder = createTempFolderForImport(ctx, artifact);
            TFile dest = copyArtifactData(sourceArchive, entry.getName(), tempFolder, artifact, baseId);

            logger.debug("Adding {} {} to deployment package", descriptor.getType(), dest);
            artifact.setFile(LocalFile.valueOf(dest.getFile()));

            fillAttributes(artifact, descriptor, entry, baseId);

            return artifact;
        } finally {
            if (sourceArchive.isArchive()) {
                try {
                    TFile.umount(sourceArchive);
                } catch (FsSyncException e) {
                    logger.error("Unable to release resources for archive {}", sourceArchive.getName());
                    logger.error("Following exception occurred while trying to release resources: {}", e.getMessage());
                }
            }
        }
    }

    /**
     * Rejects entries that resolve outside the source before touching them. It then copies
     * recursively, so a directory entry arrives in tempFolder with all its contents under its last
     * name.
     */
    private static TFile copyArtifactData(TFile sourceArchive, String entryName, TFile tempFolder, DeployableArtifact artifact, String baseId) {
        if (!isWithinArchive(sourceArchive, entryName)) {
            throw new ImporterException("The entry %s refers to a location outside the importable package %s.", entryName, baseId);
        }
        // TArchiveDetector.NULL treats the entry as a plain file or folder, so a nested jar or zip
        // is copied as bytes instead of being opened as an archive.
        TFile artifactFile = new TFile(sourceArchive, entryName, TArchiveDetector.NULL);
        if (!artifactFile.exists()) {
            throw new RuntimeIOException(String.format("The entry %s could not be found in the importable package %s.", entryName, baseId));
        }
        // Keeps only the last name, so entry "conf/ds.xml" is copied to tempFolder/ds.xml.
        TFile dest = new TFile(tempFolder, artifactFile.getName());
        try {
            artifactFile.cp_r(dest);
        } catch (IOException e) {
            throw new RuntimeIOException(String.format("Could not copy %s to %s while importing %s", artifactFile, dest, artifact.getId()), e);
        }
        return dest;
    }

    /**
     * Compares canonical paths, which resolve "..". The appended separator means neither the
     * package path itself nor a sibling such as "app.dar2" passes. For base "/tmp/app.dar",
     * "lib/a.jar" gives "/tmp/app.dar/lib/a.jar" and passes, while "../x" gives "/tmp/x" and
     * fails.
     */
    private static boolean isWithinArchive(TFile sourceArchive, String entryName) {
        try {
            String basePath = new File(sourceArchive.getPath()).getCanonicalPath();
            String entryPath = new File(sourceArchive.getPath(), entryName).getCanonicalPath();
            return entryPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            throw new RuntimeIOException(String.format("Could not resolve the entry %s in the importable package.", entryName), e);
        }
    }

    private static TFile createTempFolderForImport(ImportingContext ctx, final Artifact artifact) {
        try {
            String name = "temp-" + artifact.getName();
            // createTempFile reserves a unique name. Deleting that file and creating a directory
            // in its place gives a folder no other import is using.
            TFile tempFolder = new TFile(File.createTempFile(name, "")).rm().mkdir(false);
            ((List) ctx.getAttribute("temporaryFiles")).add(tempFolder);
            logger.debug("Created Temporary folder {}", tempFolder);
            return tempFolder;
        } catch (IOException e) {
            throw new RuntimeIOException(e);
        }
    }

    /**
     * CI-Name wins whenever it is present, even when blank, since only null falls back to the
     * entry name.
     */
    private static String getDeployableName(final ManifestEntry entry) {
        String name = entry.getValue(NAME_ATTRIBUTE_NAME);
        if (name != null) {
            return name;
        }
        return getDeployableNameFromEntryName(entry.getName());
    }

    /**
     * Takes the text after the last "/": "conf/ds" gives "ds", "ds" stays "ds", and "conf/" throws
     * because nothing follows the separator.
     */
    protected static String getDeployableNameFromEntryName(final String entryName) {
        String name;
        int index = entryName.lastIndexOf(NAMESPACE_SEPARATOR);
        if (index > -1) {
            index++;
            if (index >= entryName.length()) {
                throw new ImporterException("Could not determine artifact Name: %s because entry ends with '" + NAMESPACE_SEPARATOR + "'", entryName);
            }
            name = entryName.substring(index);
        } else {
            name = entryName;
        }
        return name;
    }

    private static String readCIType(final ManifestEntry entry) {
        return readCIType(entry, entry.getName());
    }

    /**
     * The name is used only in the error message, which lets convertReference report the reference
     * as it was written.
     */
    private static String readCIType(final ManifestEntry entry, final String name) {
        String configurationItemTypeShortName = entry.getValue(TYPE_ATTRIBUTE_NAME);
        if (isBlank(configurationItemTypeShortName)) {
            throw new ImporterException("Could not import Name: %s because of missing %s entry in MANIFEST.MF", name, TYPE_ATTRIBUTE_NAME);
        }
        return configurationItemTypeShortName;
    }

    /**
     * A null from the registry means the short name is not a known type, and that becomes an
     * ImporterException naming the entry.
     */
    private static Descriptor getDescriptorForConfigurationItem(String entryName, String configurationItemTypeShortName) {
        Descriptor descriptor = DescriptorRegistry.getDescriptor(configurationItemTypeShortName);
        if (descriptor == null) {
            throw new ImporterException("Could not import Name: %s because %s is not a known CI type", entryName, configurationItemTypeShortName);
        }
        return descriptor;
    }

    /**
     * Treats null, empty and whitespace-only values alike.
     */
    private static boolean isBlank(String value) {
        return Strings.nullToEmpty(value).trim().isEmpty();
    }

    /**
     * Walks every property of the type's descriptor rather than the entry's attributes, so
     * attributes without a matching property are ignored.
     */
    void fillAttributes(Deployable entity, Descriptor configurationItemDescriptor,
                        ManifestEntry entry, String baseId) {

        for (PropertyDescriptor propertyDescriptor : configurationItemDescriptor.getPropertyDescriptors()) {
            String name = propertyDescriptor.getName();
            switch (propertyDescriptor.getKind()) {
                case BOOLEAN:
                case INTEGER:
                case STRING:
                case ENUM:
                    // Scalars are passed on as the raw manifest string, and that string is null
                    // when the attribute is absent.
                    String value = entry.getValue(CI + name);
                    propertyDescriptor.set(entity, value);
                    break;
                case CI:
                    String mfName = entry.getValue(CI + name);
                    // An absent reference leaves the property untouched; continue moves on to the
                    // next property.
                    if (mfName == null) continue;
                    Deployable configurationItem = convertReference(baseId, mfName);
                    propertyDescriptor.set(entity, configurationItem);
                    break;
                case SET_OF_STRING:
                    // Collection values are looked up by the bare property name, unlike the CI-
                    // prefixed keys above. A set drops duplicates, and an empty result leaves the
                    // property unset.
                    Set<String> stringsSet = Sets.newHashSet(entry.getStrings(propertyDescriptor.getName()));
                    if (!stringsSet.isEmpty()) propertyDescriptor.set(entity, stringsSet);
                    break;
                case SET_OF_CI:
                    Set<Deployable> setOfCis = Sets.newHashSet(transformCollectionOfCis(entry, baseId, propertyDescriptor));
                    if (!setOfCis.isEmpty()) propertyDescriptor.set(entity, setOfCis);
                    break;
                case LIST_OF_STRING:
                    // The list keeps the entry's order and its duplicates.
                    List<String> stringsList = Lists.newArrayList(entry.getStrings(propertyDescriptor.getName()));
                    if (!stringsList.isEmpty()) propertyDescriptor.set(entity, stringsList);
                    break;
                case LIST_OF_CI:
                    List<Deployable> listOfCis = Lists.newArrayList(transformCollectionOfCis(entry, baseId, propertyDescriptor));
                    if (!listOfCis.isEmpty()) propertyDescriptor.set(entity, listOfCis);
                    break;
                case MAP_STRING_STRING:
                    // Maps are set even when empty, unlike the collections above.
                    Map<String, String> map = entry.getMap(propertyDescriptor.getName());
                    propertyDescriptor.set(entity, map);
                    break;
                default:
                    // We should never get into this.
                    throw new IllegalStateException("Should not end up here!");
            }
        }
    }

    /**
     * Returns an empty instance of the referenced type with only its id set. mfName must be the
     * referenced entry's manifest name. Without CI-Name the last segment of the entry name is used,
     * so "conf/ds" gives "ds", as for the referenced CI itself.
     */
    private Deployable convertReference(String baseId, String mfName) {
        // The lookup goes by section name in the manifest, so a CI-Name value fails here unless it
        // equals that name.
        final ManifestEntry referencedAttrs = Checks.checkNotNull(manifest.getEntry(mfName), "Couldn't find the referenced entry [%s], are you using the entry Name?", mfName);
        // The type comes from the referenced entry, not from the property's declaration, and
        // errors name the reference as written.
        final Type ciType = Type.valueOf(readCIType(referencedAttrs, mfName));
        Deployable configurationItem = (Deployable) ciType.getDescriptor().newInstance();
        String ciName = referencedAttrs.getValue(NAME_ATTRIBUTE_NAME);
        if (ciName == null) {
            ciName = getDeployableNameFromEntryName(referencedAttrs.getName());
        }
        final String id = IdGenerator.generateId(baseId, ciName);
        configurationItem.setId(id);
        return configurationItem;
    }

    /**
     * Collections2.transform returns a lazy view, so convertReference runs only when
     * fillAttributes copies the view into a set or list. That is also when a bad reference throws,
     * and because the view is copied once, each name is resolved once.
     */
    private Collection<Deployable> transformCollectionOfCis(ManifestEntry entry, final String baseId, PropertyDescriptor propertyDescriptor) {
        return Collections2.transform(entry.getStrings(propertyDescriptor.getName()), new Function<String, Deployable>() {
            @Override
            public Deployable apply(String from) {
                return convertReference(baseId, from);
            }
        });
    }

    private static final Logger logger = LoggerFactory.getLogger(DeployableConfigurationItemReader.class);
}
