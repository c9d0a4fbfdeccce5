/*
 * When a request carries a non-blank X-Want-Ok-Status header, doFilter wraps the response so that
 * every status set through setStatus or sendError is first recorded in an X-Original-Status header
 * and, if it is 400 or higher, replaced by 207. Other requests pass down the chain with the
 * response untouched.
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
import javax.servlet.http.HttpServletResponseWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * If the request contains a custom header, X-Want-Ok-Status, the filter will replace any http response code of equal or
 * higher than 400 with http 207.
 * <p/>
 * The header X-Original-Status will indicate which status code was originally set by the servlet.
 * 
 */
public class ResponseCodeManglingFilter implements Filter {
	protected static final String X_ORIGINAL_STATUS = "X-Original-Status";
	protected static final String X_WANT_OK_STATUS = "X-Want-Ok-Status";
	private static final Logger logger = LoggerFactory.getLogger(ResponseCodeManglingFilter.class);

	public ResponseCodeManglingFilter() {
	}

	public void init(FilterConfig filterConfig) throws ServletException {
		logger.debug("Added Hide responsecode Filter");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		ServletResponse pass = res;

		if (req instanceof HttpServletRequest && res instanceof HttpServletResponse) {
			String wantOk = ((HttpServletRequest) req).getHeader(X_WANT_OK_STATUS);
			// Null, empty or whitespace-only values leave the response unwrapped; any other value,
			// including "false", enables the mapping.
			if (!(wantOk == null || "".equals(wantOk.trim()))) {
				logger.debug("Hiding Response Code if necessary");
				pass = new HttpResponseOkWrapper((HttpServletResponse) res);
			}
		}
		chain.doFilter(req, pass);
	}

	/**
	 * {@inheritDoc}
	 */
	public void destroy() {

	}

	private class HttpResponseOkWrapper extends HttpServletResponseWrapper {
		private HttpResponseOkWrapper(HttpServletResponse response) {
			super(response);
		}

		@Override
		public void setStatus(int sc) {
			super.setStatus(determineCorrectStatusCode(sc));
		}

		/**
		 * Called by all four overrides; the original code is added as a header even when
		 * unchanged, so 404 adds X-Original-Status: 404 and returns 207, while 200 adds
		 * X-Original-Status: 200 and returns 200.
		 */
		private int determineCorrectStatusCode(int sc) {
			// addHeader appends, so a response whose status is set more than once carries one
			// X-Original-Status value per call.
			addHeader(X_ORIGINAL_STATUS, Integer.toString(sc));

			// Error codes are replaced by 207 (Multi-Status)
			if (sc >= 400) {
				logger.info("Hiding status code {} with {}", sc, 207);
				sc = 207;
			}
			return sc;
		}

		public void setStatus(int sc, String sm) {
			super.setStatus(determineCorrectStatusCode(sc), sm);
		}

		/**
		 * Error sends are mapped too, so sendError(500) becomes sendError(207).
		 */
		public void sendError(int sc) throws IOException {
			super.sendError(determineCorrectStatusCode(sc));
		}

		public void sendError(int sc, String msg) throws IOException {
			super.sendError(determineCorrectStatusCode(sc), msg);
		}
	}

}
