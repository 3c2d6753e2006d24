/*
 * Runs a SQL script against Hive over JDBC a set number of times and returns a pass or exception
 * log entry for each supported statement. Each run gets a statement from the shared JdbcUtils and
 * optionally runs a configuration script as DDL. It then sorts each parsed statement by its first
 * token into the DDL, DML or query handler. DML and query results are printed, or appended as Avro
 * Result records when a result file name is given. That writer is closed after every run, and the
 * connection is closed at the end only on request.
 */
package io.zennenex.qa.executor.utils

import java.io.{File, FileNotFoundException, IOException}
import java.sql.{ResultSet, SQLException}

import io.zennenex.qa.player.{ActionLog, ResultType}
import io.zennenex.qa.serde.ResultFileGenerator
import io.zennenex.qa.jdbc.JdbcUtils
import io.zennenex.qa.serde.{AvroUtils, Result}
import org.apache.avro.file.DataFileWriter
import org.apache.log4j.Logger

import scala.collection.mutable.ArrayBuffer

/**
 * Holds only constant keyword tables and a logger, so one instance can serve successive run calls.
 */
class HiveUtils {
  final val KW_SELECT = "SELECT"
  final val KW_ALTER = "ALTER"
  final val KW_INSERT = "INSERT"
  final val KW_CREATE = "CREATE"
  final val KW_USE = "USE"
  final val KW_SET = "SET"
  final val KW_SHOW = "SHOW"
  final val KW_WITH_AS = "WITH"
  final val KW_GRANT = "GRANT"
  final val KW_REVOKE = "REVOKE"
  final val KW_DROP = "DROP"
  final val KW_DELETE = "DELETE"
  final val KW_UPDATE = "UPDATE"
  final val KW_MERGE_INTO = "MERGE"
  final val KW_TRUNCATE = "TRUNCATE"
  final val KW_LOAD = "LOAD"
  final val KW_PLSQL_BEGIN = "BEGIN"
  final val KW_PLSQL_DECLARE = "DECLARE"
  final val KW_BATCH_INSERT = "BATCHINSERT"
  final val KW_COMMIT = "COMMIT"
  final val KW_ROLL_BACK = "ROLLBACK"
  final val KW_EXPLAIN = "EXPLAIN"
  final val KW_DESC = "DESC"

  private val LOG = Logger.getLogger(this.getClass.getName)
  private final val HIVE_DRIVER = "org.apache.hadoop.hive.jdbc.HiveDriver"
  private final val HIVE_DRIVER_2 = "org.apache.hive.jdbc.HiveDriver"
  private final val HIVE_KEYTAB_FILE = "/etc/inceptorsql1/hive.keytab"
  /**
   * A statement is routed by exact equality between its upper-cased first token and an entry in
   * one of these three arrays. For example, "select * from t" yields "SELECT" and goes to the
   * query branch.
   */
  final private val QUERY_PREFIX = Array(KW_SELECT, KW_PLSQL_BEGIN, KW_WITH_AS, KW_PLSQL_DECLARE)
  final private val DDL_PREFIX = Array(KW_CREATE, KW_SET, KW_USE, KW_DROP, KW_ALTER, KW_COMMIT, KW_REVOKE, KW_GRANT, KW_TRUNCATE, KW_LOAD, KW_ROLL_BACK)
  /**
   * SHOW, EXPLAIN and DESC sit in the DML table, so they go through dmlHandler rather than
   * queryHandler.
   */
  final private val DML_PREFIX = Array(KW_INSERT, KW_DELETE, KW_MERGE_INTO, KW_SHOW, KW_UPDATE, KW_BATCH_INSERT, KW_EXPLAIN, KW_DESC)

  /**
   * Takes the text between the first and second "=". For "a=b=c" this yields "b". A string with
   * nothing after its first "=" has no second element and throws ArrayIndexOutOfBoundsException.
   */
  def getPrincipal(connection: String): String = {
    connection.split("=")(1)
  }

