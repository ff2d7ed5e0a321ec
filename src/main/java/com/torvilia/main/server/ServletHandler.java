/*
 * Serves HTTP requests for user function code that arrives as a zip. A health path answers with a
 * fixed body, "/init" unpacks the zip from the request body into the function directory and builds
 * a class loader over it, and every other path runs the function. The class loader, the loaded
 * main class and the resolved flavour are static fields shared by all requests; each is filled on
 * first need and reused afterwards. When the environment says the code is already unpacked, the
 * first function request builds the loader from that directory without an /init call. Function
 * runs go through handleFunction, which resolves the flavour and main class and hands them to
 * FunctionFlavourHandler, while doPost turns any failure into an error response.
 */
package com.torvilia.main.server;

import com.torvilia.main.util.CommonProperties;
import com.manageengine.apminsight.agent.api.CustomTracker;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletHandler extends HttpServlet {

  private static final Logger LOGGER = Logger.getLogger(ServletHandler.class.getName());
  
  /**
   * Permit count the semaphore starts with; loadFiles adds this many again once it has built the
   * loader.
   */
  public static final Integer MAX_CONCURRENT_PERMITS = 65000;

  /**
   * Resolved on the first function request. If no source maps to a flavour it stays null and is
   * looked up again on the next request.
   */
  static ServerConstants.FUNCTION_FLAVOUR functionFlavour;



  private static final List<ServerConstants.FUNCTION_FLAVOUR> NON_ERROR_MESSAGE_FLAVOURS = new ArrayList<ServerConstants.FUNCTION_FLAVOUR>() {{
    add(ServerConstants.FUNCTION_FLAVOUR.EVENT_FUNCTION);
    add(ServerConstants.FUNCTION_FLAVOUR.CRON_FUNCTION);
  }};

  /**
   * Built by initFunction or by the pre-unzipped path in doPost; once non-null, later /init calls
   * skip unpacking.
   */
  private static URLClassLoader loader = null;

  /**
   * Cached after the first successful loadClass, so a later change to the configured main class
   * name has no effect.
   */
  private static Class mainClass = null;

  /**
   * A function request takes one permit while the loader is still null and gives it back in
   * finally.
   */
  public static Semaphore semaphore = new Semaphore(MAX_CONCURRENT_PERMITS);

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    String path = req.getRequestURI();
    switch (path) {
      // Health check: answers 200 with body v1 and closes the stream, without touching the loader.
      case ServerConstants.RUOK:
        resp.setStatus(200);
        resp.getOutputStream().write("v1".getBytes());
        resp.getOutputStream().close();
        break;
      case "/init":
        // initFunction is synchronized and re-checks loader, so of concurrent /init calls only one
        // unpacks and the others get false.
        if (loader == null && initFunction(req.getInputStream())) {
          // status 200 indicates successful completion of user code loading
          resp.setStatus(200);
          break;
        }
      // Reached by fall-through from /init when the loader already exists or initFunction returns
      // false, so such a request is run as a function call.
      default:
        boolean isReadLocked = false;
        try {

          ServerUtil.USER_LOGGER.log(Level.INFO, "Execution started at :: " + System.currentTimeMillis());
          if (loader == null) {
            // A value of true, in any case, means the code already sits in the function directory,
            // so the loader is built here instead of waiting for /init.
            String functionAlreadyUnzipped = System.getenv(ServerConstants.FUNCTION_ALREADY_UNZIPPED_KEY);
            if (functionAlreadyUnzipped != null && Boolean.valueOf(functionAlreadyUnzipped))
            {
              loadFiles(new File(ServerUtil.FUNCTION_CODE_DIRECTORY_NAME));
            } else {

              // isReadLocked makes sure finally gives back only a permit this request actually
              // took.
              semaphore.acquire(1);
              isReadLocked = true;
            }

          }
          handleFunction(req, resp);
        } catch (Exception e) {
          String message = null;
          Integer statusCode = 0;
          LOGGER.log(Level.SEVERE, "Exception occurred", e);
          // A ServerException carries its own status; anything else is reported as an internal
          // server error with the full stack trace as the message.
          if (e instanceof ServerException) {
            ServerException serverException = (ServerException) e;
            message = serverException.getMessage();
            statusCode = serverException.getExceptionEnum().getStatusCode();
          } else {
            message = CommonProperties.getStackTraceAsString(e);
            statusCode = ServerException.EXCEPTION_MESSAGE.INTERNAL_SERVER_ERROR.getStatusCode();
          }
          ServerUtil.USER_LOGGER.log(Level.SEVERE, message);
          try {
            ServerUtil.sendErrorResponse(message, statusCode, resp);
          } catch (Exception errorException) {
            // If even the error response cannot be written, the container receives the failure as
            // a ServletException.
            throw new ServletException(errorException);
          }
        } catch (NoClassDefFoundError | UnsupportedClassVersionError e) {
          String message = CommonProperties.getStackTraceAsString(e);
          Integer statusCode = 400;
          try {
            ServerUtil.sendErrorResponse(message, statusCode, resp);
          } catch (Exception errorException) {
            throw new ServletException(errorException);
          }
        } finally {
          if (isReadLocked) {
            semaphore.release(1);
          }
        }
        break;
    }
  }

  /**
   * Every HTTP verb delegates to doPost, so only the request path decides what happens.
   */
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    doPost(req, resp);
  }

  @Override
  protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    doPost(req, resp);
  }

  @Override
  protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    doPost(req, resp);
  }

  @Override
  protected void doHead(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    doPost(req, resp);
  }

  @Override
  protected void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    doPost(req, resp);
  }

  private void handleFunction(HttpServletRequest request, HttpServletResponse response) throws Exception {

    // Lookup order: FUNCTION_TYPE_ENV as an environment variable, then as a system property, then
    // the config file.
    if (functionFlavour == null) {
      if (System.getenv(ServerConstants.FUNCTION_TYPE_ENV) != null) {
        functionFlavour = ServerConstants.FUNCTION_FLAVOUR.getEnumByFlavour(System.getenv(ServerConstants.FUNCTION_TYPE_ENV));
      } else if (System.getProperty(ServerConstants.FUNCTION_TYPE_ENV) != null) {
        functionFlavour = ServerConstants.FUNCTION_FLAVOUR.getEnumByFlavour(System.getProperty(ServerConstants.FUNCTION_TYPE_ENV));
      } else {
        functionFlavour = ServerConstants.FUNCTION_FLAVOUR.getEnumByFlavour(ServerUtil.getFunctionFlavourFromConfigFile());
      }
    }

    // Null here means none of the three sources named a known flavour.
    if (functionFlavour == null) {
      throw new ServerException(ServerException.EXCEPTION_MESSAGE.CONFIG_JSON_INVALID);
    }

    // Read from the config file on every call, though only the first successful load is kept.
    String mainClassName = ServerUtil.getMainClassFromConfigFile();

    if (mainClassName == null) {
      throw new ServerException(ServerException.EXCEPTION_MESSAGE.INVALID_MAIN_CLASS);
    }

    try {
      if (mainClass == null) {
        // A missing class raises ClassNotFoundException, which is mapped to CLASS_NOT_FOUND below.
        mainClass = loader.loadClass(mainClassName);
      }

      FunctionFlavourHandler functionHandler = new FunctionFlavourHandler(request, response, functionFlavour, mainClass);

      // Tracking is skipped only when FUNCTION_LOCAL_EXECUTION is "true". An unset variable counts
      // as false, so tracking runs.
      if (!Boolean.valueOf(System.getenv(ServerConstants.FUNCTION_LOCAL_EXECUTION))) {
        CustomTracker.setTransactionName(request.getHeader(ServerConstants.FORWARDED_FOR_HEADER_KEY));
        CustomTracker.addParameter(ServerConstants.APM_FUNCTION_ID_KEY, System.getenv(ServerConstants.FUNCTION_ID_ENV_KEY));
        // String.valueOf turns a missing user header into the text "null" rather than passing
        // null.
        CustomTracker.addParameter(ServerConstants.APM_USER_ID_KEY, String.valueOf(request.getHeader(ServerConstants.USER_HEADER_KEY)));
        CustomTracker.addParameter(ServerConstants.APM_REQUEST_URL, request.getHeader(ServerConstants.FORWARDED_FOR_HEADER_KEY));
        if (request.getHeader(ServerConstants.BG_REQUEST_UUID_HEADER_KEY) != null)
          CustomTracker.addParameter(ServerConstants.REQUEST_UUID_KEY, request.getHeader(ServerConstants.BG_REQUEST_UUID_HEADER_KEY));
      }

      functionHandler.executeFunction();
    } catch (ClassNotFoundException e) {
      throw new ServerException(ServerException.EXCEPTION_MESSAGE.CLASS_NOT_FOUND);
    } finally {
      // Runs even when loading or execution throws, clearing what ThreadLocalFilter set through
      // ServerUtil.setZCThreadLocal before the request reached the servlet.
      ServerUtil.removeZCThreadLocal();
    }
  }

  /**
   * Returns false without reading the body if the loader already exists; otherwise unpacks the
   * body and builds the loader.
   */
  private static synchronized boolean initFunction(InputStream requestInputStream) throws ServletException, IOException {
    if (loader == null) {
      File fileDir = new File(ServerUtil.FUNCTION_CODE_DIRECTORY_NAME);
      fileDir.mkdirs();
      Path outDir = Paths.get(ServerUtil.FUNCTION_CODE_DIRECTORY_NAME);
      ZipInputStream inputStream = new ZipInputStream(requestInputStream);
      // One 32 KB buffer is reused for every entry and also sizes each BufferedOutputStream.
      byte[] buffer = new byte[32768];

      for (ZipEntry ze; (ze = inputStream.getNextEntry()) != null; ) {

        // For an entry named ../x, resolve then normalize yields a path beside the function
        // directory rather than under it, so the check below drops it.
        Path filePath = outDir.resolve(ze.getName()).normalize();
        // skip entries that would be written outside the function directory
        if (!filePath.startsWith(outDir.normalize())) {
          continue;
        }
        if (ze.isDirectory()) {
          filePath.toFile().mkdirs();
          continue;
        } else {
          // Parents are created here because a zip need not list directory entries before the
          // files inside them.
          if (filePath.getParent() != null && !filePath.getParent().toFile().exists()) {
            filePath.getParent().toFile().mkdirs();
          }
        }

        try (
                FileOutputStream fos = new FileOutputStream(filePath.toFile());
                BufferedOutputStream bos = new BufferedOutputStream(fos, buffer.length);
        ) {
          int len;
          // read returns -1 at the end of the current entry, so this loop copies exactly one file
          // before getNextEntry moves on.
          while ((len = inputStream.read(buffer)) > 0) {
            bos.write(buffer, 0, len);
          }
        }
      }
      // The loader is built from the top level of the directory just written.
      loadFiles(fileDir);
      return true;
    }
    return false;
  }

  /**
   * Shares initFunction's lock on the class, so the loader is built at most once even when both
   * paths race.
   */
  private static synchronized void loadFiles(File fileDirectory) throws MalformedURLException {
    if (loader == null) {
      File[] jarFiles = fileDirectory.listFiles();
      ArrayList<URL> urlList = new ArrayList<>();
      for (File jarFile : jarFiles) {
        // Only top-level .jar files are added; jars in subdirectories are not on the class path.
        if (jarFile.getAbsolutePath().endsWith(".jar")) {
          urlList.add(new URL("file:///" + jarFile.getAbsolutePath()));
        }
      }
      // The directory itself goes last, with a trailing separator, so URLClassLoader reads it as a
      // folder of classes and searches the jars before it.
      urlList.add(new URL("file:///" + fileDirectory.getAbsolutePath() + File.separator));
      loader = new URLClassLoader(urlList.toArray(new URL[urlList.size()]));
      // Runs only on the call that built the loader, so the permits are added exactly once.
      semaphore.release(MAX_CONCURRENT_PERMITS);
    }
  }


}
