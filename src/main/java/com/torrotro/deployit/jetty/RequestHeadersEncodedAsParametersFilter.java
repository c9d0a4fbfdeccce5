/*
 * Makes request headers overridable through request parameters: doFilter wraps each HTTP request
 * before passing it down the chain, and the wrapper answers header lookups by first looking for a
 * parameter named X-Header- followed by the header name. Single-value lookups (getHeader,
 * getContentType) let the parameter replace the real header, getHeaders lists it ahead of the real
 * values, and getHeaderNames adds the names carried by such parameters. Requests that are not
 * HttpServletRequest instances go down the chain unwrapped.
 */
package com.torrotro.deployit.jetty;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestHeadersEncodedAsParametersFilter implements Filter {
    /**
     * Parameter-name prefix; for example, a parameter X-Header-Accept=application/json makes
     * getHeader("Accept") return application/json.
     */
    public static final String X_HEADER_PREFIX = "X-Header-";

    public void init(FilterConfig filterConfig) throws ServletException {
        logger.info("Initialized to check for Http Headers in Post Request parameters.");
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest sr, ServletResponse response, FilterChain fc) throws IOException, ServletException {
        if (sr instanceof HttpServletRequest) {
            // Reassigning the local means the wrapped request, not the original, is what
            // fc.doFilter passes to the rest of the chain.
            sr = processRequest((HttpServletRequest) sr);
        }
        fc.doFilter(sr,response);
    }

    private ServletRequest processRequest(HttpServletRequest sr) {
        return new HttpHeadersEncodedAsParametersServletRequest(sr);
    }
    
    private static class HttpHeadersEncodedAsParametersServletRequest extends HttpServletRequestWrapper {

        HttpHeadersEncodedAsParametersServletRequest(HttpServletRequest request) {
            super(request);
        }

        /**
         * The parameter value takes precedence; the real header is consulted only when no matching
         * parameter exists, so a request without such parameters sees its headers unchanged.
         */
        public String getHeader(String name) {
            String header = getHeaderFromParameters(name);
            if (header != null) {
                logger.debug("Header {} resolved from request parameters", name);
            } else {
                header = super.getHeader(name);
            }
            return header;
        }

        private String getHeaderFromParameters(String name) {
            return getParameter(X_HEADER_PREFIX + name);
        }

        /**
         * The wrapper base class delegates getContentType straight to the wrapped request, so
         * without this override an X-Header-Content-Type parameter would not affect it.
         */
        @Override
        public String getContentType() {
            String header = getHeaderFromParameters("Content-Type");
            if (header == null) {
                header = super.getContentType();
            }
            return header;
        }

        public Enumeration getHeaders(String name) {
            // Unlike getHeader, both values are kept here, with the parameter value first, so that it
            // wins here too for a reader that takes the first value (such as Accept).
            List headers = Collections.list(super.getHeaders(name));
            String headerFromParameters = getHeaderFromParameters(name);
            if (headerFromParameters != null) {
                logger.debug("Header {} resolved from request parameters", name);
                headers.add(0, headerFromParameters);
            }
            return Collections.enumeration(headers);
        }

        public Enumeration getHeaderNames() {
            List headerNames = Collections.list(super.getHeaderNames());

            Enumeration parameterNames = getParameterNames();
            while (parameterNames.hasMoreElements()) {
                String parameterName = (String) parameterNames.nextElement();
                if (parameterName.startsWith(X_HEADER_PREFIX)) {
                    // Strips the nine-character prefix, so X-Header-Accept yields Accept.
                    String headerName = parameterName.substring(X_HEADER_PREFIX.length());
                    // List.contains compares with equals, so the check is case-sensitive: a
                    // parameter X-Header-accept is added even when the request already has an
                    // Accept header.
                    if (!headerNames.contains(headerName)) {
                        logger.debug("Header {} resolved from request parameters", headerName);
                        headerNames.add(headerName);
                    }
                }
               
            }

            return Collections.enumeration(headerNames);
        }
    }

    private static Logger logger = LoggerFactory.getLogger(RequestHeadersEncodedAsParametersFilter.class);
}
