/*
 * Runs a YAML-described test suite from the command line. main reads the options and loads a
 * Hadoop Configuration from the conf XML. It then turns the -t argument into a case.yml path,
 * parses it with CaseParser, and can let the user trim or pick stages from stdin. The SuiteRunner
 * class first deletes old XML reports for actions marked verify. It then hands each action to an
 * executor chosen by its action name, and collects ActionLog entries in one list that threads
 * share. It prints a summary, and main exits with status 1 when any entry is not PASS.
 */
package io.zennenex.qa.player

import java.io.File
import java.util

import io.zennenex.qa.executor._
import io.zennenex.qa.player.CaseParser.{Action, ActionSuite}
import org.apache.commons.cli.{DefaultParser, HelpFormatter, Option, Options, ParseException}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.log4j.Logger
import org.yaml.snakeyaml.error.YAMLException

import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer
import scala.io.StdIn._

object SuiteRunner {
  private val LOG: Logger = Logger.getLogger(this.getClass.getName)
  /**
   * Put into every action's args when -t names a single yml file; clean_old_reports adds it to the
   * report file name, so reports from different case files in one directory do not collide.
   */
  val CASE_ALIAS_KEY = "alias"

  def main(args: Array[String]) {
    // Set only by -t, which is required, so a command line without it fails parsing with a
    // ParseException and exits before this is read.
    var testCaseDir: File = null
    var ymlFile = ""
    var useHiveServer2 = false
    var useKerberos = false
    var useLdap = false
    var choose = false
    var startFrom = false
    var actionSuite: ActionSuite = null
    var stage_num = 1
    var actionList: util.ArrayList[Action] = null
    var stages = ""
    var principal = ""
    var xmlFile = "conf.xml"
    var basedir: File = null
    var closeConnection = true //是否关闭connection,默认关闭

    val options: Options = new Options
    val parser: DefaultParser = new DefaultParser()
    val helpFormatter: HelpFormatter = new HelpFormatter

    val opt1: Option = new Option("t", true, "test dir name or a case.yml file in a test")
    opt1.setRequired(true)
    options.addOption(opt1)
    options.addOption("m", false, "use hive server2 or not")
    options.addOption("k", false, "use kerberos authentication or not")
    options.addOption("c", "choose-stage", false, "choose stages to run")
    options.addOption("s", "start-from", false, "choose a stage to start from")
    options.addOption("H", "help", false, "print help message")
    options.addOption("l", false, "use LDAP or not")
    options.addOption("C", "config", true, "conf.xml file")
    options.addOption("cleanup", true, "cleanup connection")


    try {
      val commandline = parser.parse(options, args)

      commandline.getOptions.foreach { option =>
        option.getOpt match {
          case "t" =>
            testCaseDir = new File(option.getValue)
          case "m" => useHiveServer2 = true
          case "k" => useKerberos = true
          case "c" => choose = true
          case "s" => startFrom = true
          case "l" => useLdap = true
          case "C" => xmlFile = option.getValue
          // Help is printed, and nothing is run.
          case "H" =>
            helpFormatter.printHelp("Test Framework", options, true)
            System.exit(0)
          // Scala's toBoolean accepts only "true" or "false" in any case; any other value throws
          // IllegalArgumentException, which the ParseException handler does not catch.
          case "cleanup" => closeConnection = option.getValue.toBoolean
          case _ => throw new IllegalArgumentException("Illegal Argument")
        }
      }


    } catch {
      case e: ParseException =>
        System.err.println("Parse exception occurred!")
        helpFormatter.printHelp("Test Framework", options, true)
        LOG.error("Exception happened when parsing argument list", e)
        System.exit(1)
    }

    val conf: Configuration = new Configuration()
    // A missing conf file is only reported here; the run goes on and the path is still added as a
    // resource below.
    if (!new File(xmlFile).exists()) {
      System.err.println("No conf.xml file found which is required")
      LOG.error("No conf.xml file found which is required")
    }
    println(System.getenv("INCEPTOR_SERVER"))
    // The environment variable wins, and conf.xml's kerberos.principal is read only when the
    // variable is unset or empty and Kerberos is on; without Kerberos the value may stay null and
    // is passed on as is.
    principal = System.getenv("KERBEROS_PRINCIPAL")

    conf.addResource(new Path(xmlFile))
    if (useKerberos) {
      if (principal == null || principal.isEmpty) {
        principal = conf.get("kerberos.principal")
      }
      if (principal == null) {
        System.err.println("No principal name given in conf.xml file")
        LOG.error("No principal name given in conf.xml file")
        System.exit(1)
      }
    }

    //Start testing
    LOG.info("                                             ")
    LOG.info("                                             ")
    LOG.info("                                             ")
    LOG.info("*********************************************")
    LOG.info("                                             ")
    LOG.info(s"Test $testCaseDir started...")
    LOG.info("                                             ")
    LOG.info("*********************************************")

    //testcaseDir是一个目录或是一个文件(*.yml)
    if (testCaseDir.exists()) {
      //文件夹存在
      if (testCaseDir.isDirectory) {
        // case.yml must sit directly in the given directory; subdirectories are not searched.
        if (new File(testCaseDir, "case.yml").exists()) {
          //找到case.yml后直接parse这个case
          ymlFile = testCaseDir.getAbsolutePath + "/case.yml"
        }
        else {
          LOG.fatal("No case.yml found")
          System.err.println("no case.yml found!")
          System.exit(1)
        }
      } //文件存在
      else {
        // Concatenation keeps the path as given, relative or absolute.
        ymlFile = testCaseDir + ""
      }
    } else {
      LOG.fatal("Test case dir not exists")
      System.err.println("Test case dir not exists!")
      System.exit(1)
    }

    // This check runs only after the test path is resolved, and it returns from main instead of
    // exiting, so the process status stays 0.
    if (choose && startFrom) {
      LOG.fatal("Argument Error: --start-from option and --choose-stage option can only choose one")
      System.err.println("--start-from option and --choose-stage option can only choose one")
      return
    }

    // Kerberos always implies HiveServer2, whatever -m says.
    if (useKerberos && !useHiveServer2) {
      useHiveServer2 = true
    }

    // This catches a principal that conf.xml gives as an empty string; a null one already exited
    // above.
    if (useKerberos && principal.isEmpty) {
      LOG.info("Kerberos is enabled, but principle is empty")
      System.out.println("Kerberos is enabled, but principle is empty!")
      System.exit(1)
    }

    try {
      actionSuite = CaseParser.parseCase(ymlFile)
      actionList = actionSuite.getActions
      //当case是单独的case文件时,在action里加入alias,用于清理旧的report
      if (testCaseDir.isFile) {
        val fileName = testCaseDir.getName
        // "case_join.yml" gives "join"; every occurrence is removed, so "case_a_case_b.yml" gives
        // "a_b".
        val caseAlias = fileName.replace("case_", "").replace(".yml", "")
        actionList.foreach(action => {
          // The put changes each parsed action's own args map, so the alias reaches both the
          // executors and clean_old_reports.
          action.getArgs.put(SuiteRunner.CASE_ALIAS_KEY, caseAlias)
        })
      }

      if (startFrom) {
        var idx = 1

        LOG.info("Choose to start test from a certain stage")
        // The numbering starts at 1, matching the numbers the user is asked to type.
        actionList.foreach { case action: CaseParser.Action =>
          LOG.debug("Stage " + idx + ": " + action.getDesc)
          println("Stage " + idx + ": " + action.getDesc)
          idx += 1
        }

        print("Now you can choose the stage you want to start from: ")
        try {
          stage_num = readInt()
          LOG.info("Test will start from stage " + stage_num)

          // This drops the first stage_num-1 actions, so entering 3 skips stages 1 and 2. Values
          // of 1 or less drop nothing. A value above the list size throws
          // IndexOutOfBoundsException, which is caught below as wrong input.
          for (i <- 1 until stage_num) {
            actionList.remove(0)
          }

        }
        catch {
          case e: NumberFormatException =>
            LOG.error("Input Error: Input is not a number")
            System.err.println("Wrong input! You should input an number!")
            System.exit(1)
          case e: IndexOutOfBoundsException =>
            LOG.error("Input Error: No such stage")
            System.err.println("Wrong input! There is no such stage!")
            System.exit(1)
        }
        // actionList is the same list the suite returned, trimmed in place; setting it again makes
        // the change explicit.
        actionSuite.setActions(actionList)

      }

      if (choose) {
        LOG.info("Choose to select stages to execute from this test")
        var idx = 1
        actionList.foreach { case action: CaseParser.Action =>
          LOG.debug("Stage " + idx + ": " + action.getDesc)
          println("Stage " + idx + ": " + action.getDesc)
          idx += 1
        }

        print("Now you can choose the stages you want to execute(separate stages with ','): ")
        // With input " 2, 4" each piece is trimmed, so stages 2 and 4 run.
        stages = readLine()
        LOG.info("Stages " + stages + "will run")

        // Picks come from the full parsed list, because start-from and choose-stage cannot both be
        // set.
        val newActionList = new util.ArrayList[CaseParser.Action]
        try {
          stages.split(",").foreach(stage => {
            // Stage numbers are 1-based and are kept in the order typed, so "3,1,3" runs stage 3
            // twice. An out-of-range number throws IndexOutOfBoundsException, caught below.
            newActionList.add(actionList.get(Integer.parseInt(stage.trim()) - 1))
          })
        } catch {
          case e: NumberFormatException =>
            LOG.error("Input Error: Input should be numbers separated by ','", e)
            System.err.println("Wrong input! You should input numbers separated by ','!")
            System.exit(1)
          case e: IndexOutOfBoundsException =>
            LOG.error("Input Error: No such stage", e)
            System.err.println("Wrong input! There is no such stage!")
            System.exit(1)
        }
        actionSuite.setActions(newActionList)
      }

      if (testCaseDir.isDirectory) {
        basedir = testCaseDir

      } else {
        // Builds the parent directory by dropping the last "/" segment of the absolute path, so
        // "tests/t1/case_a.yml" gives "<working dir>/tests/t1", and "case_a.yml" the working dir.
        val pathList = testCaseDir.getAbsolutePath.split("/")
        val stringBuilder = new StringBuilder
        for (i <- 0 until pathList.length - 1) {
          if (i == 0) stringBuilder.append(pathList(i))
          else stringBuilder.append("/" + pathList(i))
        }
        // For "/home/x/t1/case_a.yml" the split gives "", "home", "x", "t1", "case_a.yml", so the
        // empty first piece keeps the leading "/" and basedir becomes "/home/x/t1".
        basedir = new File(stringBuilder.toString)
      }
      val runner = new SuiteRunner(basedir, actionSuite, useHiveServer2,
        useKerberos, useLdap, principal, closeConnection)
      // A run in which an action fails exits with status 1.
      if (!runner.run) System.exit(1)
    }

    catch {
      // A YAML error is reported, and the exit status is 1.
      case e: YAMLException =>
        LOG.error("Error encountered when reading yaml file", e)
        System.err.println("case.yml format error or target file is not a yaml file at all!")
        System.exit(1)
    }
  }
}

