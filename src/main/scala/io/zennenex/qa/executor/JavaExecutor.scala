/*
 * Calls a named method in an external jar through JarUtils, passing the whitespace-split
 * "arguments" as one String array, and reports PASS or FAIL with the time the call took.
 */
package io.zennenex.qa.executor

import java.io.File

import org.apache.log4j.Logger
import io.zennenex.qa.player.{ActionLog, ResultType}
import io.zennenex.qa.executor.utils.JarUtils

class JavaExecutor(baseDir: File) extends Executor(baseDir) {
  private val LOG = Logger.getLogger(getClass.getName)

  /**
   * Needs "location" or "lib" (either may be absent, not both) plus "class", "method" and
   * "arguments". A missing one returns an ERROR entry instead of throwing.
   */
  override def execute(args: java.util.HashMap[String, String], useHiveServer2: Boolean, useKerberos: Boolean,
                       useLdap:Boolean, principal: String): List[ActionLog] = {
    var jarLocation = args.get("location")
    var libDir = args.get("lib")
    val fullClassName = args.get("class")
    val methodName = args.get("method")
    val arguments = args.get("arguments")

    if (jarLocation == null && libDir == null) {
      LOG.fatal("Java executor missing arguments")
      return List(new ActionLog("Java Executor", ResultType.ERROR, "Missing Arguments", 0))
    }
    if (fullClassName == null || methodName == null || arguments == null) {
      LOG.fatal("Java executor missing arguments")
      return List(new ActionLog("Java Executor", ResultType.ERROR, "Missing Arguments", 0))
    }
    // An absent location or lib becomes "", so JarUtils always gets non-null strings.
    if (jarLocation == null)
      jarLocation = ""
    if (libDir == null)
      libDir = ""

    LOG.debug("Java Executor Arguments:\n" +
      "Library Location: " + libDir + "\n" +
      "Jar file location: " + jarLocation + "\n" +
      "Full class name: " + fullClassName + "\n" +
      "Method name: " + methodName + "\n" +
      "Arguments of that method: " + arguments)

    val jarUtils: JarUtils = new JarUtils(baseDir, jarLocation, libDir)
    // "a  b c" splits to ["a","b","c"], but a leading space keeps an empty first element: " a"
    // gives ["", "a"].
    val paramValues = arguments.split("\\s+")
    // The method is looked up with a single String[] parameter, the same shape as a main method.
    val paramClass = classOf[Array[String]]
    val start = System.currentTimeMillis()
    val result: Boolean = jarUtils.invokeMethodOfClassInExternalJarFile(
      fullClassName, methodName, paramClass, paramValues)
    // These entries carry empty name and message fields; only the result type and duration are
    // filled in.
    if (result) {
      LOG.info("Successfully running " + fullClassName + "." + methodName)
      List(new ActionLog("", ResultType.PASS,
        "", System.currentTimeMillis() - start))
    } else {
      LOG.error("Failed to run " + fullClassName + "." + methodName)
      List(new ActionLog("", ResultType.FAIL,
        "", System.currentTimeMillis() - start))
    }
  }
}
