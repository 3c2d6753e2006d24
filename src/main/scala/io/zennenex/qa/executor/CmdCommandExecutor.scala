/*
 * Runs external commands and records each outcome as an ActionLog, then writes the logs as a JUnit
 * report. The instance method runs one command, captures its output and times it. The companion's
 * main parses -t (test name), -f (report file without ".xml"), -c (command words) and -h (usage).
 * A bracketed range after -c makes main run the command once for each number in the range, and the
 * run list is passed to Utils.writeJunitReport.
 */
package io.zennenex.qa.executor

import java.io.File

import io.zennenex.qa.player.{ActionLog, ResultType, Utils}

import scala.collection.mutable.ArrayBuffer
import scala.sys.process.ProcessLogger
import scala.util.matching.Regex

class CmdCommandExecutor {
  /**
   * Only exit code 0 gives PASS; any other exit code leaves FAIL. Stdout and stderr are stored
   * under labelled sections, and the duration is wall-clock milliseconds.
   */
  def doCmdCommand(cmd: String): ActionLog = {
    var retVal = 1
    var result: ResultType.Value = ResultType.FAIL
    val start = System.currentTimeMillis()
    val out = new StringBuilder
    val err = new StringBuilder

    import scala.sys.process._
    val logger = ProcessLogger(
      o => out.append(o + "\n"),
      e => err.append(e + "\n"))

    println("command to be run:" + cmd)
    // The call blocks until the process exits. The String form of `!` splits the command on
    // whitespace and does not run it through a shell.
    retVal = cmd.!(logger)
    if (retVal == 0) {
      result = ResultType.PASS
    }

    new ActionLog(cmd, result, "[stdout]\n" + out + "\n" + "[stderr]\n" + err,
      System.currentTimeMillis() - start)
  }
}

object CmdCommandExecutor {
  def main(args: Array[String]): Unit = {
    // Matches a number pair such as "1-31" inside a token like "[1-31]".
    val regex = new Regex("([0-9]+)(-)([0-9]+)")
    var cycle = false
    var head, tail = 0
    var command: String = ""
    var testName: String = ""
    var fileName: String = ""
    var i: Int = 0
    while (i < args.length) {
      if (args(i) == "-t") {
        i += 1
        testName = args(i)
        println("testname:" + testName)
        i += 1
      } else if (args(i) == "-f") {
        i += 1
        fileName = args(i) + ".xml"
        println("filename:" + fileName)
        i += 1
      } else if (args(i) == "-c") {
        i += 1
        command += args(i)
        i += 1
        // the command takes every following argument up to the next option
        while (i < args.length && args(i) != "-t" && args(i) != "-f" && args(i) != "-h") {
          // A range token sets the loop bounds and is not added to the command. If one token holds
          // several ranges, the last valid one sets head and tail.
          if (args(i).startsWith("[") && args(i).endsWith("]") && args(i).contains("-")) {
            for (range <- regex.findAllIn(args(i))) {
              cycle = true
              val regexSplitResult: Array[String] = range.split("-")
              if (regexSplitResult.length == 2) {
                head = regexSplitResult(0).toInt
                tail = regexSplitResult(1).toInt
                // The range must rise strictly, so "[5-5]" and "[9-2]" abort the whole run.
                if (head >= tail) {
                  println("error:head >= tail!!!")
                  throw new Exception("error:head >= tail!!!")
                }
                println("head of the cycle is:" + head)
                println("tail of the cycle is:" + tail)
              }
            }
            i += 1
          } else {
            command += " " + args(i)
            i += 1
          }
        }
      } else if (args(i) == "-h") {
        usage()
        System.exit(0)
        i += 1
      } else {
        // Unrecognised arguments are skipped.
        i += 1
      }
    }
    val list = new ArrayBuffer[ActionLog]
    val runner = new CmdCommandExecutor
    if (cycle) {
      // For example, "CoverageTest.exe" with [1-3] runs "CoverageTest.exe 1", then "2", then "3",
      // in that order.
      for (i <- head to tail) {
        val tmpCommand = command + " " + i.toString
        list.append(runner.doCmdCommand(tmpCommand))
      }
    } else {
      list.append(runner.doCmdCommand(command))
    }

    val logList = list.toList
    Utils.writeJunitReport(testName, new File(fileName), logList)

  }

  def usage(): Unit = {
    println("Usage:\n-t: testname\n-f: filename\n-c: command\n-h: help\n" +
      "For Example:\n-t unittest -f unit -c UnitTest.exe\n" +
      "-t odbctest -f odbc -c CoverageTest.exe 1\n" +
      "-t odbctest -f odbc -c CoverageTest.exe [1-31]\n"
    )
  }
}