  /**
   *
   * @param sqlSrcFile sql source file location
   * @param confFile configuration file location
   * @param useKerberos whether use kerberos authentication to be false if use ldap
   * @param useLdap whether use kerberos authentication to be false if use kerberos
   * @param connection connection string to hive jdbc
   * @param hiveUser user name for connecting to hive
   * @param hivePassword password for connecting to hive
   * @param database the name of the database to be operated
   * @param resultFileName file location for generating result
   * @param times the times sql file to run
   * @param closeConnection whether to close connection automatically
   */
  def run(sqlSrcFile: String, confFile: String, useHiveServer2: Boolean, useKerberos: Boolean, useLdap: Boolean, useLocalMode: Boolean, connection: String, hiveUser: String, hivePassword: String, database: String, resultFileName: String, times: Int, closeConnection: Boolean): List[ActionLog] = {
    // Created outside the loop, so the returned list holds entries from every run, not only the
    // last.
    val actionLogList = new ArrayBuffer[ActionLog]()
    var DRIVER = HIVE_DRIVER
    if (useHiveServer2) {
      DRIVER = HIVE_DRIVER_2
    }
    // One JdbcUtils serves every run. Its connection is released only in the outer finally, and
    // only when closeConnection is set.
    val jdbcUtils: JdbcUtils = new JdbcUtils(database, DRIVER, connection)
    LOG.info("[DEBUG] driver is :" + DRIVER)

    try {
      // 执行 n 次，取最后一次结果
      var lastException: Exception = null
      // If times is zero or negative, the loop body never runs and an empty list is returned.
      for (i <- 1 to times) {
        // These are reset at the start of each run, so the finally below closes only the writer
        // opened in the same run.
        var avroFileCreator: ResultFileGenerator = null
        var avroUtils: AvroUtils = null
        var result: Result = null
        var resultDataFileWriter: DataFileWriter[Result] = null

        try {
          LOG.info("times[" + i + "]")
          // get sql statement
          val stmt = jdbcUtils.statementGenerator(useKerberos, useHiveServer2, useLdap, HIVE_KEYTAB_FILE, hiveUser, hivePassword)
          LOG.info("jdbcUtils.statementGenerator returns statement with no exception throws")
          // get sql query list
          val sqlQueryList = jdbcUtils.sqlFileParser(sqlSrcFile)
          var start = 0L
          val errTemp = new StringBuilder()
          // check config
          if (!confFile.isEmpty) {
            // A missing or unreadable configuration file is only recorded and the run goes on. An
            // SQLException is rethrown and ends this run.
            try {
              // execute configuration file
              val confQueryList = jdbcUtils.sqlFileParser(confFile)
              confQueryList.foreach(confQuery => {
                LOG.info("useKerberos:" + useKerberos + ", userLdap:" + useLdap)
                // A single flag is passed, true if either Kerberos or LDAP is in use.
                jdbcUtils.ddlHandler(confQuery, stmt, useKerberos || useLdap)
              })
            }
            catch {
              case e: FileNotFoundException => {
                LOG.error("Given configuration not found")
                errTemp.append(e.getMessage)
              }
              case e: IOException => {
                LOG.error("Error encountered when executing configuration file")
                errTemp.append(e.getMessage)
              }
              case e: SQLException => {
                errTemp.append(e.getMessage)
                throw e
              }
            }
          }
          // check result
          if (!resultFileName.isEmpty) {
            // store query result
            LOG.info("Result will be stored in " + resultFileName)
            avroFileCreator = new ResultFileGenerator
            avroUtils = new AvroUtils()
            avroUtils.setResultFileLocation(resultFileName)
            resultDataFileWriter = avroUtils.genDataFileWriter()
          }
          if (resultDataFileWriter != null) {
            // DataFileWriter.create on a File opens a new output stream, so each run rewrites the
            // file. After several runs it holds only the last run's records.
            resultDataFileWriter.create(Result.getClassSchema, new File(resultFileName))
          }
          // iterate over query list
          sqlQueryList.foreach(sqlQuery => {
            // tokenizeCmd on text with leading whitespace gives an empty first token, which
            // matches no table and falls to the unsupported branch.
            val keyword = tokenizeCmd(sqlQuery)(0)
            if (DDL_PREFIX.contains(keyword.toUpperCase)) {
              // DDL
              try {
                // start is shared by all statements in the run and reset before each one, so the
                // logged duration is that statement's wall time in milliseconds.
                start = System.currentTimeMillis
                LOG.info("Executing sql: " + sqlQuery)
                LOG.info("useKerberos:" + useKerberos + ", userLdap:" + useLdap)
                jdbcUtils.ddlHandler(sqlQuery, stmt, useKerberos || useLdap)
                actionLogList += new ActionLog(sqlQuery.trim(), ResultType.PASS, "[stderr]\n", System.currentTimeMillis - start)
              }
              catch {
                // A failed DDL statement is logged as GOT_EXCEPTION and the loop moves on to the
                // next statement.
                case e: SQLException => {
                  System.err.println("[Hive Error]:" + e.getMessage)
                  LOG.error("[Hive Error]: " + e.getMessage)
                  actionLogList += new ActionLog(sqlQuery.trim(), ResultType.GOT_EXCEPTION, "[stderr]\n" + e.getMessage, System.currentTimeMillis - start)
                }
              }
            }
            else if (DML_PREFIX.contains(keyword.toUpperCase)) {
              // DML
              try {
                start = System.currentTimeMillis
                LOG.info("Executing sql: " + sqlQuery)
                val resultSet = jdbcUtils.dmlHandler(sqlQuery, stmt)
                // With no result file, rows go to resultSetParser. Otherwise they become a Result
                // record with an empty error message.
                if (resultFileName.isEmpty) {
                  // print out query to stdout
                  try {
                    jdbcUtils.resultSetParser(resultSet)
                  } catch {
                    case e: SQLException => {
                      LOG.error("Error encountered when parsing sql result set")
                      System.err.println("Some errors occurred during parsing process.")
                      // This rethrow lands in the catch of the enclosing try below. A parsing
                      // failure therefore becomes a GOT_EXCEPTION entry and does not stop the run.
                      throw e
                    }
                  }
                }
                else {
                  // store query result
                  LOG.debug("Adding result of query: " + sqlQuery.trim() + "to result file")
                  result = avroFileCreator.generate(sqlQuery.trim(), resultSet, avroUtils, "")
                  resultDataFileWriter.append(result)
                }
                actionLogList += new ActionLog(sqlQuery.trim(), ResultType.PASS, "[stderr]\n", System.currentTimeMillis - start)
              }
              catch {
                case e: SQLException => {
                  // A null result set plus the exception message is handed to generate, so the
                  // result file still gets a record for the failed statement.
                  val resultSet: ResultSet = null
                  if (resultFileName.isEmpty) {
                    System.err.println("[Hive Error]: " + e.getMessage)
                    LOG.error("[Hive Error]: " + e.getMessage)
                  }
                  else {
                    LOG.debug("Adding result of query: " + sqlQuery.trim() + "to result file")
                    result = avroFileCreator.generate(sqlQuery.trim(), resultSet, avroUtils, e.getMessage)
                    resultDataFileWriter.append(result)
                  }
                  actionLogList += new ActionLog(sqlQuery.trim(), ResultType.GOT_EXCEPTION, "[stderr]\n" + e.getMessage, System.currentTimeMillis - start)
                }
              }
            }
            else if (QUERY_PREFIX.contains(keyword.toUpperCase)) {
              // Query
              try {
                start = System.currentTimeMillis
                LOG.info("Executing sql: " + sqlQuery)
                // Only the query branch passes useLocalMode to its handler.
                val resultSet = jdbcUtils.queryHandler(sqlQuery, stmt, useLocalMode)
                if (resultFileName.isEmpty) {
                  // print out query to stdout
                  try {
                    jdbcUtils.resultSetParser(resultSet)
                  }
                  catch {
                    case e: SQLException => {
                      System.err.println("Some errors occurred during parsing process.")
                      throw e
                    }
                  }
                }
                else {
                  // store query results
                  LOG.debug("Adding result of query: " + sqlQuery.trim() + "to result file")
                  result = avroFileCreator.generate(sqlQuery.trim(), resultSet, avroUtils, "")
                  resultDataFileWriter.append(result)
                }
                // PASS is logged once the rows are printed or stored; if that fails, the catch below
                // logs GOT_EXCEPTION instead.
                actionLogList += new ActionLog(sqlQuery.trim(), ResultType.PASS, "[stderr]\n", System.currentTimeMillis - start)
              }
              catch {
                case e: SQLException => {
                  val resultSet: ResultSet = null
                  if (resultFileName.isEmpty) {
                    System.err.println("[Hive Error]: " + e.getMessage)
                    LOG.error("[Hive Error]: " + e.getMessage)
                  }
                  else {
                    LOG.info("Adding result of query: " + sqlQuery + "to result file")
                    result = avroFileCreator.generate(sqlQuery, resultSet, avroUtils, e.getMessage)
                    resultDataFileWriter.append(result)
                  }
                  actionLogList += new ActionLog(sqlQuery.trim(), ResultType.GOT_EXCEPTION, "[stderr]\n" + e.getMessage, System.currentTimeMillis - start)
                }
              }
            }
            else {
              // Unrecognised statements are echoed between star lines and get no ActionLog entry.
              LOG.info("Sql not supported yet: " + sqlQuery.trim)
              println("*********************")
              println(sqlQuery.trim)
              println("*********************")
            }
          })
        } catch {
          // Any failure that escapes the statement loop ends the current run but not the whole
          // method, unless this is the final run.
          case e: Exception => {
            lastException = e
            // On the final run the exception is thrown at once. The finally still closes this
            // run's writer first.
            if (i == times) {
              throw e
            }
          }
        } finally {
          // close result data file writer
          if (resultDataFileWriter != null) {
            resultDataFileWriter.close()
          }
        }
      }
      // An earlier run's failure is raised after all runs, even if later runs succeeded. With
      // times=3, a failure in run 2 and a clean run 3 still throw run 2's exception, and no list
      // is returned.
      if (lastException != null) {
        throw lastException
      }
    } catch {
      // These cases only log and rethrow. Other exception types pass through unchanged, and the
      // finally still runs either way.
      case e: SQLException => {
        System.err.println("Errors encountered when executing sql")
        e.printStackTrace()
        throw e
      }
      // Before IOException, of which FileNotFoundException is a subclass.
      case e: FileNotFoundException => {
        LOG.fatal("Sql file or configuration file not found")
        System.err.println("Sql file or configuration file not found")
        e.printStackTrace()
        throw e
      }
      case e: IOException => {
        e.printStackTrace()
        throw e
      }
      case e: ClassNotFoundException => {
        LOG.fatal("JDBC driver not found")
        System.err.println("Driver class not found")
        e.printStackTrace()
        throw e
      }
    } finally {
      // This runs after success and after failure alike, so the connection is closed whenever
      // closeConnection is true.
      if (closeConnection) {
        jdbcUtils.closeConnection()
      }
      else {
        LOG.warn("you are skipping connection closing")
      }
    }
    return actionLogList.toList
  }

  /**
   * Tokenize command by split white spaces
   *
   * @param cmd command to be tokenized
   * @return tokenized command in Array
   */
  def tokenizeCmd(cmd: String): Array[String] = {
    // Splits on runs of whitespace. An empty command gives a single empty token, and leading
    // whitespace gives an empty first token.
    return cmd.split("\\s+")
  }

  /**
   * Measures the execution time of the given code.
   *
   * @param code 函数
   * @tparam R 类型R
   * @return
   */
  def timeTaken[R](code: => R): (R, Long) = {
    // The clock is read separately for the log line, the printed line and the returned value. The
    // three durations can differ slightly, and the returned one is the latest.
    val timeStart = System.currentTimeMillis()
    val result: R = code // call-by-name
    LOG.info("Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms")
    println("Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms")
    (result, System.currentTimeMillis() - timeStart)
  }
}
