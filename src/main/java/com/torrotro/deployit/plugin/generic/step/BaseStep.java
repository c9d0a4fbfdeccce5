package com.torrotro.deployit.plugin.generic.step;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;
import com.google.common.io.Resources;
import com.torrotro.deployit.plugin.api.execution.ExecutionContext;
import com.torrotro.deployit.plugin.api.execution.Step;
import com.torrotro.deployit.plugin.generic.freemarker.CiAwareObjectWrapper;
import com.torrotro.deployit.plugin.generic.freemarker.ConfigurationHolder;
import com.torrotro.deployit.plugin.generic.freemarker.FileUploader;
import com.torrotro.deployit.plugin.overthere.HostContainer;
import com.torrotro.overthere.OperatingSystemFamily;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.RuntimeIOException;
import com.torrotro.overthere.local.LocalConnection;
import com.torrotro.overthere.local.LocalFile;
import com.torrotro.overthere.util.OverthereUtils;

import freemarker.ext.dom.NodeModel;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Strings.emptyToNull;
import static com.google.common.collect.Iterables.toArray;
import static com.google.common.io.ByteStreams.copy;
import static com.google.common.io.Closeables.closeQuietly;

/**
 * Base class for implementing deployment steps. Provides convenience methods for accessing a remote host
 * from {@link com.torrotro.overthere}.
 * <p/>
 * Subclasses must implement {@link #doExecute()}
 *
 * @param <C> the type of the {@link ExecutionContext}
 */
public abstract class BaseStep<C extends ExecutionContext> implements Step<C> {

	// ftl extension is freemarker template...
	public static final String FREEMARKER_FILE_EXT = ".ftl";

	/**
	 * Shown in the step's output. Null when the single-argument constructor was used.
	 */
	private String description;

	private HostContainer container;

	private String remoteWorkingDirPath;
	private boolean retainRemoteWorkingDirOnCompletion;

	/**
	 * The transient fields hold live state for one execution only. handleExecute sets them and
	 * disconnect clears them, so serializing a step never carries open connections.
	 */
	private transient OverthereConnection localConn;
	private transient OverthereConnection remoteConn;
	private transient C ctx;
	private transient OverthereFile remoteWorkingDir;

	protected final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Constructor.
	 *
	 * @param description the description to use for this Step's output
	 * @param container   the container in which the action must take place
	 */
	protected BaseStep(String description, HostContainer container) {
		this.description = description;
		this.container = container;
	}

	/**
	 * Constructor.
	 *
	 * @param container the container in which the action must take place
	 */
	protected BaseStep(HostContainer container) {
		this(null, container);
	}

	/**
	 * Returns the description of the step, if set.
	 *
	 * @return the description of the step
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Handles the executing of the step. Subclasses must implement {@link #doExecute()}.
	 *
	 * @param ctx the execution context
	 * @return the result of the step execution
	 * @throws Exception if the execution fails
	 */
	public Step.Result handleExecute(C ctx) throws Exception {
		// ctx is stored before doExecute so the helper methods can log through it. disconnect runs
		// in finally, so connections close even when doExecute throws.
		try {
			this.ctx = ctx;
			return doExecute();
		} finally {
			disconnect();
		}
	}


	protected abstract Step.Result doExecute() throws Exception;

	protected C getCtx() {
		return ctx;
	}

	protected HostContainer getContainer() {
		return container;
	}

	/**
	 * Return the remote working directory, creating it on the host if necessary.
	 *
	 * @return the remote working directory
	 */
	public OverthereFile getRemoteWorkingDirectory() {
		OverthereFile tempDir;
		// Created lazily, at most once per execution. disconnect resets it, so the next execution
		// makes or resolves it again.
		if (remoteWorkingDir == null) {
			// With no configured path, a fresh temp name with prefix generic_plugin and suffix
			// .tmp is used.
			if (Strings.isNullOrEmpty(getRemoteWorkingDirPath())) {
				tempDir = getRemoteConnection().getTempFile("generic_plugin", ".tmp");
			} else {
				tempDir = getRemoteConnection().getFile(getRemoteWorkingDirPath());
			}
			tempDir.mkdir();
			remoteWorkingDir = tempDir;
		}
		return remoteWorkingDir;
	}

