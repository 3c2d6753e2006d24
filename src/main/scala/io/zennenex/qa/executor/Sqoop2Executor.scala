/*
 * Runs one or more Sqoop2 transfers between MySQL and HDFS as a test action and reports each run
 * as an ActionLog. execute reads the transfer keys from the args map and the server, MySQL and
 * HDFS settings from conf.xml. It optionally logs in through Kerberos, then creates one MySQL link
 * and one HDFS link through Sqoop2Utils. parseOperation splits the operation string into
 * Sqoop2Operation units, and each unit creates, records and runs one job in its direction.
 * Recorded link and job ids go back to Sqoop2Utils in a finally block, so cleanup runs on success,
 * early return or exception.
 */
package io.zennenex.qa.executor

import java.io.File

import io.zennenex.qa.executor.utils.Sqoop2Utils
import io.zennenex.qa.player.{ActionLog, ResultType}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.hadoop.security.UserGroupInformation
import org.apache.log4j.Logger

import scala.beans.BeanProperty
import scala.collection.mutable.ArrayBuffer

/**
  * Mysql->hdfs example:
  * Arguments:
  * {
  * "operation": "mysql->hdfs",
  * "fromDatabase": "cdhmysqltest",
  * "fromTable": "tableMysqlToHdfsTestToHdfs",
  * "hdfsOutputDir": "/user/test/",
  * "fromTablePartitionName": ""
  * }
  *
  *
  * Hdfs->mysql example:
  * Arguments:
  * {
  * "operation": "hdfs->mysql",
  * "toDatabase": "cdhmysqltest",
  * "toTable": "tableHdfsTestToMysql",
  * "hdfsInputDir": "/user/test/"
  * }
  */
class Sqoop2Executor(baseDir: File) extends Executor(baseDir) {
  final private val LOG = Logger.getLogger(this.getClass.getName)

  final private val TYPE_MYSQL_TO_HDFS = "mysql->hdfs"
  final private val TYPE_HDFS_TO_MYSQL = "hdfs->mysql"
  /**
   * Connector ids handed to Sqoop2Utils when the MySQL and HDFS links are created; they are fixed
   * here and not read from conf.xml.
   */
  final private val MYSQL_LINK_CONNECTOR_ID = 1
  final private val HDFS_LINK_CONNECTOR_ID = 2
  /**
   * Keytab for the Kerberos login in execute, paired with a principal built from the local host
   * name.
   */
  final private val SQOOP_KEYTAB_FILE = "/etc/sqoop2/sqoop2.keytab"

