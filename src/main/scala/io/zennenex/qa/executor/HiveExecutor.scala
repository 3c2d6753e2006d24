/*
 * Runs SQL files against a Hive or HiveServer2 endpoint and turns each file's outcome into an
 * ActionLog, optionally saving query results and checking them against reference avro files.
 * execute reads its options from the args map and conf.xml, builds one JDBC URL, and expands each
 * comma-separated source into a sorted list of SQL files. Each file goes through HiveUtils.run,
 * then through doVerify when verification is on. Each file adds one parent log holding the
 * per-statement logs as children. When verification is on, a JUnit XML report of all logs is also
 * written.
 */
package io.zennenex.qa.executor

import java.io.{File, FilenameFilter}
import java.util

import io.zennenex.qa.executor.utils.HiveUtils
import io.zennenex.qa.player.{ResultType, ActionLog, SuiteRunner, Utils}
import io.zennenex.qa.verify.Verify
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.log4j.Logger

import scala.collection.mutable.ArrayBuffer
import scala.sys.process._

/**
 * baseDir is the root for every relative path used here: SQL sources, the conf file, the reference
 * directory and the result tree.
 */
class HiveExecutor(baseDir: File) extends Executor(baseDir) {
  private val LOG = Logger.getLogger(this.getClass.getName)

  /**
   * Only logged here; the second name is chosen when HiveServer2 is requested.
   */
  final val HIVE_DRIVER = "org.apache.hadoop.hive.jdbc.HiveDriver"
  final val HIVE_DRIVER_2 = "org.apache.hive.jdbc.HiveDriver"

