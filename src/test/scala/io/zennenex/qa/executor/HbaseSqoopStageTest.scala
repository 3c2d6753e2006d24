/*
 * Runs suites of hbase and sqoop stages through a forked SuiteRunner and checks each stage's PASS
 * or FAIL line in the summary. The hbase suite sits two directories deep in a temp directory while
 * the run starts from the checkout, so its relative hbase_src entries (a file, a comma list, a
 * directory) can only be found against the suite directory. A direct HbaseExecutor call then shows
 * that a missing source is logged as ERROR.
 */
package io.zennenex.qa.executor

import java.io.File

import io.zennenex.qa.TestSupport._
import org.junit.Assert._
import org.junit.Test

// Needs stubs/bin (hbase, sqoop) on PATH, as the build sets for the tests.
class HbaseSqoopStageTest {
  @Test def hbaseStageReadsItsFilesUnderANestedSuiteDir(): Unit = {
    val dir = new File(tempDir("hbase"), "nested/suite")
    write(new File(dir, "create.hbase"), "create 't', 'cf'\n")
    write(new File(dir, "scripts/put.hbase"), "put 't', 'r', 'cf:a', '1'\n")
    write(new File(dir, "scripts/scan.hbase"), "scan 't'\n")
    write(new File(dir, "case.yml"),
      """actions:
        |  - {desc: file, action: hbase, args: {hbase_src: create.hbase}}
        |  - {desc: files, action: hbase, args: {hbase_src: "create.hbase,scripts/scan.hbase"}}
        |  - {desc: directory, action: hbase, args: {hbase_src: scripts}}
        |  - {desc: missing, action: hbase, args: {hbase_src: missing.hbase}}
        |""".stripMargin)
    assertEquals(List("file" -> "PASS", "files" -> "PASS", "directory" -> "PASS", "missing" -> "FAIL"),
      results(runSuite("-t", dir.getPath)))
    assertEquals(List("ERROR"), new HbaseExecutor(dir).execute(new java.util.HashMap(java.util.Map.of("hbase_src", "missing.hbase")),
      false, false, false, null).map(_.result.toString))
  }

  @Test def sqoopStageRunsSqoopWithItsArguments(): Unit = {
    val dir = tempDir("sqoop")
    write(new File(dir, "case.yml"),
      """actions:
        |  - {desc: import, action: sqoop, args: {sqoopArgs: "import --connect jdbc:mysql://localhost:3306/default --table t1 -m 1"}}
        |  - {desc: no tool, action: sqoop, args: {sqoopArgs: ""}}
        |""".stripMargin)
    // An empty sqoopArgs names no tool, and the test expects that stage to fail while the import
    // stage passes.
    assertEquals(List("import" -> "PASS", "no tool" -> "FAIL"), results(runSuite("-t", dir.getPath)))
  }
}
