/*
 * Drives a Sqoop 2 server through one shared SqoopClient: it creates MySQL and HDFS links, joins
 * two links into a transfer job in either direction, runs a job while polling its status, and
 * deletes jobs and links by id. initClient must run first, since every other method uses the
 * client it stores. Link ids returned by the link methods feed the job methods, whose job id goes
 * to runJob; cleanJobs and cleanLinks take the same ids afterwards. Each create method returns the
 * server-assigned persistence id, or -1 when the save status cannot proceed.
 */
package io.zennenex.qa.executor.utils

import org.apache.log4j.Logger
import org.apache.sqoop.client.SqoopClient
import org.apache.sqoop.model.MSubmission

import scala.util.Random

class Sqoop2Utils {
  private final val LOG: Logger = Logger.getLogger(getClass.getName)
  private final val MYSQL_JDBC_DRIVER: String = "com.mysql.jdbc.Driver"
  /**
   * Because this seed is fixed, every new instance draws the same sequence of values for names and
   * creation users.
   */
  private final val RANDOM_SEED = 10000000

  /**
   * Null until initClient assigns it, so calling any other method first fails with a
   * NullPointerException.
   */
  private var sqoopClient: SqoopClient = _
  /**
   * Shared by all create methods; each creation draws two values, name then creation user, so the
   * values a link or job gets depend on how many creations came before it on this instance.
   */
  private val rand: Random = new Random(RANDOM_SEED)

  /**
   * Replaces any earlier client, so later calls talk to the server at the newest url.
   */
  def initClient(url: String) = {
    LOG.debug("Initialize new sqoop client")
    this.sqoopClient = new SqoopClient(url)
  }

  /**
   * Sets four inputs of the connector's link config (connection string, the fixed driver class,
   * user, password), then saves; the id is read from the link after saveLink, which is where it
   * gets assigned.
   */
  def generateMysqlLink(connectorId: Long,
                        mysqlConnection: String,
                        mysqlUser: String,
                        mysqlPassword: String): Long = {
    LOG.info("Creating mysql link")
    val link = sqoopClient.createLink(connectorId)
    link.setName(rand.nextLong().toString)
    link.setCreationUser(rand.nextLong().toString)

    val linkConfig = link.getConnectorLinkConfig
    // The password is masked here so it never reaches the debug log.
    LOG.debug("Mysql link config: mysql connection string: " + mysqlConnection + "\n" +
      "Mysql link config: mysql jdbc driver: " + MYSQL_JDBC_DRIVER + "\n" +
      "Mysql link config: mysql user name: " + mysqlUser + "\n" +
      "Mysql link config: mysql user password: ******")
    linkConfig.getStringInput("linkConfig.connectionString").setValue(mysqlConnection)
    linkConfig.getStringInput("linkConfig.jdbcDriver").setValue(MYSQL_JDBC_DRIVER)
    linkConfig.getStringInput("linkConfig.username").setValue(mysqlUser)
    linkConfig.getStringInput("linkConfig.password").setValue(mysqlPassword)

    val status = sqoopClient.saveLink(link)
    if (status.canProceed) {
      LOG.info("Mysql link created successfully, link id: " + link.getPersistenceId)
      link.getPersistenceId
    } else {
      LOG.error("Mysql link creation failed")
      -1
    }
  }

  /**
   * Same create-fill-save flow as generateMysqlLink, with the URI as the only input.
   */
  def generateHdfsLink(connectorId: Long,
                       hdfsUri: String): Long = {
    LOG.info("Creating hdfs link")
    val link = sqoopClient.createLink(connectorId)
    link.setName(rand.nextLong().toString)
    link.setCreationUser(rand.nextLong().toString)

    val linkConfig = link.getConnectorLinkConfig
    LOG.debug("Hdfs link config: hdfs uri: " + hdfsUri)
    linkConfig.getStringInput("linkConfig.uri").setValue(hdfsUri)

    val status = sqoopClient.saveLink(link)
    if (status.canProceed) {
      LOG.info("Hdfs link created successfully, link id: " + link.getPersistenceId)
      link.getPersistenceId
    } else {
      LOG.error("Hdfs link creation failed.")
      -1
    }
  }

  /**
   * fromLinkId should name the MySQL link and toLinkId the HDFS link, because the from-side inputs
   * set below are table settings and the to-side input is an output directory.
   */
  def createMysqlToHdfsJob(fromLinkId: Long,
                           toLinkId: Long,
                           mysqlDatabase: String,
                           mysqlTable: String,
                           hdfsDir: String,
                           partitionColumn: String): Long = {
    LOG.info("Creating mysql to hdfs job")
    val job = sqoopClient.createJob(fromLinkId, toLinkId)
    job.setName(rand.nextLong().toString)
    job.setCreationUser(rand.nextLong().toString)

    val fromJobConfig = job.getFromJobConfig
    LOG.debug("Mysql to hdfs job - fromJob config: mysql schema name: " + mysqlDatabase + "\n" +
      "                    fromJob config: mysql table name: " + mysqlTable + "\n" +
      "                    fromJob config: mysql partition column: " + partitionColumn)
    fromJobConfig.getStringInput("fromJobConfig.schemaName").setValue(mysqlDatabase)
    fromJobConfig.getStringInput("fromJobConfig.tableName").setValue(mysqlTable)
    fromJobConfig.getStringInput("fromJobConfig.partitionColumn").setValue(partitionColumn)

    val toJobConfig = job.getToJobConfig
    LOG.debug("Mysql to hdfs job - toJob config: hdfs output directory: " + hdfsDir)
    toJobConfig.getStringInput("toJobConfig.outputDirectory").setValue(hdfsDir)

    val status = sqoopClient.saveJob(job)
    if (status.canProceed) {
      LOG.info("Mysql to hdfs job created successfully, job id: " + job.getPersistenceId)
      job.getPersistenceId
    } else {
      LOG.error("Mysql to hdfs job creation failed")
      -1
    }
  }