  /**
   * Reads the args keys src (required), mode, conf, database, reference, times, closeConnection,
   * verify and genResultFile. If src is missing, it returns a single ERROR log without running
   * anything.
   */
  override def execute(args: util.HashMap[String, String], useHiveServer2: Boolean, useKerberos: Boolean, useLdap: Boolean, principal: String): List[ActionLog] = {
    val hiveUtils = new HiveUtils
    var executeMode = args.get("mode")
    var driver = HIVE_DRIVER
    var conn = ""
    val sqlSrc = args.get("src")
    var confFile = args.get("conf")
    var database = args.get("database")
    var needVerify = false
    var genResultFile = false
    var reference = args.get("reference")
    var useLocalMode = false
    var timeDate = ""
    var timeTimestamp = ""
    var resultFileName = ""
    var refBase = baseDir.getAbsolutePath + "/reference/"
    var resultDir: File = null
    val sqlFileList = new ArrayBuffer[String]

    // The ldap.user and ldap.password read from conf.xml may be null; they are checked only when
    // HiveServer2 with LDAP is used.
    val conf = new Configuration()
    conf.addResource(new Path("conf.xml"))
    val user = conf.get("ldap.user")
    val password = conf.get("ldap.password")

    // The INCEPTOR_SERVER environment variable, when set, overrides inceptor.server from conf.xml.
    val hiveServer =
      if (System.getenv("INCEPTOR_SERVER") == null) conf.get("inceptor.server") else System.getenv("INCEPTOR_SERVER")

    if (sqlSrc == null) {
      return List[ActionLog](new ActionLog(args.toString, ResultType.ERROR, "Miss args", 0))
    }
    if (executeMode == null) {
      executeMode = "cluster"
    }
    if (useHiveServer2) {
      driver = HIVE_DRIVER_2
    }

    var times: Int = 1
    if (args.containsKey("times")) {
      // A non-numeric value makes toInt throw NumberFormatException before any SQL runs.
      times = args.get("times").toInt
    }
    LOG.info("times " + times)

    var closeConnection: Boolean = true
    if (args.containsKey("closeConnection")) {
      closeConnection = args.get("closeConnection").toBoolean
    }

    if (useHiveServer2 && useKerberos && !useLdap) {
      conn = "jdbc:hive2://" + hiveServer + ":10000/default;principal=hive/" + principal
      LOG.info("Using Jdbc Connection: " + conn)
    } else if (useHiveServer2 && useLdap) {
      conn = "jdbc:hive2://" + hiveServer + ":10000/default"
      LOG.info("Using Jdbc Connection: " + conn)
    } else if (useHiveServer2) {
      conn = "jdbc:hive2://" + hiveServer + ":10000/default"
      LOG.info("Using Jdbc Connection: " + conn)
    } else {
      conn = "jdbc:hive://" + hiveServer + ":10000/default"
      LOG.info("Using Jdbc Connection: " + conn)
    }

    // Any mode other than exactly "local", including the default "cluster", leaves local mode off.
    if (executeMode.equals("local")) {
      useLocalMode = true
    }
    if (useHiveServer2 && useLdap) {
      if (user == null || user.isEmpty || password == null || password.isEmpty) {
        println("If hive server2 is enabled,and ldap is  enabled , username and password is required!")
        throw new Exception("If hive server2 is enabled,and ldap is  enabled , username and password is required!")
      }
    }
    if (confFile == null) {
      confFile = ""
    }
    if (database == null) {
      database = ""
    }
    // Scala == on strings compares values, so only the exact text "true" turns these flags on.
    if (args.get("verify") == "true") {
      needVerify = true
    }
    if (args.get("genResultFile") == "true") {
      genResultFile = true
    }
    // Verification reads the saved result file, so asking for it forces result files to be
    // written.
    if (needVerify) {
      genResultFile = true
    }
    if (reference == null) {
      reference = ""
    }

    val list = new ArrayBuffer[ActionLog]
    // This is shared by every file of every source. Without verification it is only ever set to
    // FAIL, so once a file fails, every later file's log also reports FAIL. With verification,
    // each file overwrites it.
    var totalResult = ResultType.PASS

    LOG.info("Use Mode: " + executeMode)
    LOG.info("Sql sources are: " + sqlSrc)
    if (useHiveServer2 && useLdap) {
      LOG.info("Use hive server2 with LDAP")
      LOG.info("Hive server ldap  user name: " + user)
      LOG.info("Hive server ldap  pass word: ******")
    }
    else if (useHiveServer2 && useKerberos) {
      LOG.info("USe hive server2 with Kerberos")
      LOG.info("Kerberos principal: hive/" + principal)
    } else {
      LOG.info("Use hive server without security")
    }
    LOG.debug("JDBC driver: " + driver)
    LOG.debug("JDBC connection: " + conn)
    if (!confFile.isEmpty) {
      LOG.debug("Use configuration file: " + confFile)
    }
    if (!database.isEmpty) {
      LOG.debug("Use database: " + database)
    }
    if (genResultFile) {
      LOG.info("In this sql stage, result files will be generated")
    } else {
      LOG.info("In this sql stage, will not generate result files")
    }
    if (needVerify) {
      LOG.info("In this sql stage, result verification is needed")
      if (reference.isEmpty) {
        LOG.info("In this sql stage, reference directory is not specified, use " + baseDir + "/reference as default")
      } else {
        LOG.info("In this sql stage, reference directory is " + reference)
      }
    } else {
      LOG.info("In this sql stage, result verification is not needed")
    }

    // Both stamps are taken once, so every source in this call writes under the same
    // result/<YYYY-MM-DD>/<HH-MM-SS> tree.
    timeDate = "date +%F".!!.trim
    timeTimestamp = "date +%H-%M-%S".!!.trim
    val sqlSrcList = sqlSrc.split(',')

    //For each sql file or directory
    var sqlActionLogs: List[ActionLog] = List[ActionLog]()
    for (i <- 0 until sqlSrcList.length) {
      // The buffer is reused, so it is cleared before each source.
      sqlFileList.clear()
      val sqlFileOrDir = sqlSrcList(i).trim
      val fileHandler = new File(baseDir + "/" + sqlFileOrDir)
      // A fresh Verify is made per source; the ignoreSql system property sets its ignoreSQL flag.
      val verify = new Verify

      if (System.getProperty("ignoreSql") == "true") {
        verify.ignoreSQL = true
      }

      var verificationInfo: io.zennenex.qa.verify.VerificationInfo = null
      // Both variables live for the whole source, so a file's verification state carries into the
      // next file of that source.
      var verifyResult = ResultType.FAIL
      if (fileHandler.isDirectory) {
        //If a directory, then get all the files
        val filter = new FilenameFilter {
          override def accept(dir: File, name: String): Boolean = name.endsWith(".sql") || name.endsWith(".ql")
        }
        // Only .sql and .ql entries directly inside the directory are taken, in lexicographic
        // order, with no recursion into subdirectories.
        fileHandler.list(filter).sortWith(_ < _).map(p => (sqlFileList.append(baseDir.getAbsolutePath + "/" + sqlFileOrDir + "/" + p)))

        //Result directory for current sql directory
        val src = if (sqlFileOrDir.contains("/")) sqlFileOrDir.split("/").last else sqlFileOrDir

        // Results go under the source's last path segment, e.g. suites/q1 gives
        // result/<date>/<time>/q1.
        resultDir = new File(baseDir + "/result/" + timeDate + "/" + timeTimestamp + "/" + src)
      } else {

        //Or add current sql file into the fileList
        sqlFileList.append(baseDir.getAbsolutePath + "/" + sqlFileOrDir)
        // A single file's result goes straight into the timestamp directory.
        resultDir = new File(baseDir + "/result/" + timeDate + "/" + timeTimestamp)
      }

      if (genResultFile) {
        resultDir.mkdirs()
        LOG.info("Result of " + sqlFileOrDir + " will be stored in " + resultDir)
        println("Result of " + sqlFileOrDir + " will be stored in " + resultDir)
      }

      sqlFileList.foreach(file => {

        val sqlFileName = file.split("/").last
        // The result file takes the SQL file's name inside resultDir. It is an empty string when
        // results are not generated.
        resultFileName = if (genResultFile) resultDir + "/" + sqlFileName else ""
        LOG.info("Now running: " + file)
        println("Now running: " + file)
        //Execute sql file
        if (confFile.isEmpty) {

          // An empty conf path is passed through as is; a non-empty one is resolved against
          // baseDir.
          sqlActionLogs = hiveUtils.run(file, confFile, useHiveServer2, useKerberos, useLdap, useLocalMode, conn, user, password, database, resultFileName, times, closeConnection)
        } else {
          sqlActionLogs = hiveUtils.run(file, baseDir.getAbsolutePath + "/" + confFile, useHiveServer2, useKerberos, useLdap, useLocalMode, conn, user, password, database, resultFileName, times, closeConnection)
        }

        //Do verification if necessary
        if (needVerify) {
          // The default is baseDir/reference/. A given reference is resolved against baseDir. The
          // reference for a.sql is <refBase>/a.sql.avro.
          if (!reference.isEmpty) {
            refBase = baseDir.getAbsolutePath + "/" + reference
          }
          verificationInfo = doVerify(resultFileName, refBase + "/" + sqlFileName + ".avro", verify)
          verifyResult = verificationInfo.getResult
        }

        // The parent log's time is the sum of its children's times.
        var totalTime: Long = 0
        for (sql <- sqlActionLogs) {
          totalTime += sql.timeTaken
        }

        if (needVerify) {
          totalResult = verifyResult
        } else if (sqlActionLogs.count(x => x.result != ResultType.PASS) == 0) {
          LOG.info("This hive stage passed")
        } else {
          totalResult = ResultType.FAIL
          LOG.info("This hive stage failed since some errors occurred")
        }

        val verificationOutput =
          // The output is read and then cleared, so the next file's log does not repeat earlier
          // text. Without verification, the output stays empty.
          if (verificationInfo == null) "" else verificationInfo.getStdout.toString() + "\n" + verificationInfo.getStderr
        if (verificationInfo != null) {
          verificationInfo.clearStderr()
          verificationInfo.clearStdout()
        }
        //Add ActionLog
        val sqlLog = new ActionLog(sqlFileName, totalResult, verificationOutput, totalTime)
        sqlLog.children = sqlActionLogs
        list += sqlLog
      })
    }
    val logList = list.toList
    if (needVerify) {
      // The report goes to JUNIT_REPORT_DIR when it is set and non-empty, otherwise to baseDir.
      val logDir = {
        val tmp = System.getenv("JUNIT_REPORT_DIR")
        if (tmp != null && !tmp.isEmpty) tmp else baseDir.getAbsolutePath
      }
      val caseName =
        // The case name is the baseDir name, plus _<alias> when the args carry a case alias. The
        // file is <caseName>_<formatted src>.xml.
        if (args.get(SuiteRunner.CASE_ALIAS_KEY) == null) baseDir.getName else baseDir.getName + "_" + args.get(SuiteRunner.CASE_ALIAS_KEY)
      Utils.writeJunitReport(caseName, new File(logDir + "/" + caseName + "_" + Utils.formatPath(sqlSrc) + ".xml"), logList)
    }
    logList
  }

