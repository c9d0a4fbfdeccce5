/*
 * Exports a stored deployment package as an archive in the work directory that holds a manifest
 * plus every artifact's data. exportDar reads the package from the repository, writes the
 * manifest, copies the artifacts and then unmounts the archive. The manifest is built through the
 * ManifestWriter: first a header with application and version, then one section per deployable.
 * Artifacts are keyed by file name and resources by CI name. Property values are flattened into
 * string pairs, and whether a deployable is an artifact decides both its section and whether any
 * file is copied.
 */
package com.torrotro.deployit.service.version.exporter;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.io.Closeables;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.DeployableArtifact;
import com.torrotro.deployit.plugin.api.udm.DeploymentPackage;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployableArtifact;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.overthere.local.LocalFile;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileOutputStream;
import de.schlichtherle.truezip.fs.FsSyncException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.jar.Manifest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExporterService {

    private final RepositoryService repositoryService;
    private final ManifestWriter manifestWriter;

    @Autowired
    public ExporterService(final RepositoryService repositoryService, final ManifestWriter manifestWriter) {
        this.repositoryService = repositoryService;
        this.manifestWriter = manifestWriter;
    }

    /**
     * The archive is named from application and version, so version "1.0" of application "App"
     * becomes "App-1.0.dar" in the work directory; that file is what gets returned.
     */
    public LocalFile exportDar(final String versionId, final WorkDir workDir) {
        Preconditions.checkNotNull(versionId, "id of the version to be exported is null");

        ConfigurationItem ci = repositoryService.read(versionId, workDir);

        // Only deployment packages and their subtypes pass; anything else fails before any file is
        // created.
        Preconditions.checkArgument(ci.getType().instanceOf(Type.valueOf(DeploymentPackage.class)),
                "Expected udm.DeploymentPackage for exporting but got %s", ci.getType());

        DeploymentPackage deploymentPackage = (DeploymentPackage) ci;
        String name = String.format("%s-%s.dar", deploymentPackage.getApplication().getName(), deploymentPackage.getVersion());

        TFile exportedDar = new TFile(workDir.getPath(), name);
        try {
            exportedDar.mkdirs();
            addManifestToDar(deploymentPackage, exportedDar);
            copyArtifactsToDar(deploymentPackage, exportedDar);
            return LocalFile.valueOf(exportedDar.getFile());
        } catch (Exception e) {
            throw new RuntimeException("Errors found while exporting package version", e);
        } finally {
            // Unmount writes pending archive changes out and releases it. A sync failure leaves an
            // incomplete archive, so it fails the export.
            try {
                TFile.umount(exportedDar);
            } catch (FsSyncException e) {
                throw new RuntimeException("Errors found while exporting package version", e);
            }
        }
    }

    private void addManifestToDar(final DeploymentPackage deploymentPackage, TFile exportedDar) {
        TFileOutputStream out = null;
        try {
            // Placed at the standard jar manifest location inside the archive.
            TFile manifestFile = new TFile(exportedDar, "/META-INF/MANIFEST.MF");
            out = new TFileOutputStream(manifestFile);
            Manifest manifest = createManifest(deploymentPackage);
            manifest.write(out);
        } catch (Exception e) {
            throw new RuntimeException("Errors found while adding manifest file to dar", e);
        } finally {
            // Runs even when creating or writing failed, and closeQuietly copes with out still
            // being null.
            Closeables.closeQuietly(out);
        }
    }

    /**
     * addHeader must come first because the writer starts a new manifest there; getManifest then
     * hands back everything added since.
     */
    private Manifest createManifest(final DeploymentPackage deploymentPackage) {
        manifestWriter.addHeader(deploymentPackage.getApplication().getName(), deploymentPackage.getVersion());
        Set<Deployable> deployables = deploymentPackage.getDeployables();
        for (Deployable each : deployables) {
            Map<String, String> values = getPropertyValues(each);
            if (isMiddlewareResource(each)) {
                manifestWriter.addResourceEntry(each.getName(), each.getType().toString(), values);
            } else {
                BaseDeployableArtifact artifact = (BaseDeployableArtifact) each;
                // The section is keyed by file name, so the CI name travels as a Name value.
                values.put("Name", each.getName());
                manifestWriter.addArtifactEntry(artifact.getFile().getName(), each.getType().toString(), values);
            }
        }
        return manifestWriter.getManifest();
    }

    /**
     * Copies each artifact's file or directory to the top level of the archive under its file
     * name, which matches its manifest section key. TArchiveDetector.NULL copies nested archives
     * as plain files instead of expanding them.
     */
    private void copyArtifactsToDar(final DeploymentPackage deploymentPackage, TFile exportedDar) throws IOException {
        Set<Deployable> deployables = deploymentPackage.getDeployables();
        for (Deployable each : deployables) {
            if (!isMiddlewareResource(each)) {
                BaseDeployableArtifact artifact = (BaseDeployableArtifact) each;
                File srcArtifact = new File(artifact.getFile().getPath());
                TFile destArtifact = new TFile(exportedDar, artifact.getFile().getName(), TArchiveDetector.NULL);
                TFile.cp_r(srcArtifact, destArtifact, TArchiveDetector.NULL);
            }
        }
    }

    /**
     * Flattens visible, non-null properties into string pairs, and writes references by name only.
     * A list "ports" of ["80","443"] gives "ports-EntryValue-1"=80 and "ports-EntryValue-2"=443. A
     * map "env" holding a=b gives "env-a"=b. Kinds not listed in the switch are left out.
     */
    private Map<String, String> getPropertyValues(Deployable ci) {
        Map<String, String> valueMap = Maps.newHashMap();
        for (PropertyDescriptor propertyDescriptor : ci.getType().getDescriptor().getPropertyDescriptors()) {
            if (propertyDescriptor.isHidden()) continue;
            Object value = propertyDescriptor.get(ci);
            if (value == null) continue;

            switch (propertyDescriptor.getKind()) {
                case BOOLEAN:
                case INTEGER:
                case STRING:
                case ENUM:
                    valueMap.put(propertyDescriptor.getName(), String.valueOf(value));
                    break;
                case CI:
                    valueMap.put(propertyDescriptor.getName(), ((BaseConfigurationItem) value).getName());
                    break;
                case SET_OF_STRING:
                case LIST_OF_STRING:
                    int strCount = 1;
                    // Numbering starts at 1 and follows the collection's iteration order, which
                    // for sets is the set's own order.
                    for (String s : (Collection<String>) value) {
                        valueMap.put(propertyDescriptor.getName() + "-EntryValue-" + strCount++, s);
                    }
                    break;
                case SET_OF_CI:
                case LIST_OF_CI:
                    int ciCount = 1;
                    for (ConfigurationItem ciEntry : (Collection<ConfigurationItem>) value) {
                        valueMap.put(propertyDescriptor.getName() + "-EntryValue-" + ciCount++, ciEntry.getName());
                    }
                    break;
                case MAP_STRING_STRING:
                    for (Map.Entry<String, String> entry : ((Map<String, String>) value).entrySet()) {
                        valueMap.put(propertyDescriptor.getName() + "-" + entry.getKey(), entry.getValue());
                    }
                    break;
            }
        }
        return valueMap;
    }

    /**
     * Anything that is not a DeployableArtifact counts as a resource and is written without a
     * file.
     */
    private boolean isMiddlewareResource(final ConfigurationItem ci) {
        return !ci.getType().getDescriptor().isAssignableTo(DeployableArtifact.class);
    }

    private static Logger logger = LoggerFactory.getLogger(ExporterService.class);

}
