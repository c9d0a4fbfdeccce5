/*
 * Servlet filter that answers each HTTP OPTIONS request with 405 and passes every other request,
 * non-HTTP ones included, down the chain unchanged.
 */
package com.torrotro.deployit.jetty;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Refuses HTTP OPTIONS requests with 405, so the server does not list the methods it allows.
 */
public class NoOptionsFilter implements Filter {

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // The method match ignores case, so "options" is blocked too.
        if (request instanceof HttpServletRequest && "OPTIONS".equalsIgnoreCase(((HttpServletRequest) request).getMethod())) {
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            // Returning here keeps the request from reaching the rest of the chain.
            return;
        }
        chain.doFilter(request, response);
    }

    public void destroy() {
    }
}
