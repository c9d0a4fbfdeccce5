package com.torrotro.deployit.jetty;

import com.google.common.base.Strings;

import java.io.IOException;
import java.net.URL;

import org.mortbay.jetty.servlet.DefaultServlet;
import org.mortbay.resource.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This servlet is responsible for loading resources from a classpath directory. It will return the contents of a file
 * from the classpath, removing any occurrence of "-@project.version@" from the requested path.
 * 
 */
public class ClassPathResourceContentServlet extends DefaultServlet {

	private static final String FALLBACK_SYSTEM_PROPERTY_NAME = "com.torrotro.deployit.jetty.ClassPathResourceContentServlet.fallbackDirectory";

	private final String packageName;

	private final boolean fallbackToDevelopmentResources;

	private final String fallbackDirectory;

	/**
	 * Creates a content servlet delivering files on the class path under the supplied package name.
	 * 
	 * @param packageName
	 *            the fully-qualified package name.
	 */

	public ClassPathResourceContentServlet(String packageName) {
		assert packageName != null;
		// Dots become slashes, so "com.example.web" serves from "/com/example/web". Request paths
		// are appended as-is, so they are expected to start with "/".
		this.packageName = packageName.replace('.', '/');
		this.fallbackDirectory = System.getProperty(FALLBACK_SYSTEM_PROPERTY_NAME);
		// The fallback is enabled only when the system property is set to a non-empty value.
		this.fallbackToDevelopmentResources = !Strings.isNullOrEmpty(this.fallbackDirectory);
		if (logger.isDebugEnabled()) {
			logger.debug("Using " + this.packageName + " as the document root on the classpath (fallbackToDevelopmentResources=" + fallbackToDevelopmentResources
			        + ").");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Resource getResource(String pathInContext) {

		// For example, "/app-@project.version@.js" is looked up as "/app.js".
		String pathInContextWithoutVersion = pathInContext.replace("-@project.version@", "");

		String name = "/" + packageName + pathInContextWithoutVersion;
		if (logger.isDebugEnabled()) {
			logger.debug("Requested resource " + name + " to load");
		}
		URL resourceUrl = getClass().getResource(name);
		try {
			Resource res = Resource.newResource(resourceUrl);
			if ((res == null || !res.exists()) && fallbackToDevelopmentResources) {
				// The fallback path uses the directory plus the version-stripped request path,
				// without the package prefix.
				String fallbackUrl = "file:" + fallbackDirectory + pathInContextWithoutVersion;
				if (logger.isInfoEnabled()) {
					logger.info("Cannot find " + name + " in classpath, falling back to URL " + fallbackUrl);
				}
				res = Resource.newResource(fallbackUrl);
			}
			if (res == null || !res.exists()) {
				// Missing resources ending in ".gz" are only logged at debug level.
				if (name.endsWith(".gz")) {
					logger.debug("Cannot find " + name + " in classpath");
				} else {
					logger.error("Cannot find " + name + " in classpath");
				}
			}
			// This can be null or a resource that does not exist.
			return res;
		} catch (IOException e) {
			// This override declares no checked exceptions, so the IOException is rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
	}

	private static final Logger logger = LoggerFactory.getLogger(ClassPathResourceContentServlet.class);

}
