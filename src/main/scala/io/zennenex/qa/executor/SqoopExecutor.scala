/*
 * Runs sqoop as an external process with the command line taken from the sqoopArgs argument, and
 * reports the run as one ActionLog. When Kerberos is on, execute first runs kinit with a principal
 * picked by getActualPrincipal. Output and error lines are collected by cmdLogger into the out and
 * err buffers, which form the log message.
 */
package io.zennenex.qa.executor

import java.io.File

import io.zennenex.qa.player.{ActionLog, ResultType}
import org.apache.log4j.Logger

import scala.sys.process._

/** example sqoop action
  *{
  *"type": "sqoop",
  *"id": 123,
  *"args":{
  *"sqoopArgs": "import --connect jdbc:mysql://localhost:3306/default --table t1 --hive-import -m 1"
  *}
  *}
  **/

class SqoopExecutor(baseDir: File) extends Executor(baseDir) {
  final private val DEFAULT_SQOOP_KEYTAB_FILE = "/etc/sqoop/sqoop.keytab" // Default sqoop keytab file path

  final private val LOG = Logger.getLogger(this.getClass.getName)

  /**
   * Both buffers are filled line by line through cmdLogger and read once the command has finished.
   */
  private val out = new StringBuilder()
  private val err = new StringBuilder()
  val cmdLogger = ProcessLogger(
    o => out.append(o + "\n"),
    e => err.append(e + "\n"))

  override def execute(args: java.util.HashMap[String, String],
                       useHiveServer2: Boolean,
                       useKerberos: Boolean,
                       useLdap: Boolean,
                       principal: String): List[ActionLog] = {
    var result = ResultType.FAIL

    /**
      * Action parameters
      */
    val sqoopArgs: String = args.get("sqoopArgs")

    if (sqoopArgs == null) {
      LOG.error("Arguments of sqoop action cannot be null")
      System.err.println("Arguments of sqoop action cannot be null")
      return List[ActionLog](new ActionLog(args.toString, ResultType.ERROR, "Miss args", 0))
    }

    /**
      * Login to kerberos if kerberos is enabled in test cluster
      */
    if (useKerberos) {
      LOG.debug("Use "
        + DEFAULT_SQOOP_KEYTAB_FILE
        + "as default keytab file and "
        + "hdfs/"
        + getActualPrincipal(principal)
        + "as default principal")
      LOG.info("Execute command: " + "kinit sqoop/" + getActualPrincipal(principal) + DEFAULT_SQOOP_KEYTAB_FILE)
      // The Seq form passes each part as its own argument; kinit's exit code is not checked, so
      // sqoop runs whatever it returns.
      Seq("kinit", "sqoop/" + getActualPrincipal(principal), "-kt", DEFAULT_SQOOP_KEYTAB_FILE).!
    }

    /**
      * Execute sqoop command
      */

    // Only execute sqoop without a specific ENV now
    val start = System.currentTimeMillis()
    val cmd = "sqoop " + sqoopArgs
    LOG.info("Running command: " + cmd)
    // The string is split on whitespace into arguments, and only exit code 0 counts as PASS; any
    // other code stays FAIL.
    val retVal = cmd.!(cmdLogger)
    if (retVal == 0) {
      result = ResultType.PASS
      LOG.info(s"Shell script execution succeeded")
    } else {
      LOG.error(err)
      LOG.error(s"Shell script execution failed")
    }

    List[ActionLog](new ActionLog(cmd,
      result,
      "[stdout]\n" + out + "\n" + "[stderr]\n" + err,
      System.currentTimeMillis() - start))
  }

  /**
   * If the part before @ equals the local host name, e.g. node1@X on host node1, the result is
   * node1@TDH; otherwise the principal is returned unchanged, and null when the host name cannot
   * be resolved.
   */
  def getActualPrincipal(principal: String): String = {
    import java.net.InetAddress
    import java.net.UnknownHostException
    var hostname: String = null
    try {
      hostname = InetAddress.getLocalHost.getHostName
      if (principal.split("@")(0) == hostname) {
        hostname + "@TDH"
      } else {
        principal
      }
    } catch {
      case e: UnknownHostException =>
        System.err.println("Unknown Host Exception when getting localhost name")
        LOG.error("Unknown Host Exception when getting localhost name", e)
        null
    }
  }
}
