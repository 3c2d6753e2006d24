/*
 * Runs a scripted sequence of ZooKeeper znode operations and reports each one as a timed
 * ActionLog. execute reads the "operation" argument and loads the quorum address from conf.xml. It
 * can log in from a Kerberos keytab, then opens a ZookeeperUtils client. parseOperation turns a
 * string such as "create(/a,x);get(/a)" into ZookeeperOperation records, and execute runs them in
 * order, mapping each client result to PASS or FAIL. An unknown operation name or a failed client
 * start throws an exception instead of returning logs.
 */
package io.zennenex.qa.executor

import java.io.File
import java.util

import scala.collection.mutable
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.hadoop.security.UserGroupInformation
import org.apache.log4j.Logger
import io.zennenex.qa.executor.utils.ZookeeperUtils
import io.zennenex.qa.player.{ActionLog, ResultType}
import scala.beans.BeanProperty

class ZookeeperExecutor(baseDir: File) extends Executor(baseDir) {

  final private val LOG: Logger = Logger.getLogger(this.getClass.getName)
  final private val ZOOKEEPER_KEYTAB_FILE = "/etc/zookeeper1/zookeeper.keytab"

  /**
   * These constants are matched in execute. The `this.` prefix in each case makes Scala compare
   * against the constant, where a bare lowercase name would bind any value. Matching is exact and
   * case-sensitive, so "LS" reaches the default case and throws.
   */
  final private val ZNODE_LS_OPERATION = "ls"
  final private val ZNODE_CREATE_OPERATION = "create"
  final private val ZNODE_SET_OPERATION = "set"
  final private val ZNODE_GET_OPERATION = "get"
  final private val ZNODE_DELETE_OPERATION = "delete"