  /**
   * Mirror of createMysqlToHdfsJob: the from side reads an HDFS input directory and the to side
   * writes a MySQL schema and table, so fromLinkId should be the HDFS link.
   */
  def createHdfsToMysqlJob(fromLinkId: Long,
                           toLinkId: Long,
                           mysqlDatabase: String,
                           mysqlTable: String,
                           hdfsInputPath: String): Long = {
    LOG.info("Creating Hdfs to mysql job")
    val job = sqoopClient.createJob(fromLinkId, toLinkId)
    job.setName(rand.nextLong().toString)
    job.setCreationUser(rand.nextLong().toString)

    val fromJobConfig = job.getFromJobConfig
    LOG.debug("Hdfs to mysql job - fromJob config: hdfs input directory: " + hdfsInputPath)
    fromJobConfig.getStringInput("fromJobConfig.inputDirectory").setValue(hdfsInputPath)

    val toJobConfig = job.getToJobConfig
    LOG.debug("Hdfs to mysql job - toJob config: mysql schema name: " + mysqlDatabase + "\n" +
      "                    toJob config: mysql table name: " + mysqlTable)
    toJobConfig.getStringInput("toJobConfig.schemaName").setValue(mysqlDatabase)
    toJobConfig.getStringInput("toJobConfig.tableName").setValue(mysqlTable)

    val status = sqoopClient.saveJob(job)
    if (status.canProceed) {
      LOG.info("Hdfs to mysql job created successfully, job id: " + job.getPersistenceId)
      job.getPersistenceId
    } else {
      LOG.error("Hdfs to mysql job creation failed")
      -1
    }
  }

  /**
   * Starts the job, pauses, then polls its status every 1800 ms until it stops running; returns
   * false on a failed start or when the final submission carries exception info, true otherwise.
   */
  def runJob(jobId: Long): Boolean = {
    LOG.info("Start to run job: " + jobId)
    var submission: MSubmission = sqoopClient.startJob(jobId)
    LOG.debug("Job: " + jobId + "started")
    try {
      LOG.debug("Wait 3 seconds, and check job status")
      Thread.sleep(1800)
    } catch {
      // An interrupt is only printed, so the method goes on to the status check without pausing
      // further.
      case e: InterruptedException =>
        e.printStackTrace()
    }
    // The status is read from the server again after each pause.
    submission = sqoopClient.getJobStatus(jobId)
    if (submission.getStatus.isFailure) {
      System.err.println("Job: " + jobId + " start failed")
      LOG.error("Job: " + jobId + " start failed")
      return false
    }
    // Progress is a fraction, so 0.4 logs as 40.0%; a progress of -1 ends the loop even while the
    // status still reads running.
    while (submission.getStatus.isRunning && submission.getProgress != -1) {
      LOG.debug("Progress: " + submission.getProgress * 100 + "%")
      println("Progress: " + submission.getProgress * 100 + "%")
      try {
        Thread.sleep(1800)
      } catch {
        case e: InterruptedException =>
          e.printStackTrace()
      }
      submission = sqoopClient.getJobStatus(jobId)
    }
    System.out.println("Hadoop job id :" + submission.getExternalId)
    System.out.println("Job link : " + submission.getExternalLink)
    LOG.info("Hadoop job id :" + submission.getExternalId)
    LOG.info("Job link : " + submission.getExternalLink)
    // A submission that finished without exception info counts as success here.
    if (submission.getExceptionInfo != null) {
      System.err.println("Job got exception: " + submission.getExceptionInfo)
      LOG.error("Job got exception: " + submission.getExceptionInfo + "\n" +
        submission.getExceptionStackTrace)
      false
    } else {
      println("Job: " + jobId + "completed")
      LOG.info("Job: " + jobId + "completed")
      true
    }
  }

  /**
   * Deletes in list order with no check of the result; an empty list does nothing.
   */
  def cleanJobs(jobIdList: List[Long]) = {
    LOG.info("Deleting sqoop2 jobs")
    jobIdList.foreach(jobId => {
      LOG.debug("Deleting sqoop2 job: " + jobId)
      sqoopClient.deleteJob(jobId)
    })
  }

  /**
   * Same loop as cleanJobs, for link ids.
   */
  def cleanLinks(linkIdList: List[Long]) = {
    LOG.info("Deleting sqoop2 links")
    linkIdList.foreach(linkId => {
      LOG.debug("Deleting sqoop2 link: " + linkId)
      sqoopClient.deleteLink(linkId)
    })
  }
}