	/**
	 * Return the connection to the local host, creating it if necessary.
	 *
	 * @return the local host connection
	 */
	public OverthereConnection getLocalConnection() {
		if (localConn == null) {
			localConn = LocalConnection.getLocalConnection();
		}
		return localConn;
	}

	/**
	 * Return the connection to the remote host, creating it if necessary.
	 *
	 * @return the remote host connection
	 */
	public OverthereConnection getRemoteConnection() {
		if (remoteConn == null) {
			remoteConn = container.getHost().getConnection();
		}
		return remoteConn;
	}

	protected void disconnect() {
		if (localConn != null) {
			closeQuietly(localConn);
		}
		// Only a configured working dir is deleted here, and only when retain is false. A temp dir
		// made by getTempFile is never deleted in this method.
		try {
			if (!Strings.isNullOrEmpty(getRemoteWorkingDirPath()) && !isRetainRemoteWorkingDirOnCompletion()) {
				getRemoteWorkingDirectory().deleteRecursively();
			}
		} finally {
			if (remoteConn != null) {
				closeQuietly(remoteConn);
			}
			// Clear the cached state so a later handleExecute starts with new connections.
			remoteWorkingDir = null;
			localConn = null;
			remoteConn = null;
		}
	}

	public String getRemoteWorkingDirPath() {
		return remoteWorkingDirPath;
	}

	public void setRemoteWorkingDirPath(String remoteWorkingDirPath) {
		this.remoteWorkingDirPath = remoteWorkingDirPath;
	}

	public boolean isRetainRemoteWorkingDirOnCompletion() {
		return retainRemoteWorkingDirOnCompletion;
	}

	/**
	 * Passing true keeps a configured working dir after the step finishes.
	 */
	public void setRetainRemoteWorkingDirOnCompletion(boolean retainRemoteWorkingDirOnCompletion) {
		this.retainRemoteWorkingDirOnCompletion = retainRemoteWorkingDirOnCompletion;
	}

	/**
	 * Upload a file to the remote working directory, using the provided {@code content} and {@code fileName}.
	 *
	 * @param content  the String with the content for the file to be uploaded
	 * @param fileName the name of the file to upload
	 * @return the OverthereFile pointing to the uploaded file on the host
	 */
	protected OverthereFile uploadToWorkingDirectory(String content, String fileName) {
		getCtx().logOutput("Uploading file " + fileName + " to working directory.");
		OverthereFile target = getRemoteWorkingDirectory().getFile(fileName);
		// getBytes() uses the JVM default charset, not the host's.
		OverthereUtils.write(content.getBytes(), target);
		return target;
	}

	/**
	 * Upload a file to the remote working directory, using the provided {@code content} (which may be a file or directory) and {@code fileName}.
	 *
	 * @param content  the {@link File} containing the content for the file to be uploaded or the directory to upload
	 * @param fileName the name of the file to upload
	 * @return the {@link OverthereFile} pointing to the uploaded file on the host
	 */
	protected OverthereFile uploadToWorkingDirectory(File content, String fileName) {
		String fileType = content.isDirectory() ? "directory" : "file";
		getCtx().logOutput("Uploading " + fileType + " " + fileName + " to working directory.");
		OverthereFile target = getRemoteWorkingDirectory().getFile(fileName);
		LocalFile.valueOf(content).copyTo(target);
		return target;
	}

