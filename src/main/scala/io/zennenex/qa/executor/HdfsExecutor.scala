/*
 * Runs HDFS "put" or "rm" steps chosen by the "operation" argument and reports them as ActionLog
 * entries. HdfsExecutor checks the arguments; for put it parses baseDir/data.yml and hands off to
 * HdfsPutExecutor, which calls a DataYamlFileHandler's initFileSystems, checkExistence and handle
 * in that order. HdfsRmExecutor may log in from a keytab, starts its HdfsUtils client, then
 * deletes each comma-separated target and logs one entry per path. Missing arguments or an unknown
 * operation give a single ERROR entry, while setup failures throw.
 */
package io.zennenex.qa.executor

import java.io.File
import java.net.InetAddress
import java.util

import io.zennenex.qa.player.{ActionLog, ResultType}
import io.zennenex.qa.executor.utils.{DataYamlFileHandler, HdfsUtils}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.hadoop.security.UserGroupInformation
import org.apache.log4j.Logger
import org.yaml.snakeyaml.error.YAMLException

import scala.collection.mutable.ArrayBuffer

/**
  * Execute hdfs put or hdfs rm operation
  */

class HdfsExecutor(baseDir: File) extends Executor(baseDir) {
  private val LOG = Logger.getLogger(getClass.getName)
  /**
   * The upper-case names let the match below use these as constant patterns compared by equality,
   * rather than fresh variables that would match anything.
   */
  private final val HDFS_PUT_OPERATION = "put"
  private final val HDFS_RM_OPERATION = "rm"

  /**
   * "operation" and "dst" are always required and "src" only for put. useHiveServer2, useLdap and
   * principal are not read here.
   */
  override def execute(args: util.HashMap[String, String], useHiveServer2: Boolean, useKerberos: Boolean,
                       useLdap:Boolean, principal: String): List[ActionLog] = {
    val operation = args.get("operation")
    val hdfsTargetDir = args.get("dst")
    if (operation == null || hdfsTargetDir == null) {
      List(new ActionLog("Hdfs Executor", ResultType.ERROR, "Miss args", 0))
    } else {
      operation match {
        case HDFS_PUT_OPERATION =>
          val dataName = args.get("src")
          if (dataName == null) {
            // This return leaves execute from inside the match, so a put with no "src" never
            // reaches the YAML parse.
            return List(new ActionLog("Hdfs Executor", ResultType.ERROR, "Miss args", 0))
          }
          // parse data.yml up front so a malformed file fails early
          try {
            // The handler is built with an empty name and target only to parse data.yml. A
            // YAMLException goes to the caller instead of becoming an ActionLog.
            new DataYamlFileHandler(baseDir.getAbsolutePath, "", "", false)
              .parseYML(baseDir.getAbsolutePath + "/data.yml")
          } catch {
            case ex: YAMLException =>
              throw ex
          }

          val executor = new HdfsPutExecutor(baseDir, dataName, hdfsTargetDir, useKerberos)
          executor.execute()
        case HDFS_RM_OPERATION =>
          val executor = new HdfsRmExecutor(baseDir, hdfsTargetDir, useKerberos)
          executor.execute()
        // Matching is exact and case-sensitive, so "PUT" or " put" ends up here.
        case _ =>
          System.err.println("Wrong operation type!")
          LOG.error("Wrong operation type:" + operation)
          List(new ActionLog("Hdfs Executor", ResultType.ERROR, "Wrong operation type", 0))
      }
    }
  }
}

class HdfsPutExecutor(baseDir: File, dataName: String, hdfsTargetDir: String, useKerberos: Boolean) {
  private val LOG: Logger = Logger.getLogger(getClass.getName)

