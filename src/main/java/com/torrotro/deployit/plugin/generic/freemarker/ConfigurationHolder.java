package com.torrotro.deployit.plugin.generic.freemarker;

import freemarker.template.Configuration;
import freemarker.template.TemplateExceptionHandler;

/**
 * The one FreeMarker configuration of the generic steps: templates are classpath resources, named from the root.
 */
public class ConfigurationHolder {

    private static Configuration configuration;

    public static synchronized Configuration getConfiguration() {
        if (configuration == null) {
            Configuration cfg = new Configuration(Configuration.VERSION_2_3_34);
            // the loader that BaseStep.classpathResourceExists looks in
            cfg.setClassLoaderForTemplateLoading(Thread.currentThread().getContextClassLoader(), "");
            cfg.setDefaultEncoding("UTF-8");
            cfg.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
            configuration = cfg;
        }
        return configuration;
    }
}