	/**
	 * Upload a file to the remote working directory, using the provided {@code content} and {@code fileName}.
	 *
	 * @param content  the {@link URL} with the content for the file to be uploaded
	 * @param fileName the name of the file to upload
	 * @return the {@link OverthereFile} pointing to the uploaded file on the host
	 */
	protected OverthereFile uploadToWorkingDirectory(URL content, String fileName) {
		getCtx().logOutput("Uploading file " + fileName + " to working directory.");
		OverthereFile target = getRemoteWorkingDirectory().getFile(fileName);
		final OutputStream out = target.getOutputStream();
		try {
			Resources.copy(content, out);
		} catch (IOException e) {
			throw new RuntimeIOException(e);
		} finally {
			// The stream is closed even when the copy fails, so the remote file handle is
			// released.
			closeQuietly(out);
		}
		return target;
	}

	/**
	 * Checks if a file exists on the host
	 *
	 * @param remoteFile the file to check
	 * @return true if the file exists
	 */
	public boolean hostFileExists(String remoteFile) {
		// Rejects both null and empty paths with a NullPointerException.
		checkNotNull(emptyToNull(remoteFile));
		OverthereFile file = getRemoteConnection().getFile(remoteFile);
		return file.exists();
	}

	/**
	 * Returns the line separator of the host
	 *
	 * @return line separator
	 */
	public String getHostLineSeparator() {
		return getContainer().getHost().getOs().getLineSeparator();
	}

	/**
	 * Returns the file separator of the host
	 *
	 * @return file separator
	 */
	public String getHostFileSeparator() {
		return getContainer().getHost().getOs().getFileSeparator();
	}

	/**
	 * Reads in an existing file on the remote host and returns the contents.
	 *
	 * @param remoteFile the file to read
	 * @return file contents as string
	 */
	public String readHostFile(String remoteFile) {
		checkNotNull(emptyToNull(remoteFile));
		OverthereFile file = getRemoteConnection().getFile(remoteFile);
		checkArgument(file.exists(), "File %s does not exist on host %s", remoteFile, getContainer().getHost());
		try {
			InputStream in = file.getInputStream();
			try {
				byte[] bytes = ByteStreams.toByteArray(in);
				// Decoded with the JVM default charset.
				return new String(bytes);
			} finally {
				closeQuietly(in);
			}
		} catch (IOException e) {
			throw new RuntimeIOException("Failed to read file " + remoteFile, e);
		}
	}

	/**
	 * Reads in an existing file on the remote host and returns the contents as a String array with lines.
	 *
	 * @param remoteFile the file to read
	 * @return file contents as array of string (1 string per line)
	 */
	public String[] readHostFileLines(String remoteFile) {
		String data = readHostFile(remoteFile);
		// Splits on the host's separator without dropping empty strings. For example, "a\r\nb\r\n"
		// split on "\r\n" gives ["a", "b", ""], so a trailing newline adds an empty last line.
		Iterable<String> iterable = Splitter.on(getHostLineSeparator()).split(data);
		return toArray(iterable, String.class);
	}

	/**
	 * Writes {@code content} to the file {@code remoteFile}. If the file already exists it
	 * will be overwritten.
	 *
	 * @param content    the contents of the file
	 * @param remoteFile the file to write
	 */
	public void createOrReplaceHostFile(String content, String remoteFile) {
		checkNotNull(emptyToNull(remoteFile));
		checkNotNull(content);
		OverthereFile file = getRemoteConnection().getFile(remoteFile);
		// An existing file is deleted before it is rewritten.
		if (file.exists()) {
			logger.debug("File " + remoteFile + " already exists. Will delete before attempting to write.");
			file.delete();
		}
		ByteArrayInputStream from = new ByteArrayInputStream(content.getBytes());
		OutputStream to = file.getOutputStream();
		try {
			copy(from, to);
		} catch (IOException e) {
			throw new RuntimeIOException("Failed to write to " + remoteFile, e);
		} finally {
			closeQuietly(from);
			closeQuietly(to);
		}
	}

