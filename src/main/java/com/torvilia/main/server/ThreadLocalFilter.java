/*
 * Runs before the servlet and, for every path except the health check and /init, sets up
 * per-request state from the request with ServerUtil.setZCThreadLocal before passing it on. If
 * that setup throws, the filter writes an internal-server-error response holding the stack trace
 * and stops the chain.
 */
package com.torvilia.main.server;

import com.torvilia.main.util.CommonProperties;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ThreadLocalFilter implements Filter {


  @Override
  public void init(FilterConfig filterConfig) throws ServletException {}

  @Override
  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {

    HttpServletRequest request = (HttpServletRequest) servletRequest;
    String requestURI = request.getRequestURI();
    switch (requestURI) {
      case ServerConstants.RUOK:
      case "/init":
        filterChain.doFilter(servletRequest, servletResponse);
        break;
      default:
        // Setup runs unless the isDev system property is "true"; an unset property or any other
        // value keeps it on.
        if(System.getProperty("isDev") == null || Boolean.valueOf(System.getProperty("isDev")) == false) {
          try {
            ServerUtil.setZCThreadLocal(request);
          } catch (Exception e) {
            String message = CommonProperties.getStackTraceAsString(e);
            Integer statusCode = ServerException.EXCEPTION_MESSAGE.INTERNAL_SERVER_ERROR.getStatusCode();
            try {
              ServerUtil.sendErrorResponse(message, statusCode, (HttpServletResponse) servletResponse);
            } catch (Exception errorException) {
              throw new ServletException(errorException);
            }
            // Returning without doFilter keeps the request from reaching the servlet.
            return;
          }
        }
        filterChain.doFilter(servletRequest, servletResponse);
        break;
    }
  }

  @Override
  public void destroy() {}
}
