/*
 * Hands out a LocalFile whose handled calls are forwarded to a derived artifact's real file,
 * producing that file on demand. create instantiates a javassist subclass of LocalFile and
 * attaches a DerivedFileHandler. On each call, the handler checks whether the artifact's file is
 * still a proxy; if so, it runs placeholder replacement from the source artifact before forwarding
 * the call.
 */
package com.torrotro.deployit.io;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.engine.replacer.PlaceholderReplacer;
import com.torrotro.deployit.engine.replacer.Placeholders;
import com.torrotro.deployit.plugin.api.udm.artifact.DerivedArtifact;
import com.torrotro.deployit.service.replacement.MustachePlaceholderReplacer;
import com.torrotro.overthere.local.LocalConnection;
import com.torrotro.overthere.local.LocalFile;

import java.io.File;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;

import javassist.util.proxy.MethodHandler;
import javassist.util.proxy.ProxyFactory;
import javassist.util.proxy.ProxyObject;

public class DerivedArtifactFile {
    /**
     * Generated once when the class loads and shared by every proxy that create returns.
     */
    private static final Class<LocalFile> proxyClass = createProxyClass();

    private static Class<LocalFile> createProxyClass() {
        ProxyFactory proxyFactory = new ProxyFactory();
        proxyFactory.setSuperclass(LocalFile.class);
        proxyFactory.setUseCache(false);
        proxyFactory.setUseWriteReplace(false);
        return (Class<LocalFile>) proxyFactory.createClass();
    }

    public static LocalFile create(final DerivedArtifact artifact) {
        try {
            Constructor constructor = proxyClass.getConstructor(LocalConnection.class, File.class);
            // The LocalFile part is built with a null file; handled calls use the artifact's file
            // instead. The handler must be set before the proxy is returned.
            LocalFile proxy = (LocalFile) constructor.newInstance(LocalConnection.getLocalConnection(), null);
            ((ProxyObject) proxy).setHandler(getMethodHandler(artifact));
            return proxy;
        } catch (Exception e) {
            // Any reflection failure is rethrown unchecked with the cause attached.
            throw new RuntimeException("Failed to create a proxy.", e);
        }
    }

    private static MethodHandler getMethodHandler(DerivedArtifact artifact) {
        return new DerivedFileHandler(artifact);
    }


    public static class DerivedFileHandler implements MethodHandler, Serializable {
        private DerivedArtifact artifact;

        public DerivedFileHandler(DerivedArtifact artifact) {
            this.artifact = artifact;
        }

        public Object invoke(Object self, Method thisMethod, Method proceed, Object[] args) throws Throwable {
            // the file is still an unresolved proxy, so generate it from the source artifact first
            if (ProxyFactory.isProxyClass(artifact.getFile().getClass())) {
                // Generation needs a source artifact with its file set; either check failing stops
                // the call before any replacement.
                Checks.checkArgument(artifact.getSourceArtifact() != null, "%s should have a source artifact.", artifact.getId());
                Checks.checkArgument(artifact.getSourceArtifact().getFile() != null, "Source artifact %s of %s should have a file set.", artifact.getId(), artifact.getSourceArtifact().getId());
                // Placeholder values come from the resolution map and are applied with mustache
                // syntax while the source is copied into the derived file.
                Placeholders.replacePlaceholders(artifact, new PlaceholderReplacer() {
                    public void replace(Reader in, Writer out, Map<String, String> resolution) {
                        new MustachePlaceholderReplacer(resolution).replace(in, out);
                    }
                });
            }
            // The file is read again here, after any replacement, and the call is made on it
            // reflectively. Exceptions thrown by the target arrive wrapped in
            // InvocationTargetException.
            return thisMethod.invoke(artifact.getFile(), args);
        }
    }


}