  /**
   * Returns one ActionLog per parsed operation, in input order. If the "operation" key is absent,
   * it returns a single ERROR log before reading configuration or touching ZooKeeper.
   */
  override def execute(args: util.HashMap[String, String], useHiveServer2: Boolean, useKerberos: Boolean, useLdap: Boolean, principal: String): List[ActionLog] = {

    // Get Parameters
    if (args.get("operation") == null) {
      // The whole argument map becomes the log's name, so the caller can see what was passed.
      return List[ActionLog](new ActionLog(args.toString, ResultType.ERROR, "Miss args", 0))
    }
    val operation = args.get("operation")
    LOG.debug("Operations are: " + operation)

    // Load configuration file
    val conf: Configuration = new Configuration()
    // A Hadoop Path with no scheme is resolved against the local working directory, so conf.xml
    // must sit where the process starts.
    conf.addResource(new Path("conf.xml"))
    LOG.debug("Load configuration file: conf.xml")

    // ZookeeperQuorum
    val zkQuorum = conf.get("zookeeper.quorum")

    // Kerberos Authentication
    if (useKerberos) {
      // With host "node1" this yields "zookeeper/node1@TDH". If the host name cannot be resolved,
      // getLocalHostName returns null and the string contains "null".
      val principal = "zookeeper" + "/" + getLocalHostName + "@TDH"
      LOG.info(s"Kerberos enabled, use principal: " + principal)
      conf.set("hadoop.security.authentication", "kerberos")
      // setConfiguration must run before loginUserFromKeytab so that UserGroupInformation sees the
      // kerberos authentication mode set just above.
      UserGroupInformation.setConfiguration(conf)
      UserGroupInformation.loginUserFromKeytab(principal, ZOOKEEPER_KEYTAB_FILE)
    }

    val zkUtils = new ZookeeperUtils(zkQuorum)
    if (zkUtils.init()) {

      // Operation
      var operationResultBoolean: Boolean = false
      // These vars are shared by all cases, but every branch assigns its result before reading it,
      // so no value carries over from one operation to the next.
      var operationResultString: String = ""
      var operationResult: ResultType.Value = ResultType.PASS
      val actionLogList = mutable.ArrayBuffer[ActionLog]()

      // ls,create,set,get,delete
      val zkOperationList = parseOperation(operation)
      // Operations run in sequence; a failed one is logged as FAIL and later ones still run. The
      // client is closed however the loop ends.
      try for (zkOperation <- zkOperationList) {
        zkOperation.getOperationName() match {
          case this.ZNODE_LS_OPERATION =>
            println("Zookeeper Operation: " + zkOperation.getOperationName() + " znode")
            val tmpArgsList = zkOperation.getOperationArgs()
            // The duration recorded in the ActionLog covers only the client call and the logging
            // that follows, in milliseconds.
            val timestamp = System.currentTimeMillis()
            // Arguments come unchecked from parseOperation. A create or set with only one argument
            // throws ArrayIndexOutOfBoundsException at index 1, which ends the loop; the finally
            // block still closes the client.
            operationResultBoolean = zkUtils.ls(tmpArgsList(0))
            if (operationResultBoolean) {
              LOG.info("Zookeeper operation: ls success")
              operationResult = ResultType.PASS
            }
            else {
              LOG.error("Zookeeper operation: ls failed")
              operationResult = ResultType.FAIL
            }
            actionLogList += new ActionLog("Zookeeper Operation: ls", operationResult, "Done", System.currentTimeMillis() - timestamp)
          case this.ZNODE_CREATE_OPERATION =>
            println("Zookeeper Operation: " + zkOperation.getOperationName() + " znode")
            val tmpArgsList = zkOperation.getOperationArgs()
            val timestamp = System.currentTimeMillis()
            operationResultString = zkUtils.create(tmpArgsList(0), tmpArgsList(1))
            /*
             * create counts as successful when the returned path equals the requested one. A
             * failed create returns null, which counts as a failure.
             */
            if (tmpArgsList(0).equals(operationResultString)) {
              LOG.info("Zookeeper operation: create success")
              operationResult = ResultType.PASS
            }
            else {
              LOG.error("Zookeeper operation: create failed")
              operationResult = ResultType.FAIL
            }
            actionLogList += new ActionLog("Zookeeper Operation: create", operationResult, "Done", System.currentTimeMillis() - timestamp)
          case this.ZNODE_GET_OPERATION =>
            println("Zookeeper Operation: " + zkOperation.getOperationName() + " znode")
            val tmpArgsList = zkOperation.getOperationArgs()
            val timestamp = System.currentTimeMillis()
            operationResultString = zkUtils.get(tmpArgsList(0))
            /*
             * A null operationResultString means the get failed.
             */
            if (operationResultString == null) {
              LOG.error("Zookeeper operation: get failed")
              operationResult = ResultType.FAIL
            }
            else {
              LOG.info("Zookeeper operation: get success")
              operationResult = ResultType.PASS
            }
            actionLogList += new ActionLog("Zookeeper Operation: get", operationResult, "Done", System.currentTimeMillis() - timestamp)
          case this.ZNODE_SET_OPERATION =>
            println("Zookeeper Operation: " + zkOperation.getOperationName() + " znode")
            val tmpArgsList = zkOperation.getOperationArgs()
            val timestamp = System.currentTimeMillis()
            operationResultBoolean = zkUtils.set(tmpArgsList(0), tmpArgsList(1))
            if (operationResultBoolean) {
              LOG.info("Zookeeper operation: set success")
              operationResult = ResultType.PASS
            }
            else {
              LOG.error("Zookeeper operation: set failed")
              operationResult = ResultType.FAIL
            }
            actionLogList += new ActionLog("Zookeeper Operation: set", operationResult, "Done", System.currentTimeMillis() - timestamp)
          case this.ZNODE_DELETE_OPERATION =>
            println("Zookeeper Operation: " + zkOperation.getOperationName() + " znode")
            val tmpArgsList = zkOperation.getOperationArgs()
            val timestamp = System.currentTimeMillis()
            operationResultBoolean = zkUtils.delete(tmpArgsList(0))
            if (operationResultBoolean) {
              LOG.info("Zookeeper operation: delete success")
              operationResult = ResultType.PASS
            }
            else {
              LOG.error("Zookeeper operation: delete failed")
              operationResult = ResultType.FAIL
            }
            actionLogList += new ActionLog("Zookeeper Operation: delete", operationResult, "Done", System.currentTimeMillis() - timestamp)
          case _ =>
            System.err.println("Wrong zookeeper operation name or operation not supported yet: " + zkOperation.getOperationName())
            LOG.error("Wrong zookeeper operation name or operation not supported yet: " + zkOperation.getOperationName())
            // Throwing here skips the remaining operations and discards the logs gathered so far,
            // unlike a FAIL result, which lets the loop continue.
            throw new Exception("Wrong zookeeper operation name or operation not supported yet: " + zkOperation.getOperationName())
        }
      } finally zkUtils.close()

      // Reached only when every operation matched a known name, so the list has exactly one entry
      // per parsed operation.
      return actionLogList.toList
    }
    else {
      System.err.println("Failed to initialize zookeeper client instance!")
      LOG.error("Failed to initialize zookeeper client instance")
      throw new Exception("Failed to initialize zookeeper client instance")
    }
  }

  /**
   * Returns null instead of throwing when the local host cannot be resolved; the error is printed
   * and logged first.
   */
  def getLocalHostName: String = {
    var hostname: String = null
    try {
      hostname = java.net.InetAddress.getLocalHost.getHostName
    }
    catch {
      case e: java.net.UnknownHostException => {
        e.printStackTrace()
        LOG.error("Unknown Host Exception when get local hostname", e)
      }
    }
    return hostname
  }

  def parseOperation(operation: String): List[ZookeeperOperation] = {
    val operationList = mutable.ArrayBuffer[ZookeeperOperation]()
    val primitiveOperationList = operation.split(";")
    for (primitiveOperation <- primitiveOperationList) {
      val tmpOperationName = primitiveOperation.trim.split("\\(")(0)
      val tmpString = primitiveOperation.trim.split("\\(")(1)
      // Removes the last character on the assumption that it is ")". Any value containing "," is
      // split into separate arguments.
      val tmpOperationArgs = tmpString.substring(0, tmpString.length - 1).split(",")
      val tmpZookeeperOperation = new ZookeeperOperation
      tmpZookeeperOperation.setOperationName(tmpOperationName)
      tmpZookeeperOperation.setOperationArgs(tmpOperationArgs)
      operationList += tmpZookeeperOperation
    }
    return operationList.toList
  }

  class ZookeeperOperation {

    @BeanProperty var operationName: String = ""
    @BeanProperty var operationArgs: Array[String] = Array()

    override def toString: String = s"Operation Name: $operationName\nOperation Arguments: $operationArgs"
  }

}
