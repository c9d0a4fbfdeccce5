package com.torrotro.deployit.plugin.generic.freemarker;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.overthere.OverthereFile;

import freemarker.ext.beans.BeanModel;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

/**
 * Wraps values for templates: a CI shows its properties by name (other names, e.g. id, name or file, as bean
 * properties), and a file is uploaded through the uploader and shows as its path on the host.
 */
public class CiAwareObjectWrapper extends DefaultObjectWrapper {

    private final FileUploader uploader;

    public CiAwareObjectWrapper(FileUploader uploader) {
        super(Configuration.VERSION_2_3_34);
        this.uploader = uploader;
    }

    @Override
    public TemplateModel wrap(Object obj) throws TemplateModelException {
        if (obj instanceof OverthereFile) {
            return new SimpleScalar(uploader.upload((OverthereFile) obj));
        }
        if (obj instanceof ConfigurationItem) {
            return new CiModel((ConfigurationItem) obj);
        }
        return super.wrap(obj);
    }

    private class CiModel extends BeanModel {

        private final ConfigurationItem ci;

        CiModel(ConfigurationItem ci) {
            super(ci, CiAwareObjectWrapper.this);
            this.ci = ci;
        }

        @Override
        public TemplateModel get(String key) throws TemplateModelException {
            Descriptor descriptor = ci.getType().getDescriptor();
            PropertyDescriptor pd = descriptor == null ? null : descriptor.getPropertyDescriptor(key);
            return pd != null ? wrap(pd.get(ci)) : super.get(key);
        }
    }
}
