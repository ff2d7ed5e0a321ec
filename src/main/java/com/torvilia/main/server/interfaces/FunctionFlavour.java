/*
 * Contract for one kind of function invocation: find the method to call on a loaded class, check
 * the request, invoke that method on an instance, and handle an exception with access to the
 * request and response.
 */
package com.torvilia.main.server.interfaces;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface FunctionFlavour {
  public  Method getExecutionMethod(Class functionClass) throws Exception ;
  public void validateParameters(HttpServletRequest request) throws Exception ;
  public  void invokeMethod(Method functionMethod, Object functionInstance, HttpServletRequest request, HttpServletResponse response) throws Exception ;
  public  void handleException(Exception e, HttpServletRequest request, HttpServletResponse response) throws Exception ;
}
