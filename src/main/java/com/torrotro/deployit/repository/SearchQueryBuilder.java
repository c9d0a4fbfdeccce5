/*
 * Turns a SearchParameters object into a JCR-SQL2 query over configuration items, with the main
 * node aliased as "ci". build first fills the joins buffer and the conditions list from the
 * parameters. It then renders the statement, binds the placeholder values and applies paging.
 * Conditions with a parameter name render as $placeholders and are bound afterwards, while name,
 * name-like and child-node conditions put their values inline in single quotes. The joins,
 * conditions and selector counter are instance state, so calling build a second time appends every
 * condition again.
 */
package com.torrotro.deployit.repository;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchQueryBuilder {
	/**
	 * Alias of the main selector; it must match the "AS ci" in the SELECT clause built by
	 * constructQueryString.
	 */
	public static final String CI_SELECTOR_NAME = "ci";
	private final SearchParameters parameters;
	private final StringBuilder joins;
	private final List<Condition> conditions;
	/**
	 * Numbers the aliases of joined configuration items (referenced1, referenced2, ...); it only
	 * advances after a CI-reference join has been added.
	 */
	private int nextSelectorId = 1;

	public SearchQueryBuilder(SearchParameters parameters) {
		this.parameters = parameters;
		this.joins = new StringBuilder();
		this.conditions = Lists.newArrayList();

		// Name and parent are written into the statement inside single quotes rather than bound,
		// so a quote would end the literal early; these checks reject such input when the builder
		// is created, before any query is made.
		Checks.checkArgument(parameters.name == null || !parameters.name.contains("'"), "Name [%s] contains a single quote (')", parameters.name);
		Checks.checkArgument(parameters.parent == null || !parameters.parent.contains("'"), "Parent [%s] contains a single quote (')", parameters.parent);
	}

	/**
	 * The order matters: conditions must exist before the statement is rendered, and values can
	 * only be bound on the Query that createQuery returns.
	 */
	public Query build(Session session) throws RepositoryException {
		createJoinsAndConditions();
		QueryManager qm = session.getWorkspace().getQueryManager();
		ValueFactory valueFactory = session.getValueFactory();

		String q = constructQueryString();
		Query query = qm.createQuery(q, Query.JCR_SQL2);
		// Bind names are the condition's parameter plus an index, and they must match the
		// $placeholders that Condition.build wrote into the statement.
		addBinds(valueFactory, query);
		addPagingInfo(query);

		logger.debug("JCR query built: {}", query.getStatement());
		return query;
	}

	/**
	 * With a name "app" and no other filters this yields SELECT ci.* FROM
	 * [deployit:configurationItem] AS ci WHERE (NAME(ci) = 'app') ORDER BY NAME(ci); each
	 * condition becomes one parenthesised term, joined by AND.
	 */
	private String constructQueryString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT ci.* FROM [deployit:configurationItem] AS ci");
		builder.append(joins.toString());
		if (!conditions.isEmpty()) {
			builder.append(" WHERE ");
			builder.append(Joiner.on(" AND ").join(Collections2.transform(conditions, new Function<Condition, String>() {
				public String apply(Condition input) {
					return input.build();
				}
			})));
		}
		// order by name so results come back in a deterministic order
		builder.append(" ORDER BY NAME(ci)");

		logger.debug("Query string built: {}", builder.toString());
		return builder.toString();
	}

	/**
	 * Only conditions with a parameter are bound; the others carry inline values. A type condition
	 * with parameter "_configurationItemTypeName" and three type names binds
	 * _configurationItemTypeName0, 1 and 2. Any value that is not a String or a Calendar throws
	 * IllegalArgumentException.
	 */
	private void addBinds(ValueFactory valueFactory, Query query) throws RepositoryException {
		for (Condition eachCondition : conditions) {
			if (eachCondition.parameter == null) continue;
			for (int i = 0; i < eachCondition.values.length; i++) {
				Object eachValue = eachCondition.values[i];
				Value v;
				if (eachValue instanceof String) {
					v = valueFactory.createValue((String) eachValue);
				} else if (eachValue instanceof Calendar) {
					v = valueFactory.createValue((Calendar) eachValue);
				} else {
					throw new IllegalArgumentException("Value of Condition is not a String or a Calendar but a " + eachValue.getClass().getName());
				}

				query.bindValue(eachCondition.parameter + i, v);
				logger.trace("Bound {} to {}", eachCondition.parameter + i, v.getString());
			}
		}
	}

	/**
	 * Page is zero-based: page 2 with 20 results per page gives limit 20 and offset 40. A
	 * resultsPerPage of zero or less leaves the query unlimited and ignores page.
	 */
	void addPagingInfo(Query query) {
		if (parameters.resultsPerPage > 0) {
			query.setLimit(parameters.resultsPerPage);
			query.setOffset(parameters.page * parameters.resultsPerPage);
		}
	}

	/**
	 * The call order sets the order of the AND terms in the WHERE clause.
	 */
	private void createJoinsAndConditions() {
		createConditionForParent();
		createConditionForName();
		createConditionForConfigurationItemTypeName();
		createConditionForDate();
		createConditionsForProperties();
	}

	/**
	 * The requested type and all of its registered subtypes go into one condition, so they are
	 * ORed together: a type with two subtypes gives three equality tests on
	 * $configuration.item.type.
	 */
	private void createConditionForConfigurationItemTypeName() {
		if (parameters.type != null) {
			List<String> types = Lists.newArrayList();
			types.add(parameters.type.toString());
			for (Type subtype : DescriptorRegistry.getSubtypes(parameters.type)) {
				types.add(subtype.toString());
			}
			conditions.add(Condition.from(CI_SELECTOR_NAME, "$configuration.item.type", "_configurationItemTypeName", EQUALITY_OPERATOR, false, types.toArray(new String[types.size()])));
		}
	}

	private void createConditionForParent() {
		// A null, empty or whitespace-only parent adds no condition. The trim is used only for
		// this test, so a non-blank value is used untrimmed.
		if (!Strings.nullToEmpty(parameters.parent).trim().isEmpty()) {
			String parent = Strings.nullToEmpty(parameters.parent);
			// The child-node test needs an absolute path, so "Infrastructure" becomes
			// "/Infrastructure".
			if (!parent.startsWith("/")) {
				parent = "/" + parent;
			}

			conditions.add(Condition.isChildNode(CI_SELECTOR_NAME, parent));
		}
	}

	private void createConditionForName() {
		if (!Strings.nullToEmpty(parameters.name).trim().isEmpty()) {
			// A % turns the name into a LIKE pattern; nameLike lowers the pattern and the
			// NAME_LIKE format lowers the node name, so the match ignores case. Without a %, the
			// name must match exactly.
			if (parameters.name.contains("%")) {
				conditions.add(Condition.nameLike(CI_SELECTOR_NAME, parameters.name));
			} else {
				conditions.add(Condition.nameIs(CI_SELECTOR_NAME, parameters.name));
			}
		}
	}

	private void createConditionForDate() {
		if (parameters.before != null) {
			// Inclusive upper bound on $lastModified; the Calendar is bound as "_before0".
			conditions.add(Condition.from(CI_SELECTOR_NAME, "$lastModified", "_before", "<=", parameters.before));
		}
	}

	private void createConditionsForProperties() {
		for (Map.Entry<String, String> entry : parameters.properties.entrySet()) {
			createConditionForProperty(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * When the type's descriptor marks the property as a CI reference, another configuration item
	 * is joined on its jcr:uuid and constrained by the parent and name taken from the ID. For
	 * "Infrastructure/host1" the join is constrained to parent "Infrastructure" (as an absolute
	 * path) and name "host1". Set and list CI properties throw. In every other case, including no
	 * type, no descriptor or an unknown property, a plain value match is added.
	 */
	private void createConditionForProperty(String propertyName, String propertyValue) {
		if (parameters.type != null) {
			Descriptor descriptor = DescriptorRegistry.getDescriptor(parameters.type);
			if (descriptor != null) {
				PropertyDescriptor propertyDescriptor = descriptor.getPropertyDescriptor(propertyName);
				if (propertyDescriptor != null) {
					if (propertyDescriptor.getKind() == PropertyKind.CI) {
						String selectorName = "referenced" + nextSelectorId;

						joins.append(" INNER JOIN [deployit:configurationItem] AS " + selectorName + " ON " + CI_SELECTOR_NAME + ".[" + propertyName + "] = " + selectorName + ".[jcr:uuid]");
						int lastSlash = propertyValue.lastIndexOf('/');
						// Splitting the ID at its last slash needs at least one slash; a bare name
						// fails here with IllegalArgumentException.
						Preconditions.checkArgument(lastSlash != -1, propertyValue + " is a ID but does not contain a slash (/)");
						// the ID ends up quoted in the query string, so quotes are not allowed
						Checks.checkArgument(!propertyValue.contains("'"), "Value [%s] contains a single quote (')", propertyValue);
						String parent = JcrPathHelper.getAbsolutePathFromId(propertyValue.substring(0, lastSlash));
						String name = propertyValue.substring(lastSlash + 1);
						conditions.add(Condition.isChildNode(selectorName, parent));
						conditions.add(Condition.nameIs(selectorName, name));

						nextSelectorId++;
						// Returning here keeps the generic value match at the end of the method
						// from also being added for a CI reference.
						return;
					} else if (propertyDescriptor.getKind() == PropertyKind.SET_OF_CI || propertyDescriptor.getKind() == PropertyKind.LIST_OF_CI) {
						throw new IllegalArgumentException("Cannot query property " + propertyDescriptor + " because it is of type SET_OF_CIS");
					}
				}
			}
		}

		// The property name serves as both the column and the bind parameter, so a property "port"
		// is bound as $port0.
		conditions.add(Condition.match(CI_SELECTOR_NAME, propertyName, propertyName, propertyValue));
	}

	/**
	 * One parenthesised term of the WHERE clause. Its values are ORed together, and the operator
	 * decides whether they are written inline or as indexed $placeholders.
	 */
	private static class Condition {
		String selector;
		String field;
		String operator;
		String parameter;
		Object[] values;
		boolean caseInsensitive;

		/**
		 * With two values and operator "=", this gives (ci.[f] = $p0 OR ci.[f] = $p1). The
		 * NAME_IS, NAME_LIKE and ISCHILDNODE markers instead format the value itself into the
		 * string.
		 */
		String build() {
			StringBuilder conditionString = new StringBuilder();
			conditionString.append("(");
			for (int i = 0; i < values.length; i++) {
				if (i > 0) conditionString.append(" OR ");
				if (operator.equals(NAME_IS_OPERATOR)) {
					conditionString.append(String.format(NAME_IS_FORMAT, selector, values[i]));
				} else if (operator.equals(NAME_LIKE_OPERATOR)) {
					conditionString.append(String.format(NAME_LIKE_FORMAT, selector, values[i]));
				} else if (operator.equals(ISCHILDNODE_OPERATOR)) {
					conditionString.append(String.format(ISCHILDNODE_FORMAT, selector, values[i]));
				} else {
					conditionString.append(String.format(caseInsensitive ? CASE_INSENSITIVE : CASE_SENSITIVE, selector, field, operator, parameter + i));
				}
			}
			conditionString.append(")");
			return conditionString.toString();
		}

		/**
		 * Each format's %s slots are filled in order: selector and value for the first three;
		 * selector, field, operator and placeholder name for the last two.
		 */
		private static final String NAME_IS_FORMAT = "NAME(%s) = '%s'";
		private static final String NAME_LIKE_FORMAT = "LOWER(NAME(%s)) LIKE '%s'";
		private static final String ISCHILDNODE_FORMAT = "ISCHILDNODE(%s, ['%s'])";
		private static final String CASE_SENSITIVE = "%s.[%s] %s $%s";
		private static final String CASE_INSENSITIVE = "LOWER(%s.[%s]) %s $%s";

		static Condition match(String selector, String field, String parameter, String value) {
			String operator;
			boolean caseInsensitive;

			// With a %, the match uses LIKE under LOWER. The column and the bound value are both
			// lowered.
			if (value.contains("%")) {
				operator = LIKE_OPERATOR;
				caseInsensitive = true;
			} else {
				operator = EQUALITY_OPERATOR;
				caseInsensitive = false;
			}
			// A value "Web%" becomes the pattern "web%" tested with LOWER(ci.[field]) LIKE, while
			// "Web" keeps its case and is tested with plain equality.
			return Condition.from(selector, field, parameter, operator, caseInsensitive, caseInsensitive ? value.toLowerCase() : value);
		}

		static Condition nameIs(String selector, String value) {
			return Condition.from(selector, null, null, NAME_IS_OPERATOR, false, value);
		}

		static Condition nameLike(String selector, String value) {
			return Condition.from(selector, null, null, NAME_LIKE_OPERATOR, false, value.toLowerCase());
		}

		static Condition isChildNode(String selector, String value) {
			return Condition.from(selector, null, null, ISCHILDNODE_OPERATOR, false, value);
		}

		static Condition from(String selector, String field, String parameter, String operator, Object value) {
			return from(selector, field, parameter, operator, false, value);
		}

		/**
		 * values is a varargs array, so the five-argument overload passes its single value, such
		 * as a Calendar, as a one-element array.
		 */
		static Condition from(String selector, String field, String parameter, String operator, boolean caseInsensitive, Object... values) {
			Condition condition = new Condition();
			condition.selector = selector;
			condition.field = field;
			condition.parameter = parameter;
			condition.operator = operator;
			condition.caseInsensitive = caseInsensitive;
			condition.values = values;

			return condition;
		}
	}

	/**
	 * Only "=" and "LIKE" are written into the statement; the other three are markers that
	 * Condition.build checks to choose a format.
	 */
	private static final String EQUALITY_OPERATOR = "=";
	private static final String LIKE_OPERATOR = "LIKE";
	private static final String NAME_IS_OPERATOR = "NAME_IS";
	private static final String NAME_LIKE_OPERATOR = "NAME_LIKE";
	private static final String ISCHILDNODE_OPERATOR = "ISCHILDNODE";

	private final static Logger logger = LoggerFactory.getLogger(SearchQueryBuilder.class);
}
