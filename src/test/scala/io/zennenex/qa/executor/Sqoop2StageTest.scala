/*
 * Runs sqoop2 stages against the server at sqoop2.server.url. One stage chains two transfers
 * separated by ';', and the test counts a Hadoop job id line for each. The other stage runs from a
 * suite directory whose own conf.xml lacks hdfs.uri, so link creation fails and the run exits with
 * 1.
 */
package io.zennenex.qa.executor

import java.io.File

import io.zennenex.qa.TestSupport._
import org.junit.Assert._
import org.junit.Test

// Needs the Sqoop2 stand-in of stubs/bin/start-hosts at sqoop2.server.url.
class Sqoop2StageTest {
  // Each job still runs when it starts, so its status must be read again until it has succeeded.
  @Test(timeout = 60000) def bothOperationsRunOnTheServer(): Unit = {
    val dir = tempDir("sqoop2")
    write(new File(dir, "case.yml"),
      """actions:
        |  - desc: both
        |    action: sqoop2
        |    args: {operation: "mysql->hdfs; hdfs->mysql", fromDatabase: qa, fromTable: sales, hdfsOutputDir: /tmp/out,
        |           fromTablePartitionName: id, toDatabase: qa, toTable: sales, hdfsInputDir: /tmp/out}
        |""".stripMargin)
    val output = runSuite("-t", dir.getPath)
    assertEquals(List("both" -> "PASS"), results(output))
    // (?m) anchors ^ at each line start, so only lines that begin with the job id prefix count,
    // one per transfer.
    assertEquals(2, "(?m)^Hadoop job id :job_stand_in_".r.findAllIn(output).length)
  }

  @Test def linkRefusedByTheServerGivesError(): Unit = {
    val dir = tempDir("sqoop2")
    val conf = read(new File("conf.xml")).split("\n").filterNot(_.contains("hdfs.uri")).mkString("\n")
    write(new File(dir, "conf.xml"), conf)
    write(new File(dir, "case.yml"), "actions:\n  - {desc: refused, action: sqoop2, args: {operation: \"mysql->hdfs\"}}\n")
    val (code, output) = fork(dir, "", "io.zennenex.qa.player.SuiteRunner", "-t", dir.getPath)
    assertEquals(1, code)
    assertTrue(output, output.contains("Something wrong when creating links, abort") && output.contains("refused\tFAIL"))
  }
}
