package io.zennenex.qa.stubs

import java.lang.reflect.{InvocationHandler, InvocationTargetException, Method, Proxy}
import java.sql.{Connection, Driver, DriverManager, DriverPropertyInfo, Statement}
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Logger

/**
  * STAND-IN for the Hive server and its JDBC driver, which can't be had here. It takes URLs that
  * start with urlPrefix and hands their SQL to an in-memory H2 database (MySQL mode) named after
  * the URL's host, which lives as long as the process. The URL's port, database and parameters
  * (";principal=...") are ignored. Hive's "SET key=value", which H2 rejects, is kept as a setting
  * of the connection. On a cluster the cluster's Hive JDBC driver jar takes its place.
  */
abstract class HiveStubDriver(urlPrefix: String) extends Driver {
  DriverManager.registerDriver(this)

  private val setStatement = """(?s)\s*(?i:set)\s+([^\s=]+)\s*=(.*)""".r

  override def acceptsURL(url: String): Boolean = url != null && url.startsWith(urlPrefix)

  override def connect(url: String, info: Properties): Connection = {
    if (!acceptsURL(url)) return null
    val host = url.substring(urlPrefix.length).split("[:/;]")(0)
    val h2 = new org.h2.Driver().connect(s"jdbc:h2:mem:$host;MODE=MySQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1", new Properties)
    val settings = new ConcurrentHashMap[String, String]()
    proxy(classOf[Connection], h2, (method, args) =>
      if (method.getName == "createStatement") Some(statement(method.invoke(h2, args: _*).asInstanceOf[Statement], settings))
      else None)
  }

  private def statement(h2: Statement, settings: ConcurrentHashMap[String, String]): Statement =
    proxy(classOf[Statement], h2, (method, args) => (method.getName, args) match {
      case ("execute", Array(setStatement(key, value))) =>
        settings.put(key, value.trim)
        Some(java.lang.Boolean.FALSE)
      case _ => None
    })

  // Calls go to target unless handle answers them.
  private def proxy[T](iface: Class[T], target: T, handle: (Method, Array[AnyRef]) => Option[AnyRef]): T =
    iface.cast(Proxy.newProxyInstance(getClass.getClassLoader, Array[Class[_]](iface), new InvocationHandler {
      override def invoke(p: Any, method: Method, args: Array[AnyRef]): AnyRef = {
        val arguments = if (args == null) Array[AnyRef]() else args
        handle(method, arguments).getOrElse(
          try method.invoke(target, arguments: _*) catch { case e: InvocationTargetException => throw e.getCause })
      }
    }))

  override def getPropertyInfo(url: String, info: Properties): Array[DriverPropertyInfo] = Array()

  override def getMajorVersion: Int = 1

  override def getMinorVersion: Int = 0

  override def jdbcCompliant(): Boolean = false

  override def getParentLogger: Logger = Logger.getLogger(getClass.getName)
}