  override def execute(args: java.util.HashMap[String, String],
                       useHiveServer2: Boolean,
                       useKerberos: Boolean,
                       useLdap: Boolean,
                       principal: String): List[ActionLog] = {

    // Only the operation key is checked up front; the direction-specific keys below may be null
    // and are passed to Sqoop2Utils as they are.
    if (args.get("operation") == null) {
      return List[ActionLog](new ActionLog(args.toString, ResultType.ERROR, "Miss args", 0))
    }

    /**
      * Action parameters
      */
    val operation: String = args.get("operation")
    // Every key is read whatever the operation, so a chained string such as
    // "mysql->hdfs;hdfs->mysql" draws both sets from the same map.
    val mysqlFromDatabase: String = args.get("fromDatabase") // Mysql->Hdfs only
    val mysqlFromTable: String = args.get("fromTable") // Mysql->Hdfs only
    val hdfsOutputDir: String = args.get("hdfsOutputDir") // Mysql->Hdfs only
    val fromTablePartitionName: String = args.get("fromTablePartitionName") // Mysql->Hdfs only
    val mysqlToDatabase: String = args.get("toDatabase") // Hdfs->Mysql only
    val mysqlToTable: String = args.get("toTable") // Hdfs->Mysql only
    val hdfsInputDir: String = args.get("hdfsInputDir") // Hdfs->Mysql only

    /**
      * Get parameters from configuration file
      */
    val conf = new Configuration
    // Hadoop reads a Path resource as a local file, so conf.xml is resolved against the process
    // working directory rather than the classpath.
    conf.addResource(new Path("conf.xml"))
    LOG.debug("Loading configuration file: conf.xml")
    val sqoopServerUrl: String = conf.get("sqoop2.server.url") // Sqoop2 server url
    val inceptorMetastore: String = conf.get("inceptor.metastore") // Host that contains inceptor metastore
    val mysqlUser: String = conf.get("mysql.user") // Username of mysql
    val mysqlPassword: String = conf.get("mysql.password") // Password of mysql
    val mysqlConnection: String = "jdbc:mysql://" + inceptorMetastore + ":3306/default" // Connection string of mysql
    val hdfsUri: String = conf.get("hdfs.uri") // Hdfs path
    LOG.debug("Sqoop2 Parameters:\n"
      + "Sqoop2 operation: " + operation + "\n"
      + "Sqoop server url: " + sqoopServerUrl + "\n"
      + "Inceptor metastore: " + inceptorMetastore + "\n"
    )

    /**
      * Define variables
      */
    var actionLogList = new ArrayBuffer[ActionLog]()
    val sqoop2Utils = new Sqoop2Utils()

    /**
      * Login kerberos if enabled
      */
    if (useKerberos) {
      // The principal comes from the local host name, e.g. host node1 gives sqoop2/node1@TDH; the
      // principal parameter of execute is not used here.
      val kerberosPrincipal = "sqoop2/" + getLocalHostName + "@TDH"
      LOG.info("Kerberos is enabled, use principal: " + kerberosPrincipal)
      // Authentication must be set on conf before setConfiguration so that UserGroupInformation
      // uses Kerberos for the keytab login that follows.
      conf.set("hadoop.security.authentication", "kerberos")
      UserGroupInformation.setConfiguration(conf)
      UserGroupInformation.loginUserFromKeytab(kerberosPrincipal, SQOOP_KEYTAB_FILE)
    }

    /**
      * Init sqoop client
      */
    sqoop2Utils.initClient(sqoopServerUrl)

    /**
      * Create sqoop links
      */
    val mysqlLinkId = sqoop2Utils.generateMysqlLink(MYSQL_LINK_CONNECTOR_ID, mysqlConnection, mysqlUser, mysqlPassword)
    val hdfsLinkId = sqoop2Utils.generateHdfsLink(HDFS_LINK_CONNECTOR_ID, hdfsUri)
    // Check if links are successfully created
    if (mysqlLinkId == -1 || hdfsLinkId == -1) {
      // A -1 from either link call ends the action with a single ERROR entry, before any operation
      // is parsed or any job is created.
      System.err.println("Something wrong when creating links, abort")
      LOG.error("Something wrong when creating links, abort")
      actionLogList.append(new ActionLog("Creating sqoop links", ResultType.ERROR, "Oops", 0))
      return actionLogList.toList
    }

    /**
      * Parse operations
      */
    val operationList = parseOperation(operation)

    /**
      * Create sqoop jobs
      */
    val sqoopLinkList = new ArrayBuffer[Long]()
    // Ids are recorded as soon as they are known so the finally block can delete them; both links
    // are added before the try so they are cleaned even if the first unit fails.
    val sqoopJobList = new ArrayBuffer[Long]()
    sqoopLinkList.append(mysqlLinkId)
    sqoopLinkList.append(hdfsLinkId)
    // The links and jobs made are cleaned however the operations end.
    try operationList.foreach { sqoopOperation =>
      // Matching uses the trimmed text of each unit; an unrecognized type throws after earlier
      // units have already run, and the finally block still cleans up what was recorded.
      sqoopOperation.getOperationType match {
        case TYPE_MYSQL_TO_HDFS =>
          val jobId = sqoop2Utils.createMysqlToHdfsJob(mysqlLinkId,
            hdfsLinkId,
            mysqlFromDatabase,
            mysqlFromTable,
            hdfsOutputDir,
            fromTablePartitionName
          )
          // A -1 job id stops the whole loop; the return inside foreach leaves execute through the
          // try, so cleanup still runs and later units never start.
          if (jobId == -1) {
            System.err.println("Something wrong when create mysql->hdfs job, abort")
            LOG.error("Something wrong when create mysql->hdfs job, abort")
            actionLogList.append(new ActionLog("Create sqoop mysql->hdfs job", ResultType.ERROR, "Oops", 0))
            return actionLogList.toList
          }
          // Recorded before running so the job is cleaned whether runJob succeeds or not.
          sqoopJobList.append(jobId)

          // Start count time
          var timestamp = System.currentTimeMillis()

          // Run sqoop job
          if (sqoop2Utils.runJob(jobId)) {
            // The duration covers runJob only, not job creation; a false result is logged as FAIL,
            // unlike the ERROR used for setup problems.
            actionLogList.append(new ActionLog("Run mysql->hdfs job", ResultType.PASS, "OK", System.currentTimeMillis()
              - timestamp))
          } else {
            actionLogList.append(new ActionLog("Run mysql->hdfs job", ResultType.FAIL, "OK", System.currentTimeMillis()
              - timestamp))
          }
        case TYPE_HDFS_TO_MYSQL =>
          // Same steps as the mysql->hdfs branch, with the HDFS link as source and the MySQL link
          // as destination.
          val jobId = sqoop2Utils.createHdfsToMysqlJob(hdfsLinkId,
            mysqlLinkId,
            mysqlToDatabase,
            mysqlToTable,
            hdfsInputDir
          )
          if (jobId == -1) {
            System.err.println("Something wrong when create hdfs->mysql job, abort")
            LOG.error("Something wrong when create hdfs->mysql job, abort")
            actionLogList.append(new ActionLog("Create sqoop hdfs->mysql job", ResultType.ERROR, "Oops", 0))
            return actionLogList.toList
          }
          sqoopJobList.append(jobId)

          // Start count time
          val timestamp = System.currentTimeMillis()

          // Run sqoop job
          if (sqoop2Utils.runJob(jobId)) {
            actionLogList.append(new ActionLog("Run hdfs->mysql job", ResultType.PASS, "OK", System.currentTimeMillis()
              - timestamp))
          } else {
            actionLogList.append(new ActionLog("Run hdfs->mysql job", ResultType.FAIL, "OK", System.currentTimeMillis()
              - timestamp))
          }
        case _ =>
          System.err.println("Wrong job name or job not supported yet: " + sqoopOperation.getOperationType)
          LOG.fatal("Wrong job name or job not supported yet: " + sqoopOperation.getOperationType)
          throw new Exception("Wrong job name or job not supported yet: " + sqoopOperation.getOperationType)
      }
    } finally {
      /**
        * Clean links and jobs
        */
      sqoop2Utils.cleanLinks(sqoopLinkList.toList)
      sqoop2Utils.cleanJobs(sqoopJobList.toList)
    }

    /**
      * Return the action log
      */
    actionLogList.toList
  }

