/*
 * Serves two fixed connectors and a driver with no configs from an in-process HTTP server, routing
 * each request by its method and the path segments after v1. Links and jobs are held in concurrent
 * maps, with ids drawn from one shared counter. An absent id or an unmatched route raises
 * NoSuchElementException, which start answers with a 404 and a plain-text body.
 */
package io.zennenex.qa.stubs

import java.net.InetSocketAddress
import java.util
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.{Date, ListResourceBundle, ResourceBundle}

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import org.apache.sqoop.json._
import org.apache.sqoop.model._
import org.apache.sqoop.submission.SubmissionStatus
import org.apache.sqoop.validation.{ConfigValidationResult, Message, Status}
import org.json.simple.{JSONObject, JSONValue}

import scala.collection.JavaConverters._
import scala.io.Source

/**
  * STAND-IN for a Sqoop2 server, which runs its jobs on a cluster and can't be had here. It
  * answers the v1 resources that SqoopClient 1.99.4 requests, in sqoop-common's own JSON beans:
  * connector 1 (generic JDBC) and 2 (HDFS), the driver, links and jobs (saved under new ids,
  * read and deleted), job start and job status. A link without its connector's required input is
  * refused. A job moves no data: its start answers a submission still running, and its status one
  * that has succeeded.
  *
  * Usage: Sqoop2Server [port], 12000 by default; reached at http://localhost:PORT/sqoop/.
  */
object Sqoop2Server {
  private val noBundle: ResourceBundle = new ListResourceBundle {
    override def getContents: Array[Array[AnyRef]] = Array()
  }

  private def config(name: String, inputs: String*): util.List[MConfig] =
    util.Arrays.asList(new MConfig(name,
      inputs.map(input => new MStringInput(name + "." + input, false, 255.toShort): MInput[_]).asJava))

  private def connector(id: Long, name: String, link: Seq[String], from: Seq[String], to: Seq[String]): MConnector = {
    val c = new MConnector(name, "stand-in." + name, "1.99.4", new MLinkConfig(config("linkConfig", link: _*)),
      new MFromConfig(config("fromJobConfig", from: _*)), new MToConfig(config("toJobConfig", to: _*)))
    c.setPersistenceId(id)
    c
  }

  val connectors: Map[Long, MConnector] = Map(
    1L -> connector(1, "generic-jdbc-connector",
      Seq("connectionString", "jdbcDriver", "username", "password"),
      Seq("schemaName", "tableName", "partitionColumn"), Seq("schemaName", "tableName")),
    2L -> connector(2, "hdfs-connector", Seq("uri"), Seq("inputDirectory"), Seq("outputDirectory")))
  // The input that a link of each connector must give.
  val requiredLinkInput: Map[Long, String] = Map(1L -> "linkConfig.connectionString", 2L -> "linkConfig.uri")

  private val links = new ConcurrentHashMap[Long, MLink]()
  private val jobs = new ConcurrentHashMap[Long, MJob]()
  private val ids = new AtomicLong()

  def main(args: Array[String]): Unit = {
    val port = if (args.nonEmpty) args(0).toInt else 12000
    start(port)
    println(s"Sqoop2 stand-in listening on http://localhost:$port/sqoop/")
  }

  def start(port: Int): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress("localhost", port), 0)
    server.createContext("/", (exchange: HttpExchange) => {
      val path = exchange.getRequestURI.getPath.split("/").dropWhile(_ != "v1").drop(1).toList
      val body = Source.fromInputStream(exchange.getRequestBody, "UTF-8").mkString
      val answer = try Some(handle(exchange.getRequestMethod, path, body)) catch { case _: NoSuchElementException => None }
      val bytes = answer.map(_.toJSONString).getOrElse("not found").getBytes("UTF-8")
      exchange.sendResponseHeaders(if (answer.isDefined) 200 else 404, bytes.length)
      exchange.getResponseBody.write(bytes)
      exchange.close()
    })
    server.start()
    server
  }

  private def handle(method: String, path: List[String], body: String): JSONObject = (method, path) match {
    case ("GET", List("connector", "all")) =>
      new ConnectorBean(connectors.values.toList.asJava, connectors.mapValues(_ => noBundle).map(e => (Long.box(e._1), e._2)).asJava).extract(false)
    case ("GET", List("connector", id)) =>
      val c = connectors(id.toLong)
      new ConnectorBean(util.Arrays.asList(c), util.Collections.singletonMap(Long.box(c.getPersistenceId), noBundle)).extract(false)
    case ("GET", List("driver")) =>
      new DriverBean(new MDriver(new MDriverConfig(new util.ArrayList[MConfig]()), "1.99.4"), noBundle).extract(false)
    case ("GET", List("link", id)) => new LinkBean(Option(links.get(id.toLong)).get).extract(false)
    case ("GET", List("job", id)) => new JobBean(Option(jobs.get(id.toLong)).get).extract(false)
    case ("POST", List("link")) =>
      val bean = new LinkBean()
      bean.restore(JSONValue.parse(body).asInstanceOf[JSONObject])
      val link = bean.getLinks.get(0)
      val required = requiredLinkInput(link.getConnectorId)
      val validation = new ConfigValidationResult()
      if (link.getConnectorLinkConfig.getStringInput(required).isEmpty) {
        validation.addMessages(required, util.Arrays.asList(new Message(Status.ERROR, required + " is required")))
        new ValidationResultBean(validation).extract(false)
      } else {
        link.setPersistenceId(ids.incrementAndGet())
        links.put(link.getPersistenceId, link)
        saved(link.getPersistenceId, validation)
      }
    case ("POST", List("job")) =>
      val bean = new JobBean()
      bean.restore(JSONValue.parse(body).asInstanceOf[JSONObject])
      val job = bean.getJobs.get(0)
      job.setPersistenceId(ids.incrementAndGet())
      jobs.put(job.getPersistenceId, job)
      saved(job.getPersistenceId, new ConfigValidationResult(), new ConfigValidationResult())
    case ("PUT", List("job", id, "start")) => submission(id, SubmissionStatus.RUNNING)
    case ("GET", List("job", id, "status")) => submission(id, SubmissionStatus.SUCCEEDED)
    case ("DELETE", List("link", id)) => Option(links.remove(id.toLong)).get; new JSONObject()
    case ("DELETE", List("job", id)) => Option(jobs.remove(id.toLong)).get; new JSONObject()
    case _ => throw new NoSuchElementException(method + " " + path.mkString("/"))
  }

  // A job runs half way until its status is asked for, and has then succeeded.
  private def submission(id: String, status: SubmissionStatus): JSONObject = {
    val job = Option(jobs.get(id.toLong)).get
    val submission = new MSubmission(job.getPersistenceId, new Date(), status)
    submission.setProgress(if (status == SubmissionStatus.RUNNING) 0.5 else 1)
    submission.setExternalId("job_stand_in_" + job.getPersistenceId)
    new SubmissionBean(submission).extract(false)
  }

  private def saved(id: Long, results: ConfigValidationResult*): JSONObject = {
    val bean = new ValidationResultBean(results: _*)
    bean.setId(id)
    bean.extract(false)
  }
}
