/*
 * REST endpoints that import packages into the repository from three sources: a file in the
 * configured importable-package directory, a URL, or an uploaded stream. Each import endpoint
 * wraps its input in an ImportSource and calls doImport. doImport gets the new item's id from the
 * importer, reads that item back from the repository and converts it, and the result is returned
 * with a created status. list only reports the package names the importer offers.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.core.api.ImportablePackageProxy;
import com.torrotro.deployit.core.api.dto.FileUpload;
import com.torrotro.deployit.core.api.dto.ImportablePackages;
import com.torrotro.deployit.core.api.dto.RepositoryObject;
import com.torrotro.deployit.core.api.resteasy.http.tunnel.ResponseFactory;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.server.api.importer.ImportSource;
import com.torrotro.deployit.service.importer.ImporterException;
import com.torrotro.deployit.service.importer.ImporterService;
import com.torrotro.deployit.service.importer.source.FileSource;
import com.torrotro.deployit.service.importer.source.InputStreamSource;
import com.torrotro.deployit.service.importer.source.UrlSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class ImportablePackageResource extends AbstractSecuredResource implements ImportablePackageProxy {

    @Autowired
    private ImporterService importerService;
    
    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private ConfigurationItemDtoWriter dtoWriter;

    @Override
    public Response list() {
        List<String> list = importerService.listPackages();
        return ResponseFactory.ok(new ImportablePackages(list)).build();
    }

    @Override
    public Response importPackage(String filename) {
        // The directory must exist before any file is resolved; otherwise an ImporterException
        // naming its absolute path is thrown.
        if (!importerService.getImportablePackageDirectory().exists()) {
            throw new ImporterException(String.format("Directory '%s' to import packages from does not exist", importerService.getImportablePackageDirectory().getAbsolutePath()));
        }

        // The filename is resolved and checked against the import directory before the importer
        // sees it.
        FileSource source = new FileSource(resolveImportablePackage(importerService.getImportablePackageDirectory(), filename), false);
        RepositoryObject object = doImport(source);
        return ResponseFactory.created(object).build();
    }

    @Override
    public Response importPackageFromUrl(String urlAsString) {
        try {
            // A malformed URL string surfaces as an unchecked RuntimeException wrapping the
            // MalformedURLException.
            final UrlSource source = new UrlSource(new URL(urlAsString));
            RepositoryObject object = doImport(source);
            return ResponseFactory.created(object).build();

        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Response importUploadedPackage(String filename, FileUpload file) {
        // The upload's stream is handed to the importer unread, paired with the client-supplied
        // filename.
        final InputStream is = file.getFileData();
        final InputStreamSource source = new InputStreamSource(filename, is);
        RepositoryObject object = doImport(source);
        return ResponseFactory.created(object).build();
    }

    /**
     * Accepts a filename only if its canonical path lies inside the directory's canonical path.
     * Canonical forms resolve '..' segments and symbolic links, so 'pkg.dar' is kept while
     * '../other/pkg.dar' lands outside and raises ImporterException.
     */
    private File resolveImportablePackage(File directory, String filename) {
        File file = new File(directory, filename);
        try {
            String basePath = directory.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // A separator is appended to the base before the prefix test, so a sibling such as
            // /data/importable-old is not taken to be inside /data/importable.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            if (!filePath.startsWith(prefix)) {
                throw new ImporterException(String.format("Package '%s' is not located in directory '%s'", filename, directory.getAbsolutePath()));
            }
        } catch (IOException e) {
            // An I/O failure while computing canonical paths is rethrown unchecked, and no file is
            // returned.
            throw new RuntimeException(e);
        }
        return file;
    }

    private RepositoryObject doImport(final ImportSource source) {
        // The item is read back after the import, so the response shows it as the repository
        // stored it.
        String id = importerService.importPackage(source);
        ConfigurationItem item = repositoryService.read(id);
        return dtoWriter.write(item);
    }

}