  /**
    * Do Verification on query result(avro format) and reference(avro format)
    */
  private def doVerify(resFile: String, refFile: String, verify: Verify): io.zennenex.qa.verify.VerificationInfo = {
    // A missing reference throws FileNotFoundException. It propagates out of execute and ends the
    // run, so the remaining files are skipped and no report is written.
    if (new File(refFile).exists) {
      //If reference exists, start verification
      LOG.info("Start to verify query result, " + "result avro file: " + resFile + ", reference avro file: " + refFile)
      val verificationInfo = verify.verify(resFile, refFile)
      val tmpString = refFile.split("/").last
      // Drops the five-character .avro suffix so that a.sql.avro is logged as a.sql.
      val file = tmpString.substring(0, tmpString.length - 5)
      // Only PASS appends a message to the verification stdout; the listed failures are only
      // logged and printed. Any outcome not listed goes to the error log and stderr.
      verificationInfo.getResult match {
        case ResultType.PASS =>
          LOG.info("Sql " + file + ": " + "passed in verification.")
          println("Sql " + file + ": " + "passed in verification.")
          verificationInfo.appendStdout("Sql " + file + ": " + "passed in verification.")
        case ResultType.GOT_EXCEPTION =>
          LOG.info("Sql " + file + ": got exception")
          println("Sql " + file + ": got exception")
        case ResultType.LINE_DIFF =>
          LOG.info("Sql " + file + ": " + "different number of lines")
          println("Sql " + file + ": " + "different number of lines")
        case ResultType.SQL_DIFF =>
          LOG.info("Sql " + file + ": " + "different sql")
          println("Sql " + file + ": " + "different sql")
        case ResultType.RESULT_DIFF =>
          LOG.info("Sql " + file + ": " + "result failed in verification.")
          println("Sql " + file + ": " + "result failed in verification.")
        case _ =>
          LOG.error("Sql " + file + ": " + "result failed in verification.")
          System.err.println("Sql " + file + ": " + "result failed in verification.")
      }
      verificationInfo
    }
    else {
      LOG.error("Corresponding reference file not exists!")
      throw new java.io.FileNotFoundException("Corresponding reference file not exists!")
    }
  }

}
