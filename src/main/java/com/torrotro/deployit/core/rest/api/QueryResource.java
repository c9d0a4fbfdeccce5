/*
 * REST query endpoints over the configuration-item repository: paged and filtered listing of ids,
 * bulk reading of full items, comparison against a reference item, and a search by type and
 * last-modified time. Read access is enforced per item. list, readMultiple and search drop items
 * the current user cannot read through the shared hasReadRight predicate, while compare calls
 * checkPermission on each id it reads. Results are converted with DtoReader's converters or
 * ConfigurationItemDtoWriter and returned with an ok status.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.torrotro.deployit.core.api.QueryProxy;
import com.torrotro.deployit.core.api.dto.Comparison;
import com.torrotro.deployit.core.api.dto.ConfigurationItemDtos;
import com.torrotro.deployit.core.api.dto.ConfigurationItemId;
import com.torrotro.deployit.core.api.dto.ConfigurationItemIds;
import com.torrotro.deployit.core.api.dto.PropertyValue;
import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.core.api.resteasy.http.tunnel.ResponseFactory;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.ConfigurationItemData;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.service.comparison.Comparator;

import java.util.Collection;
import java.util.List;

import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.torrotro.deployit.checks.Checks.checkNotNull;

@Controller
public class QueryResource extends AbstractSecuredResource implements QueryProxy {

    /**
     * Asks the READ permission handler about each item's id. As a filter it makes unreadable items
     * disappear from results instead of failing the request.
     */
    public static final Predicate<ConfigurationItemData> hasReadRight = new Predicate<ConfigurationItemData>() {
        @Override
        public boolean apply(final ConfigurationItemData input) {
            return Permission.READ.getPermissionHandler().hasPermission(input.getId());
        }
    };

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private ConfigurationItemDtoWriter dtoWriter;

    @Autowired
    private Comparator comparator;

    @SuppressWarnings("serial")
    @Override
    public Response list(
            @QueryParam("typeName") String type,
            @QueryParam("archetype") boolean isArchetype,
            @QueryParam("page") long page,
            @QueryParam("resultsPerPage") long resultsPerPage,
            @QueryParam("property") List<PropertyValue> propertyValueList,
            String parentId, String namePattern) {

        // All query inputs, including paging, property filters, parent and name pattern, are
        // turned into search parameters by SearchParameterFactory.
        SearchParameters params = SearchParameterFactory.createSearchParam(type, page, resultsPerPage, propertyValueList, parentId, namePattern);
        ConfigurationItemIds result = new ConfigurationItemIds();
        // filter and transform are lazy views; the permission check and the id conversion run once
        // per item when addAll copies them into the result.
        Collection<ConfigurationItemId> filteredIds = Collections2.transform(Collections2.filter(repositoryService.list(params), hasReadRight), DtoReader.ciDataToCiId);
        result.getConfigurationItemIds().addAll(filteredIds);
        return ResponseFactory.ok(result).build();
    }

    @SuppressWarnings("serial")
    @Override
    public Response readMultiple(ConfigurationItemIds ids) {
        ConfigurationItemDtos result = new ConfigurationItemDtos();
        // The incoming ids are converted to item data and filtered for READ before any repository
        // read, so unreadable ids are skipped without an error.
        for (ConfigurationItemData itemData : Collections2.filter(Lists.transform(ids.getConfigurationItemIds(), DtoReader.ciIdToCiData), hasReadRight)) {
            try {
                ConfigurationItem ci = repositoryService.read(itemData.getId());
                result.add(dtoWriter.write(ci));
            } catch (RuntimeException e) {
                logger.error("Could not read configuration item [{}]", itemData);
                logger.error("Exception was: ", e);
            }
        }
        return ResponseFactory.ok(result).build();
    }

    @SuppressWarnings("serial")
    @Override
    public Response compare(String reference, List<String> ids) {
        // The reference must pass the READ check before anything is read; a failure here ends the
        // request.
        checkPermission(Permission.READ, reference);
        final ConfigurationItem firstCi = repositoryService.read(reference);
        // Lists.transform is lazy: each id is permission-checked and read only when the comparator
        // accesses that element, and again on any further access.
        List<ConfigurationItem> comparisonCis = Lists.transform(ids, new Function<String, ConfigurationItem>() {
            @Override
            public ConfigurationItem apply(final String from) {
                checkPermission(Permission.READ, from);
                return repositoryService.read(from);
            }
        });

        return ResponseFactory.ok(Comparison.from(comparator.compare(firstCi, comparisonCis))).build();
    }

    @Override
    public Response search(@QueryParam("typeName") String type, @QueryParam("before") Date before) {
        logger.info("Searching for all [{}] with last modified before [{}]", type, before);

        // Only the type and the before date narrow this search; the property filter list is empty.
        final SearchParameters searchParameters = SearchParameterFactory.createSearchParam(type, 0l, -1l, Lists.<PropertyValue>newArrayList());
        // before must be non-null; checkNotNull returns it, so its calendar can be set in the same
        // expression.
        searchParameters.setBefore(checkNotNull(before, "before").getCalendar());
        List<ConfigurationItemData> foundIds = repositoryService.list(searchParameters);

        logger.debug("Found ids: {}", foundIds);
        // Unreadable items are dropped, and the filtered view is copied into a new list before the
        // response is built.
        List<ConfigurationItemId> foundIdStrings = Lists.newArrayList(Collections2.transform(Collections2.filter(foundIds, hasReadRight), DtoReader.ciDataToCiId));
        return ResponseFactory.ok(new ConfigurationItemIds(foundIdStrings)).build();
    }

    private static final Logger logger = LoggerFactory.getLogger(QueryResource.class);
}
