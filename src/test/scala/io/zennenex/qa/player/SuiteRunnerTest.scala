/*
 * Tests SuiteRunner end to end: shell stages of every kind with their summary and side effects, a
 * parallel sql stage, stages chosen on stdin, missing suites, and a Kerberos run. Runs that check
 * the exit code or need a keytab login are forked, while the stdin tests call main in this JVM
 * through capture. Each script appends its own name to a marker file, so that file's lines record
 * which scripts ran and how often.
 */
package io.zennenex.qa.player

import java.io.File
import java.nio.file.Files

import io.zennenex.qa.TestSupport._
import io.zennenex.qa.client.DataManagerCLi
import org.junit.Assert._
import org.junit.Test

class SuiteRunnerTest {
  private def script(dir: File, name: String, marker: File): File =
    write(new File(dir, name), s"echo ${name.split("/").last} >> $marker\n")

  @Test def shellStagesOfEveryKind(): Unit = {
    val dir = tempDir("shell")
    val ran = new File(dir, "ran.txt")
    Seq("one.sh", "two.sh", "scripts/a.sh", "scripts/b.sh").foreach(script(dir, _, ran))
    val twice = new File(dir, "twice.txt")
    script(dir, "twice.sh", twice)
    write(new File(dir, "case.yml"),
      s"""actions:
         |  - {desc: one command, action: shell, args: {cmd: "touch $dir/c1"}}
         |  - {desc: unknown type, action: echo, args: {cmd: x}}
         |  - {desc: several commands, action: shell, args: {cmd: "touch $dir/c2; touch $dir/c3"}}
         |  - {desc: pipeline, action: shell, args: {cmd: "echo piped | tee $dir/piped.txt"}}
         |  - {desc: failing command, action: shell, args: {cmd: "false"}}
         |  - {desc: script, action: shell, args: {shell_src: one.sh}}
         |  - {desc: scripts, action: shell, args: {shell_src: "one.sh,two.sh"}}
         |  - {desc: directory, action: shell, args: {shell_src: scripts}}
         |  - {desc: neither, action: shell, args: {times: "1"}}
         |  - {desc: parallel, action: shell, args: {shell_src: twice.sh, parallel: "true", threadNum: "2", times: "2"}}
         |  - {desc: expected exception, action: shell, args: {cmd: no-such-program-here, expectException: "true"}}
         |""".stripMargin)

    // Deleting the fixed /tmp/tmp.sh first lets the later assertion see whether this run wrote it.
    val fixedScript = new File("/tmp/tmp.sh")
    fixedScript.delete()
    val (code, output) = fork(new File(".").getAbsoluteFile, "", "io.zennenex.qa.player.SuiteRunner", "-t", dir.getPath)

    // The exit code 1 comes from the two failing stages: the false command, and "neither", which
    // has no cmd or shell_src.
    assertEquals(1, code)
    assertFalse("the pipeline goes through a file of its own", fixedScript.exists)
    // The unknown action type is expected to pass. The parallel stage appears once per thread,
    // which gives 12 summary lines: 10 PASS and 2 FAIL.
    assertEquals(List("one command" -> "PASS", "unknown type" -> "PASS", "several commands" -> "PASS", "pipeline" -> "PASS",
      "failing command" -> "FAIL", "script" -> "PASS", "scripts" -> "PASS", "directory" -> "PASS",
      "neither" -> "FAIL", "parallel" -> "PASS", "parallel" -> "PASS", "expected exception" -> "PASS"),
      results(output))
    assertTrue(output.contains(s"Test ${dir.getName} Total Actions:12\tPassed:10\tFailed:2"))
    assertTrue(Seq("c1", "c2", "c3").forall(new File(dir, _).exists))
    assertEquals("piped\n", read(new File(dir, "piped.txt")))
    // one.sh runs twice, once from the script stage and once from the scripts stage, and a.sh and
    // b.sh come from the directory stage. Sorting removes any dependence on run order.
    assertEquals(List("a.sh", "b.sh", "one.sh", "one.sh", "two.sh"), read(ran).split("\n").toList.sorted)
    // threadNum 2 with times 2 is expected to run twice.sh exactly twice in all, not four times.
    assertEquals(2, read(twice).split("\n").length)
  }

