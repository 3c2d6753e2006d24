/*
 * Drives sql stages against a Hive server on localhost:10000. The suite prepares a table, then
 * runs the query directory q twice in database qa with a settings file and compares each query
 * file's results to Avro reference files built with VerifyTest helpers. The JUnit report of the
 * query stage shows which files failed, and a direct HiveExecutor call shows each statement's own
 * outcome. The last test checks how JdbcUtils.sqlFileParser splits a file.
 */
package io.zennenex.qa.executor

import java.io.{File, FileNotFoundException}

import io.zennenex.qa.TestSupport._
import io.zennenex.qa.jdbc.JdbcUtils
import io.zennenex.qa.serde.Result
import io.zennenex.qa.verify.VerifyTest.{result, resultFile}
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.Assert._
import org.junit.Test

class SqlStageTest {
  /**
   * A per-instance table name is needed because prepare.sql's CREATE TABLE has no IF NOT EXISTS
   * and would fail on a table left by an earlier run.
   */
  private val table = "sales_" + System.nanoTime

  // A suite whose verified sql stage runs the directory q with a settings file in database qa.
  private def suite(references: (String, Seq[Result])*): File = {
    val dir = tempDir("sql")
    write(new File(dir, "prepare.sql"),
      s"""-- the table the queries read
         |CREATE SCHEMA IF NOT EXISTS qa;
         |CREATE TABLE qa.$table (region VARCHAR(10), amount INT);
         |INSERT INTO qa.$table VALUES ('north', 100), ('south', NULL);
         |""".stripMargin)
    write(new File(dir, "settings.sql"), "SET hive.exec.parallel=true;\nset mapreduce.job.reduces = 2;\n")
    write(new File(dir, "q/q1.sql"), s"SELECT region, amount FROM $table;\nSELECT count(*) FROM $table;\n")
    write(new File(dir, "q/q2.sql"), s"SELECT * FROM no_such_table;\nSELECT region FROM $table WHERE amount > 1;\n")
    new File(dir, "reference").mkdir()
    // Each pair becomes reference/<name>.avro, the expected results of that query file.
    references.foreach { case (name, records) => resultFile(new File(dir, s"reference/$name.avro"), records: _*) }
    write(new File(dir, "case.yml"),
      """actions:
        |  - {desc: prepare, action: sql, args: {src: prepare.sql}}
        |  - {desc: queries, action: sql, args: {src: q, conf: settings.sql, database: qa, times: "2", verify: "true"}}
        |""".stripMargin)
    dir
  }

  private def failures(report: File): Map[String, String] = {
    val cases = DocumentBuilderFactory.newInstance.newDocumentBuilder.parse(report).getElementsByTagName("testcase")
    (0 until cases.getLength).map(cases.item).map { testCase =>
      val failure = testCase.getChildNodes
      // Keeps only failure and error child names, so a passing case maps to "" and a failing one
      // to "failure".
      val kinds = (0 until failure.getLength).map(failure.item).map(_.getNodeName).filter(n => n == "failure" || n == "error")
      testCase.getAttributes.getNamedItem("name").getNodeValue -> kinds.mkString
    }.toMap
  }

  private val q1 = Seq(result(s"SELECT region, amount FROM $table", Seq("south\tNULL", "north\t100"), "0,1"),
    result(s"SELECT count(*) FROM $table", Seq("2")))
  // The server's own message for the failing statement.
  private val missingTable = try {
    java.sql.DriverManager.getConnection("jdbc:hive2://localhost:10000/default").createStatement.executeQuery("SELECT * FROM no_such_table")
    ""
  } catch {
    case e: java.sql.SQLException => e.getMessage
  }
  private val q2 = Seq(result("SELECT * FROM no_such_table", Nil, exception = missingTable),
    result(s"SELECT region FROM $table WHERE amount > 1", Seq("north")))

  @Test def verifiedStagePassesAndWritesItsReport(): Unit = {
    val dir = suite("q1.sql" -> q1, "q2.sql" -> q2)
    val output = runSuite("-t", dir.getPath, "-m")
    assertTrue(output, output.contains("Passed:2\tFailed:0"))
    assertEquals(Map("q1.sql" -> "", "q2.sql" -> ""), failures(new File(dir, dir.getName + "_q.xml")))
    val results = new File(dir, "result").listFiles.head.listFiles.head
    assertTrue(new File(results, "q/q1.sql").isFile)
  }

  @Test def differingReferenceAndFailingStatementAreReported(): Unit = {
    // Changing the count from 2 to 3 makes q1 differ. Giving the failing query a row and no
    // exception makes q2 differ. Both are expected as failure elements, not errors.
    val differentRow = Seq(q1.head, result(s"SELECT count(*) FROM $table", Seq("3")))
    val noException = Seq(result("SELECT * FROM no_such_table", Seq("1")), q2(1))
    val dir = suite("q1.sql" -> differentRow, "q2.sql" -> noException)
    val output = runSuite("-t", dir.getPath)
    assertTrue(output, output.contains("Passed:1\tFailed:1"))
    assertEquals(Map("q1.sql" -> "failure", "q2.sql" -> "failure"), failures(new File(dir, dir.getName + "_q.xml")))
    new HiveExecutor(dir).execute(new java.util.HashMap(java.util.Map.of("src", "prepare.sql")), false, false, false, null)
    val logs = new HiveExecutor(dir).execute(new java.util.HashMap(java.util.Map.of("src", "q/q2.sql", "database", "qa")),
      false, false, false, null)
    // The stage's first log holds one child per statement of q2.sql: the missing table gives
    // GOT_EXCEPTION rather than FAIL, and the select passes.
    assertEquals(List("GOT_EXCEPTION", "PASS"), logs.head.children.map(_.result.toString))
  }

  @Test def sqlFileParserSplitsStatements(): Unit = {
    // Comment lines are dropped even when indented, the empty piece between two semicolons is
    // skipped, newlines inside a statement are kept, and the last statement needs no trailing
    // semicolon.
    val file = write(new File(tempDir("parse"), "s.sql"),
      "-- leading comment\n  select 1;\n\n;insert into t\n  values (1) ;\n   -- indented comment\nshow tables")
    val utils = new JdbcUtils("", "", "")
    assertEquals(List("select 1", "insert into t\n  values (1)", "show tables"), utils.sqlFileParser(file.getPath))
    try {
      utils.sqlFileParser(file.getPath + ".missing")
      fail("a missing file must throw")
    } catch {
      case _: FileNotFoundException =>
    }
  }
}