  /**
   * Splits on semicolons and trims each piece, keeping order and duplicates; e.g. " mysql->hdfs ;
   * hdfs->mysql" gives mysql->hdfs then hdfs->mysql. A trailing semicolon adds no unit, while an
   * empty string yields one unit with empty type, which the default case of execute rejects.
   */
  def parseOperation(operation: String): List[Sqoop2Operation] = {
    val operationList = new ArrayBuffer[Sqoop2Operation]()
    val primitiveOperationList = operation.split(";")
    primitiveOperationList.foreach { primitiveOperation =>
      val tmpSqoop2Operation = new Sqoop2Operation
      tmpSqoop2Operation.setOperationType(primitiveOperation.trim)
      operationList.append(tmpSqoop2Operation)
    }
    operationList.toList
  }

  /**
    * Class for every mini sqoop operation unit
    */
  class Sqoop2Operation {
    /**
     * BeanProperty generates the getOperationType and setOperationType pair that parseOperation
     * and execute call.
     */
    @BeanProperty var operationType: String = ""
  }

  /**
    * Get local hostname
    *
    * @return local hostname, or null if it cannot be resolved
    */
  def getLocalHostName: String = {
    import java.net.InetAddress
    import java.net.UnknownHostException
    try
      InetAddress.getLocalHost.getHostName
    catch {
      // Only UnknownHostException is caught; its trace goes both to standard error and to the log
      // before null is returned.
      case e: UnknownHostException =>
        e.printStackTrace()
        LOG.error("Unknown Host Exception when get local hostname", e)
        null
    }
  }

}