  // With no times, each thread of a parallel action runs it once: its failing statement fails both.
  @Test def parallelActionRunsInEveryThread(): Unit = {
    val dir = tempDir("parallel")
    write(new File(dir, "missing.sql"), "SELECT * FROM no_such_table;\n")
    write(new File(dir, "case.yml"),
      "actions:\n  - {desc: threads, action: sql, args: {src: missing.sql, parallel: \"true\", threadNum: \"2\"}}\n")
    assertEquals(List("threads" -> "FAIL", "threads" -> "FAIL"), results(runSuite("-t", dir.getPath)))
  }

  @Test def stagesChosenOnStdinOfASingleCaseFile(): Unit = {
    val dir = tempDir("choose")
    val caseFile = write(new File(dir, "case_pick.yml"),
      (1 to 3).map(i => s"  - {desc: stage $i, action: shell, args: {cmd: touch $dir/s$i}}").mkString("actions:\n", "\n", "\n"))

    // Under -s, stdin 2 starts the run from the second stage, so stages 2 and 3 run.
    val startFrom = capture("2\n")(SuiteRunner.main(Array("-t", caseFile.getPath, "-s")))
    assertEquals(List("stage 2", "stage 3"), results(startFrom).map(_._1))

    // Under -c, stdin 3,1,3 runs the stages in that order, repeats included, and the total counts
    // all three.
    val chosen = capture("3,1,3\n")(SuiteRunner.main(Array("-t", caseFile.getPath, "-c")))
    assertEquals(List("stage 3", "stage 1", "stage 3"), results(chosen).map(_._1))
    assertTrue(chosen.contains(s"Test ${dir.getName} Total Actions:3"))
  }

  @Test def missingSuiteOrCaseFileExitsWithOne(): Unit = {
    val dir = tempDir("missing")
    // A directory without case.yml exits with 1 and says so; a path that does not exist exits with
    // 1 too.
    val (noCase, noCaseOutput) = fork(dir, "", "io.zennenex.qa.player.SuiteRunner", "-t", dir.getPath)
    assertEquals(1, noCase)
    assertTrue(noCaseOutput.contains("no case.yml found!"))
    assertEquals(1, fork(dir, "", "io.zennenex.qa.player.SuiteRunner", "-t", dir.getPath + "/nothing")._1)
  }

  // Under -k each stage logs in from its keytab under /etc, made by stubs/bin/start-kdc; the run is
  // forked, as the keytab login holds for the whole JVM.
  @Test def kerberosStagesLogInFromKeytabs(): Unit = {
    val dir = tempDir("kerberos")
    val data = new File(dir, "data_" + System.nanoTime)
    write(new File(data, "rows.csv"), "a,1\n")
    // Pushes version 1 of a fresh data name, which data.yml then pins for the put stage.
    capture()(DataManagerCLi.main(Array("push", data.getPath)))
    write(new File(dir, "data.yml"), s"data: {${data.getName}: 1}\n")
    write(new File(dir, "one.sql"), "select 1;\n")
    write(new File(dir, "case.yml"),
      s"""actions:
         |  - {desc: sql, action: sql, args: {src: one.sql}}
         |  - {desc: put, action: hdfs, args: {operation: put, src: ${data.getName}, dst: $dir/warehouse}}
         |  - {desc: znode, action: zookeeper, args: {operation: "ls(/)"}}
         |""".stripMargin)

    val (code, output) = fork(new File(".").getAbsoluteFile, "", "io.zennenex.qa.player.SuiteRunner", "-t", dir.getPath, "-k")

    assertEquals(output, 0, code)
    assertEquals(output, List("sql" -> "PASS", "put" -> "PASS", "znode" -> "PASS"), results(output))
    // The copied file is expected to be owned by hive rather than by the user running the test.
    assertEquals("hive", Files.getOwner(new File(dir, s"warehouse/${data.getName}/rows.csv").toPath).getName)
  }
}
