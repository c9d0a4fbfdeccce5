/*
 * Runs an inspection script and reads its logged output as a line protocol. Lines of the form
 * INSPECTED:name=value set a property on the inspected item, and lines of the form
 * DISCOVERED:id=type report a new item to the inspection context. execute wraps the caller's
 * context so each output line passes through handleOutputLine first, which dispatches to
 * handleInspectedProperty or handleDiscoveredItem. Lines those methods do not accept are forwarded
 * unchanged. The inspected item and its descriptor are fixed at construction and shared by all
 * handled lines, so values accumulate on that one item.
 */
package com.torrotro.deployit.plugin.generic.step;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.plugin.api.execution.Step;
import com.torrotro.deployit.plugin.api.inspection.InspectionExecutionContext;
import com.torrotro.deployit.plugin.api.inspection.InspectionStep;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.overthere.HostContainer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InspectScriptExecutionStep extends BaseExecutionStep<InspectionExecutionContext> implements
		InspectionStep {
	/**
	 * Charset for every URLDecoder.decode call; names, ids, type names and values are
	 * percent-decoded, so characters that would otherwise split a line can be sent encoded.
	 */
	private static final String defaultEncoding = "UTF-8";

	/**
	 * Target of every INSPECTED line; its descriptor resolves property names and decides which
	 * properties of discovered items point back to this item.
	 */
	protected ConfigurationItem inspectedItem;
	protected Descriptor inspectedItemDescriptor;

	/**
	 * Prefixes matched case-sensitively at the very start of a line by handleOutputLine.
	 */
	public final static String INSPECTED_PROPERTY_PRELUDE = "INSPECTED:";
	public final static String DISCOVERED_ITEM_PRELUDE = "DISCOVERED:";

	public InspectScriptExecutionStep(ConfigurationItem inspectedItem, String scriptPath, HostContainer container, Map<String, Object> vars,
			String description) {
		super(scriptPath, container, vars, description);
		this.inspectedItem = inspectedItem;
		this.inspectedItemDescriptor = DescriptorRegistry.getDescriptor(inspectedItem.getType());
	}

	@Override
	public Step.Result execute(final InspectionExecutionContext ctx) throws Exception {

		// Delegating context: every method forwards to ctx except logOutput, which keeps protocol
		// lines this step handled out of the caller's output and logs them only at trace level.
		return handleExecute(new InspectionExecutionContext() {

			@Override
			public void logOutput(String output) {
				if (handleOutputLine(output, ctx)) {
					logger.trace("Handled inspection protocol line {}", output);
				} else {
					ctx.logOutput(output);
				}
			}

			@Override
			public void logError(String error) {
				ctx.logError(error);
			}

			@Override
			public void logError(String error, Throwable t) {
				ctx.logError(error, t);
			}

			@Override
			public Object getAttribute(String name) {
				return ctx.getAttribute(name);
			}

			@Override
			public void setAttribute(String name, Object object) {
				ctx.setAttribute(name, object);
			}

			@Override
			public void discovered(ConfigurationItem item) {
				ctx.discovered(item);
			}

		});
	}

	/**
	 * Returns true only when the line was consumed as protocol. Example: 'INSPECTED:port=8080'
	 * gives name 'port' and value '8080'; 'DISCOVERED:web%20app=x.Y' gives id 'web app' and type
	 * name 'x.Y'.
	 */
	protected boolean handleOutputLine(String line, InspectionExecutionContext ctx) {

		// Splits on the first '=', so an '=' inside a name or id must be sent as %3D, while the
		// value part may keep raw '=' characters; a line without any '=' is never protocol.
		int posOfEqualsSign = line.indexOf('=');
		if (posOfEqualsSign < 0) {
			return false;
		}
		try {

			if (line.startsWith(INSPECTED_PROPERTY_PRELUDE)) {
				String name = URLDecoder.decode(line.substring(INSPECTED_PROPERTY_PRELUDE.length(), posOfEqualsSign), defaultEncoding);
				String value = line.substring(posOfEqualsSign + 1);
				return handleInspectedProperty(name, value, ctx);
			}

			if (line.startsWith(DISCOVERED_ITEM_PRELUDE)) {
				String id = URLDecoder.decode(line.substring(DISCOVERED_ITEM_PRELUDE.length(), posOfEqualsSign), defaultEncoding);
				String typeName = line.substring(posOfEqualsSign + 1);
				return handleDiscoveredItem(id, typeName, ctx);
			}
		} catch (UnsupportedEncodingException encodingException) {
			// A decoding failure leaves the line unhandled, so it is forwarded as ordinary output.
			logger.debug("Unsupported encoding exception was encountered while parsing inspected and / or discovered items");
		}

		return false;
	}

	/**
	 * Value decoding depends on the property kind; collection kinds split on ',' before decoding
	 * each piece, so a %2C inside an element survives as a literal comma.
	 */
	private boolean handleInspectedProperty(String name, String value, InspectionExecutionContext ctx) throws UnsupportedEncodingException {

		PropertyDescriptor pd = inspectedItemDescriptor.getPropertyDescriptor(name);
		// Returning false here means the line is also passed on as normal output after the error
		// is logged.
		if (pd == null) {
			ctx.logError("Inspected unknown property " + name);
			return false;
		}
		if (pd.getKind() == PropertyKind.SET_OF_CI) {
			Set<ConfigurationItem> refs = Sets.newHashSet(getCis(value, pd));
			pd.set(inspectedItem, refs);
		} else if (pd.getKind() == PropertyKind.SET_OF_STRING) {
			Set<String> stringProperties = Sets.newHashSet(getStrings(value));
			pd.set(inspectedItem, stringProperties);

		} else if (pd.getKind() == PropertyKind.LIST_OF_CI) {
			List<ConfigurationItem> refs = Lists.newArrayList(getCis(value, pd));
			pd.set(inspectedItem, refs);
		} else if (pd.getKind() == PropertyKind.LIST_OF_STRING) {
			List<String> stringProperties = Lists.newArrayList(getStrings(value));
			pd.set(inspectedItem, stringProperties);
		} else if (pd.getKind() == PropertyKind.MAP_STRING_STRING) {
			Map<String, String> mapProperties = Maps.newHashMap();
			// Each entry is key:value and pieces without ':' are skipped; for 'a:b:c' only key 'a'
			// and value 'b' are read. Example: 'k1:v1,k2:v2' becomes {k1=v1, k2=v2}, and a
			// repeated key keeps its last value.
			for (String property : value.split(",")) {
				if(property.contains(":")) {
					String[] keyValue = property.split(":", -1);
					mapProperties.put(URLDecoder.decode(keyValue[0], defaultEncoding),
							URLDecoder.decode(keyValue[1], defaultEncoding));
				}
			}
			pd.set(inspectedItem, mapProperties);
		} else {
			// Every other kind is set from the whole decoded value string.
			pd.set(inspectedItem, URLDecoder.decode(value, defaultEncoding));
		}

		logger.debug("Inspected property {} with value {}", name, value);

		return true;
	}

	/**
	 * An empty value still yields one empty string, because splitting "" on ',' returns a single
	 * element.
	 */
	private Collection<String> getStrings(String value) throws UnsupportedEncodingException {
		Collection<String> stringProperties = Lists.newArrayList();
		for (String property : value.split(",")) {
			stringProperties.add(URLDecoder.decode(property, defaultEncoding));
		}
		return stringProperties;
	}

	/**
	 * Builds new items of the referenced type that carry only an id; 'a,b%2Cc' gives ids 'a' and
	 * 'b,c', and an empty value gives one item with an empty id.
	 */
	private Collection<ConfigurationItem> getCis(String value, PropertyDescriptor pd) throws UnsupportedEncodingException {
		Collection<ConfigurationItem> refs = Lists.newArrayList();
		Descriptor descriptor = DescriptorRegistry.getDescriptor(pd.getReferencedType());
		for (String id : value.split(",")) {
			ConfigurationItem ref = descriptor.newInstance();
			ref.setId(URLDecoder.decode(id, defaultEncoding));
			refs.add(ref);
		}
		return refs;
	}

	private boolean handleDiscoveredItem(String id, String typeName, InspectionExecutionContext ctx) throws UnsupportedEncodingException {

		// The id was already decoded by handleOutputLine; the type name is decoded only here.
		Type type = Type.valueOf(URLDecoder.decode(typeName, defaultEncoding));

		if (!DescriptorRegistry.exists(type)) {
			ctx.logError("Discovered item " + id + " of unknown type " + type);
			return false;
		}
		Descriptor d = DescriptorRegistry.getDescriptor(type);

		ConfigurationItem discoveredItem = d.newInstance();
		discoveredItem.setId(id);

		// Links the new item to its parent before it is reported, so the context receives it
		// already attached to the inspected item.
		for (PropertyDescriptor pd : d.getPropertyDescriptors()) {
			if (isReferenceToParent(pd)) {
				pd.set(discoveredItem, inspectedItem);
			}
		}

		ctx.discovered(discoveredItem);

		logger.debug("Discovered item {} with type {}", id, type);

		return true;
	}

	/**
	 * Matches a single CI reference declared as containment whose referenced type is the inspected
	 * item's type or a type it is assignable to.
	 */
	protected boolean isReferenceToParent(PropertyDescriptor pd) {
		return pd.getKind() == PropertyKind.CI && pd.isAsContainment() && inspectedItemDescriptor.isAssignableTo(pd.getReferencedType());
	}

}