/**
 * Runs one parsed suite. suiteDir is handed to every executor and names the report files, and the
 * connection and authentication flags are passed unchanged to each execute call.
 */
class SuiteRunner(

                   suiteDir: File,
                   actionSuite: ActionSuite,
                   useHiveServer2: Boolean,
                   useKerberos: Boolean,
                   useLdap: Boolean,
                   principal: String,
                   closeConnection: Boolean) {
  private val LOG: Logger = Logger.getLogger(this.getClass.getName)

  //清理老的report
  def clean_old_reports(baseDir: File) {
    // For each action whose verify arg equals "true", this deletes the report from an earlier run.
    // The report lives in JUNIT_REPORT_DIR when set and non-empty, or else in baseDir. Its name is
    // the baseDir name, then "_" and the alias if any, then "_" and the formatted src, then
    // ".xml". With baseDir t1 and alias join this gives "t1_join_<formatted src>.xml".
    LOG.info("start to clean old report xml file....")
    //当这个action的verify状态为true时
    actionSuite.getActions.foreach({ action =>
      val args = action.getArgs
      var needVerify = false
      val sqlSrc = args.get("src")
      // A missing key yields null, which never equals "true", so such actions are skipped.
      if (action.getArgs.get("verify") == "true") {
        needVerify = true
      }
      if (needVerify) {
        var logDir = System.getenv("JUNIT_REPORT_DIR")
        logDir = if (logDir != null && !logDir.isEmpty) logDir
        else baseDir.getAbsolutePath

        var caseName = ""
        if (args.get(SuiteRunner.CASE_ALIAS_KEY) == null) {
          caseName = baseDir.getName
        }
        else {
          caseName = baseDir.getName + "_" +
            args.get(SuiteRunner.CASE_ALIAS_KEY)
        }
        val logPathStr = (logDir + "/" + caseName + "_" +
          Utils.formatPath(sqlSrc) + ".xml")
        val logFile = new File(logPathStr)
        if (logFile.exists() && logFile.isFile) {
          LOG.info("Action: " + action.getAction + " need verify, " +
            "report file path: " + logPathStr + " has been existed" +
            " and is a file, deleted it now")
          // The boolean result of delete is ignored; a file that cannot be removed only leaves the
          // log line.
          logFile.delete
        }
      }
    })
    LOG.info("clen old repost xml file done.")
  }

  def run(): Boolean = {
    var stageNum = 1
    // Shared by every thread of a parallel action, so appends go through logList.synchronized.
    val logList: ArrayBuffer[ActionLog] = ArrayBuffer[ActionLog]()
    clean_old_reports(suiteDir)

    // Runs one action once and appends one ActionLog. A normal return is FAIL if any child log is
    // not PASS. An exception is PASS when expected. When unexpected, it is FAIL in parallel mode,
    // but in sequential mode it is rethrown past run and main, with no log and no summary.
    def localRunner(parallel: Boolean,
                    expectExcepiton: Boolean,
                    executable: Executable,
                    action: Action): ArrayBuffer[ActionLog] = {
      var log: ActionLog = null
      var result: ResultType.Value = ResultType.PASS
      var output: String = ""
      var actionLogs: List[ActionLog] = null
      try {
        // Written as a string into the action's args before every execute call, so the executor
        // reads it like any case.yml key.
        action.args.update("closeConnection", if (closeConnection) "true" else "false")
        actionLogs = executable.execute(action.getArgs,useHiveServer2, useKerberos, useLdap,principal)
        // With expectException set but no exception thrown, the result still follows the child
        // logs, so a clean run passes.
        if (actionLogs.count(_.result != ResultType.PASS) != 0) {
          result = ResultType.FAIL
        }
      } catch {
        case ex: Exception =>
          if (expectExcepiton) {
            result = ResultType.PASS
            output = ex.toString

          } else {
            if (parallel)
            {
              result = ResultType.FAIL
              output = ex.toString
              LOG.info("error here!")
              LOG.error(ex.toString)

            }
            else {
              throw ex
            }

          }
      }
      // timeTaken is always 0 here, and children stays null when execute threw.
      log = new ActionLog(action.getDesc, result, output, 0)
      log.children = actionLogs
      // Entries from threads are appended in the order the threads finish, not the order they
      // started.
      logList.synchronized {
        logList += log
      }
    }

    for (action <- actionSuite.getActions) {
      // Defaults are times 1, parallel false, expectException false and threadNum 1; a value that
      // is not a number or boolean throws here and is not caught.
      var times: Int = 1
      if (action.getArgs.contains("times")) {
        // times is used here only for the thread split below; in sequential mode the args reach
        // the executor unchanged.
        times = action.getArgs.get("times").toInt
      }
      LOG.info("times " + times)

      var parallel = false
      if (action.getArgs.contains("parallel")) {
        parallel = action.getArgs.get("parallel").toBoolean
      }
      LOG.info("parallel " + parallel)

      var expectExcepiton = false
      if (action.getArgs.contains("expectException")) {
        expectExcepiton = action.getArgs.get("expectException").toBoolean
      }
      LOG.info("expect exception " + expectExcepiton)

      var threadNum = 1
      if (action.getArgs.contains("threadNum")) {
        threadNum = action.getArgs.get("threadNum").toInt
      }
      LOG.info("thread number " + threadNum)

      var executable: Executable = null
      // One executor instance per action, shared by all its threads; unknown action names fall
      // back to EchoExecutor with no stage log line.
      action.getAction match {
        case "hdfs" =>
          executable = new HdfsExecutor(suiteDir)
          LOG.info("Stage " + stageNum + ": HDFS Executor")
        case "sql" =>
          executable = new HiveExecutor(suiteDir)
          LOG.info("Stage " + stageNum + ": Hive Executor")
        case "hbase" =>
          executable = new HbaseExecutor(suiteDir)
          LOG.info("Stage " + stageNum + ": Hbase Executor")
        case "shell" =>
          executable = new ShellCommandExecutor(suiteDir)
          LOG.info("Stage " + stageNum + ": Shell Command Executor")
        case "zookeeper" =>
          executable = new ZookeeperExecutor(suiteDir)
          LOG.info("Stage " + stageNum + ": Zookeeper Executor")
        case "java" =>
          executable = new JavaExecutor(suiteDir)
          LOG.info("Stage " + stageNum + ": Java Executor")
        case "sqoop2" =>
          executable = new Sqoop2Executor(suiteDir)
          LOG.info("Stage " + stageNum + ": Sqoop2 Executor")
        case "sqoop" =>
          executable = new SqoopExecutor(suiteDir)
          LOG.info("Stage " + stageNum + ": Sqoop Executor")
        case _ =>
          executable = new EchoExecutor(suiteDir)
      }
      stageNum += 1
      println(action.getDesc)
      if (parallel) {

        val actors = ArrayBuffer[Thread]()
        LOG.info("parallel threads " + threadNum)
        // Rounded up, so no run is dropped: times=10 with threadNum=3 gives each thread 4 runs, and
        // times=1 with threadNum=2 one run each. A threadNum of 0 throws ArithmeticException. This
        // overwrites "times" in the action's own args, which every thread below then reads.
        action.getArgs.put("times", ((times + threadNum - 1) / threadNum).toString) // how often a thread will run
        for (i <- 1 to threadNum) {
          LOG.info("create a new thread")
          // Each thread passes parallel = true, so an unexpected exception becomes a FAIL entry
          // instead of ending the thread.
          val actor = new Thread() {
            override def run() {
              LOG.info("running in thread")
              localRunner(parallel, expectExcepiton, executable, action)
            }
          }
          actors += actor
          LOG.info("start a new thread")
          actor.start()
        }

        LOG.info("wait for threads finished")
        // Joining before the next action means actions still run one after another; only the runs
        // of a single action overlap.
        actors.foreach(_.join())
        LOG.info("all threads fininsed")

      } else {
        LOG.info("running[" + stageNum + "]")
        localRunner(parallel, expectExcepiton, executable, action)
      }
    }

    var total = 0
    var failed = 0
    //根据log输出结果
    logList.foreach(actionLog => {
      println(actionLog.operation + "\t" + actionLog.result + "\t"
        + actionLog.timeTaken)
      total += 1
      if (actionLog.result != ResultType.PASS) {
        failed += 1
      }
    })

    println("Test " + suiteDir.getName + " Total Actions:" + total + "\t" +
      "Passed:" + (total - failed) + "\t" +
      "Failed:" + failed)

    // An empty action list gives total 0 and failed 0, so the run counts as passed.
    if (failed == 0) {
      return true
    }
    false
  }
}