	public NodeModel readHostXmlFileAsModel(String remoteXmlFile) {
		checkNotNull(emptyToNull(remoteXmlFile));
		final OverthereFile file = getRemoteConnection().getFile(remoteXmlFile);
		checkArgument(file.exists(), "File %s does not exist on host %s", remoteXmlFile, getContainer().getHost());
		final InputStream remoteXmlStream = file.getInputStream();
		try {
			// Parse without resolving external entities, then keep comments and drop processing instructions
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setIgnoringElementContentWhitespace(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = factory.newDocumentBuilder().parse(new InputSource(remoteXmlStream));
			// Processing instructions are removed and adjacent text nodes merged before wrapping.
			// Templates then see each run of text as a single node.
			NodeModel.removePIs(doc);
			NodeModel.mergeAdjacentText(doc);
			return NodeModel.wrap(doc);
		} catch (ParserConfigurationException exc) {
			throw new RuntimeException("Cannot read xml file " + remoteXmlFile, exc);
		} catch (SAXException exc) {
			throw new RuntimeException("Cannot read xml file " + remoteXmlFile, exc);
		} catch (IOException exc) {
			throw new RuntimeIOException("Cannot read xml file " + remoteXmlFile, exc);
		} finally {
			closeQuietly(remoteXmlStream);
		}
	}

	/**
	 * Evaluates a freemarker template.
	 *
	 * @param templatePath name of the resource containing the template
	 * @param vars         variables available in the template
	 * @return resulting string after processing the template
	 */
	public String evaluateTemplate(String templatePath, Map<String, Object> vars) {
		final Configuration cfg = ConfigurationHolder.getConfiguration();
		try {
			final Template template = cfg.getTemplate(templatePath);
			final StringWriter sw = new StringWriter();
			// A new uploader is built for each call, so uploads are de-duplicated only within one
			// template evaluation. File references in the template are uploaded to the working dir
			// through it.
			template
					.createProcessingEnvironment(vars, sw, new CiAwareObjectWrapper(new WorkingFolderUploader(getCtx())))
					.process();
			return sw.toString();
		} catch (IOException e) {
			throw new RuntimeIOException(e);
		} catch (TemplateException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Render {@code templatePath} to the file {@code renderTo} on the remote host, substituting
	 * variables from {@code vars}.
	 *
	 * @param renderTo     the file to render to
	 * @param templatePath the resource containing the template
	 * @param vars         the variables to substitute when rendering the template
	 */
	protected void evaluateTemplate(OverthereFile renderTo, String templatePath, Map<String, Object> vars) {
		final Configuration cfg = ConfigurationHolder.getConfiguration();
		final OutputStream out = renderTo.getOutputStream();
		try {
			final Template template = cfg.getTemplate(templatePath);
			template.process(vars, new OutputStreamWriter(out));
		} catch (IOException e) {
			throw new RuntimeIOException(e);
		} catch (TemplateException e) {
			throw new RuntimeException(e);
		} finally {
			closeQuietly(out);
		}
	}

	/**
	 * Resolve {@code template} to an OS-specific template based on the {@link com.torrotro.deployit.plugin.overthere.HostContainer}'s
	 * operating system. The following steps will be taken until a file is found:
	 * <ol>
	 * <li>attempt to load {@code template} with the freemarker extension (.ftl) added</li>
	 * <li>attempt to load {@code template}, with the OS-specific script extension added if no actual file extension is set</li>
	 * <li>attempt to load the template from step 2 with the freemarker extension (.ftl) added</li>
	 * </ol>
	 *
	 * @param template the template name or resource name to resolve
	 * @return the OS-specific resource found
	 */
	public String resolveOsSpecificTemplate(String template) {
		// Lookup order: template.ftl, then template with the script extension added if it has
		// none, then that name plus .ftl. For example, "scripts/start" on an OS whose script
		// extension is ".sh" tries "scripts/start.ftl", "scripts/start.sh" and
		// "scripts/start.sh.ftl".
		if (classpathResourceExists(template + FREEMARKER_FILE_EXT)) {
			return template + FREEMARKER_FILE_EXT;
		}
		String osSpecificTemplate = template;

		// This looks for the last '.' anywhere in the path. A dot in a directory name, as in
		// "a.b/start", counts as an extension, and then no script extension is added.
		String scriptExt = substringAfterLast(osSpecificTemplate, '.');
		if (scriptExt == null) {
			OperatingSystemFamily os = getContainer().getHost().getOs();
			osSpecificTemplate = osSpecificTemplate + os.getScriptExtension();
		}

		if (!classpathResourceExists(osSpecificTemplate)) {
			String osSpecificScriptTemplate = osSpecificTemplate + FREEMARKER_FILE_EXT;
			if (!classpathResourceExists(osSpecificScriptTemplate)) {
				// The message names the path without .ftl, although both forms were tried.
				throw new IllegalArgumentException("Resource " + osSpecificTemplate + " not found in classpath");
			}
			osSpecificTemplate = osSpecificScriptTemplate;
		}
		return osSpecificTemplate;
	}

	/**
	 * Checks if {@code resource} exists in the classpath
	 *
	 * @param resource the resource to check
	 * @return true if the resource exists
	 */
	public boolean classpathResourceExists(String resource) {
		// Resolved with the current thread's context class loader, so the result depends on the
		// thread making the call.
		return Thread.currentThread().getContextClassLoader().getResource(resource) != null;
	}

	/**
	 * Get substring after the last occurrence of {@code sub}.
	 *
	 * @param str          the string to get a substring from
	 * @param sub          the character to split on
	 * @param defaultValue the default value returned if not found
	 * @return substring after the last occurrence of the character
	 */
	public String substringAfterLast(String str, char sub, String defaultValue) {
		String s = substringAfterLast(str, sub);
		if (s == null) {
			return defaultValue;
		} else {
			return s;
		}
	}

	/**
	 * Get substring after the last occurrence of {@code sub}.
	 *
	 * @param str the string to get a substring from
	 * @param sub the character to split on
	 * @return substring after the last occurrence of the character, or null if not found
	 */
	public String substringAfterLast(String str, char sub) {
		// For example, "run.sh" gives "sh" and "run." gives "", while "run" gives null. A null str
		// throws NullPointerException.
		int pos = str.lastIndexOf(sub);
		if (pos == -1) return null;
		return str.substring(pos + 1);
	}

	/**
	 * Uploader that uploads a file for freemarker to the working directory upon first request.
	 */
	private class WorkingFolderUploader implements FileUploader {

		// Freemarker may request the same file multiple times.
		// We need to return the same path to the freemarker template every time it asks.
		private Map<String, String> uploadedFiles = Maps.newHashMap();
		// context to log 
		private C ctx;

		public WorkingFolderUploader(C ctx) {
			this.ctx = ctx;
		}

		public String upload(OverthereFile file) {
			// Keyed by the file's path. A second, different file with the same name is uploaded
			// into a folder of its own, under its own name.
			if (uploadedFiles.containsKey(file.getPath())) {
				return uploadedFiles.get(file.getPath());
			} else {
				OverthereFile uploadedFile = getRemoteWorkingDirectory().getFile(file.getName());
				if (uploadedFiles.containsValue(uploadedFile.getPath())) {
					OverthereFile folder = getRemoteWorkingDirectory().getFile(Integer.toString(uploadedFiles.size()));
					folder.mkdir();
					uploadedFile = folder.getFile(file.getName());
				}
				// A file already in the working dir is never overwritten; a warning is logged and
				// its path is returned.
				if (!uploadedFile.exists()) {
					String fileType = file.isDirectory() ? "directory" : "file";
					ctx.logOutput("Uploading " + fileType + " " + file.getName() + " to working directory.");
					file.copyTo(uploadedFile);
				} else {
					logger.warn("Not uploading file " + file.getName() + " to working directory again because it has already been uploaded.");
				}
				uploadedFiles.put(file.getPath(), uploadedFile.getPath());
				return uploadedFile.getPath();
			}
		}
	}
}
