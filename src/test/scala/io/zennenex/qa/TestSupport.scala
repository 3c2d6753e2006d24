package io.zennenex.qa

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, File, PrintStream}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import scala.io.Source
import scala.sys.process._

/**
  * Suites made on disk, run as their users run them.
  */
object TestSupport {
  def tempDir(prefix: String): File = Files.createTempDirectory(prefix).toFile

  def write(file: File, text: String): File = {
    file.getParentFile.mkdirs()
    Files.write(file.toPath, text.getBytes(UTF_8))
    file
  }

  def read(file: File): String = {
    val source = Source.fromFile(file, "UTF-8")
    try source.mkString finally source.close()
  }

  // Runs a program's main in this JVM, with stdin given, and returns what it printed.
  def capture(stdin: String = "")(main: => Unit): String = {
    val out = new ByteArrayOutputStream()
    val printStream = new PrintStream(out, true, "UTF-8")
    val savedOut = System.out
    System.setOut(printStream)
    try Console.withIn(new ByteArrayInputStream(stdin.getBytes(UTF_8))) {
      Console.withOut(printStream)(main)
    } finally System.setOut(savedOut)
    out.toString("UTF-8")
  }

  // SuiteRunner in a new JVM from this checkout, which holds conf.xml, as a run with a failed
  // action exits with 1; returns what it printed.
  def runSuite(args: String*): String = fork(new File(".").getAbsoluteFile, "", "io.zennenex.qa.player.SuiteRunner", args: _*)._2

  // "desc -> RESULT" for every line of SuiteRunner's summary.
  def results(output: String): List[(String, String)] =
    output.split("\n").toList.map(_.split("\t")).collect { case Array(desc, result, "0") => (desc, result) }

  /**
    * Runs a main class in a new JVM from workDir, with the project's class path; returns its exit
    * code and its output.
    */
  def fork(workDir: File, stdin: String, mainClass: String, args: String*): (Int, String) = {
    val classPath = Seq("target/classes", "target/test-classes").map(new File(_).getAbsolutePath) :+
      read(new File("target/classpath.txt")).trim
    val out = new StringBuilder
    val command = Process(Seq("java", "-cp", classPath.mkString(File.pathSeparator), mainClass) ++ args, workDir)
    val code = (command #< new ByteArrayInputStream(stdin.getBytes(UTF_8))).!(ProcessLogger(
      line => out.append(line).append("\n"), line => out.append(line).append("\n")))
    (code, out.toString)
  }
}
