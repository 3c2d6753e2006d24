package io.zennenex.qa.jdbc

import java.io.{File, FileNotFoundException}
import java.sql.{Connection, DriverManager, ResultSet, Statement}

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.security.UserGroupInformation
import org.apache.log4j.Logger

import scala.io.Source

/**
  * JDBC access to the Hive server of a sql stage.
  *
  * @param database      database to switch to, or "" for the URL's own
  * @param driverClass   JDBC driver class name, loaded by name
  * @param connectionUrl JDBC URL, with ";principal=..." under Kerberos
  */
class JdbcUtils(database: String, driverClass: String, connectionUrl: String) {
  private val LOG = Logger.getLogger(this.getClass.getName)
  private var connection: Connection = null

  def statementGenerator(useKerberos: Boolean, useHiveServer2: Boolean, useLdap: Boolean,
                         keytabFile: String, user: String, password: String): Statement = {
    Class.forName(driverClass)
    // Each run of a statement file opens its own connection; the one of the run before is done.
    closeConnection()
    if (useKerberos && !useLdap) {
      val principal = connectionUrl.split("principal=")(1).split(";")(0)
      LOG.info("Login from keytab " + keytabFile + " as " + principal)
      val conf = new Configuration()
      conf.set("hadoop.security.authentication", "kerberos")
      UserGroupInformation.setConfiguration(conf)
      UserGroupInformation.loginUserFromKeytab(principal, keytabFile)
    }
    connection =
      if (useHiveServer2 && useLdap) DriverManager.getConnection(connectionUrl, user, password)
      else DriverManager.getConnection(connectionUrl)
    if (database != null && !database.isEmpty) {
      connection.setSchema(database)
    }
    connection.createStatement()
  }

  /**
    * The statements of a file in order: split at ';', "--" comment lines dropped, each trimmed,
    * empty ones skipped.
    */
  def sqlFileParser(sqlFile: String): List[String] = {
    if (!new File(sqlFile).exists()) {
      throw new FileNotFoundException(sqlFile + " not exists!")
    }
    val source = Source.fromFile(sqlFile, "UTF-8")
    val text = try source.getLines().filterNot(_.trim.startsWith("--")).mkString("\n") finally source.close()
    text.split(";").map(_.trim).filter(_.nonEmpty).toList
  }

  def ddlHandler(sql: String, stmt: Statement, secured: Boolean): Unit = {
    stmt.execute(sql)
  }

  def dmlHandler(sql: String, stmt: Statement): ResultSet = {
    if (stmt.execute(sql)) stmt.getResultSet else null
  }

  def queryHandler(sql: String, stmt: Statement, useLocalMode: Boolean): ResultSet = {
    if (useLocalMode) {
      stmt.execute("set hive.exec.mode.local.auto=true")
    }
    stmt.executeQuery(sql)
  }

  // Prints each row, columns tab-separated, nothing for NULL.
  def resultSetParser(resultSet: ResultSet): Unit = {
    if (resultSet != null) {
      val columnCount = resultSet.getMetaData.getColumnCount
      while (resultSet.next()) {
        println((1 to columnCount).map(i => Option(resultSet.getString(i)).getOrElse("")).mkString("\t"))
      }
    }
  }

  def closeConnection(): Unit = {
    if (connection != null) {
      connection.close()
      connection = null
    }
  }
}