  /**
   * A failed init or a missing data.yml throws, while handle's Boolean result becomes PASS or
   * FAIL. The elapsed time covers handle() only.
   */
  def execute(): List[ActionLog] = {
    val handler = new DataYamlFileHandler(baseDir.getAbsolutePath, dataName, hdfsTargetDir, useKerberos)

    if (!handler.initFileSystems()) {
      LOG.error("Failed to initialize hdfs file system instance in HdfsPutExecutor!")
      System.err.println("Failed to initialize hdfs file system instance in HdfsPutExecutor")
      throw new Exception("Failed to initialize hdfs file system instance in HdfsPutExecutor")
    }

    if (!handler.checkExistence()) {
      LOG.error("data.yml file not exists!")
      System.err.println("data.yml file not exists")
      throw new Exception("data.yml file not exists")
    }

    val startTime = System.currentTimeMillis

    if (handler.handle())
      List(new ActionLog("HdfsPutExecutor", ResultType.PASS, "Done", System.currentTimeMillis - startTime))
    else
      List(new ActionLog("HdfsPutExecutor", ResultType.FAIL, "Oops", System.currentTimeMillis - startTime))
  }
}

class HdfsRmExecutor(baseDir: File, hdfsTargetDir: String, useKerberos: Boolean) {
  private val LOG: Logger = Logger.getLogger(getClass.getName)
  /**
   * Keytab path read only by loginFromKeytab.
   */
  private final val DEFAULT_HDFS_KEYTAB_FILE = "/etc/hdfs1/hdfs.keytab"

  /**
   * This Configuration is used only for the Kerberos login.
   */
  private val conf = new Configuration()

  val hdfsUtils = new HdfsUtils()

  /**
   * Trims the path and appends exactly one entry per call: PASS when delete returns true,
   * otherwise FAIL. Each entry is timed on its own.
   */
  def doHdfsRm(actionLogList: ArrayBuffer[ActionLog], hdfsTargetDir: String): Unit = {
    val startTime = System.currentTimeMillis
    if (hdfsUtils.delete(new Path(hdfsTargetDir.trim))) {
      println(hdfsTargetDir + " deleted")
      LOG.info(hdfsTargetDir + " deleted")
      actionLogList.append(new ActionLog("Hdfs delete operation", ResultType.PASS,
        "Done", System.currentTimeMillis() - startTime))
    } else {
      System.err.println("Something wrong happened, " + hdfsTargetDir + " is not deleted")
      LOG.error("Something wrong happened, " + hdfsTargetDir + " is not deleted")
      actionLogList.append(new ActionLog("Hdfs delete operation", ResultType.FAIL,
        "Oops", System.currentTimeMillis() - startTime))
    }
  }

  /**
   * The Kerberos login runs before initFileSystem, and an init failure throws instead of returning
   * a log.
   */
  def execute(): List[ActionLog] = {
    val actionLogList = new ArrayBuffer[ActionLog]()

    if (useKerberos)
      loginFromKeytab()

    if (!hdfsUtils.initFileSystem()) {
      LOG.error("Failed to initialize hdfs client instance in HdfsRmExecutor!")
      System.err.println("Failed to initialize hdfs client instance in HdfsRmExecutor")
      throw new Exception("Failed to initialize hdfs client instance in HdfsRmExecutor")
    }

    // For example, "/a, /b" gives two deletes, of "/a" and "/b", and two entries in order.
    if (hdfsTargetDir.contains(",")) {
      LOG.debug("Delete several hdfs files or directories")
      // delete several files or directories  in hdfs
      hdfsTargetDir.split(",").map(p => doHdfsRm(actionLogList, p.trim))
    } else {
      // delete one file or directory in hdfs
      LOG.debug("Delete one hdfs file or directory")
      doHdfsRm(actionLogList, hdfsTargetDir)
    }
    actionLogList.toList
  }

  def loginFromKeytab(): Unit = {
    // The principal comes from the local host name, so host "node1" gives "hdfs/node1@TDH".
    val principal = "hdfs" + "/" + InetAddress.getLocalHost.getHostName + "@TDH"
    LOG.info("Kerberos enabled, use principal: " + principal)

    conf.set("hadoop.security.authentication", "kerberos")
    // The configuration must be installed before loginUserFromKeytab so the login uses Kerberos
    // authentication.
    UserGroupInformation.setConfiguration(conf)
    UserGroupInformation.loginUserFromKeytab(principal, DEFAULT_HDFS_KEYTAB_FILE)
  }
}
