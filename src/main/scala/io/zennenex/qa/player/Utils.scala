/*
 * Runs external commands and records each run as an ActionLog, then renders a list of those logs
 * as a JUnit-style XML report. runCmd captures stdout, stderr, exit status and elapsed
 * milliseconds. writeJunitReport turns each log's ResultType into an error or failure element, and
 * derives the test count and summed time from the list.
 */
package io.zennenex.qa.player

import javax.xml.parsers.DocumentBuilderFactory

import org.apache.log4j.Logger
import org.apache.tools.ant.util.DOMElementWriter
import java.io._

import scala.sys.process._

/**
  * Helper functions for the tool
  */
object Utils {
  /**
   * Prefixed to the suite name to form the classname and suite name attributes, so reports group
   * under one package.
   */
  final val FAKE_PACKAGE = "io.zennenex.player."

  final val PASS_MSG = "Test passed"
  final val EXCEPTION_MSG = "SQL Exception encountered"
  final val FAIL_MSG = "Script Error"
  final val LINE_DIFF_MSG = "Result set has different number of lines"
  final val SQL_DIFF_MSG = "Sql query is different"
  final val RESULT_DIFF_MSG = "Result set is different from reference"

  private val LOG = Logger.getLogger(Utils.getClass.getName)

  /**
   * The string goes through scala.sys.process's String-to-ProcessBuilder conversion, which splits
   * it on whitespace without a shell, so pipes, redirects and quoting are not interpreted.
   */
  def runCmd(cmd: String): ActionLog = {
    val start = System.currentTimeMillis()
    val out = new StringBuilder
    val err = new StringBuilder
    val logger = ProcessLogger((o: String) => out.append(o + "\n"),
      (e: String) => err.append(e + "\n"))
    // Starts non-zero so that a command which throws before giving an exit status, such as a
    // missing executable, is reported as FAIL.
    var retVal = 1
    try {
      LOG.info("Execute command: " + cmd)
      retVal = cmd.!(logger)
    } catch {
      case e: Exception => {
        err.append(e.getMessage)
        LOG.error(e.getMessage)
      }
    }
    var result = ResultType.FAIL
    if (retVal == 0) {
      result = ResultType.PASS
      LOG.info("Command execution succeeded")
    }
    else {
      LOG.error(err)
      LOG.info("Command execution failed")
    }
    // Both captured streams go into one output under headers, and the elapsed time includes the
    // logging done above.
    new ActionLog(cmd, result, "[stdout]\n" + out + "\n[stderr]\n" + err, System.currentTimeMillis() - start)
  }

  def getFQDN: String = {
    "hostname -f".!!.trim
  }

  /**
   * For example, "a/b/c.sql" becomes "a_b_c.sql".
   */
  def formatPath(srcName: String) = srcName.replace('/', '_')

  def writeJunitReport(suiteName: String, file: File, actionLogs: List[ActionLog]) = {
    try {
      val docBuilder = DocumentBuilderFactory.newInstance.newDocumentBuilder
      val doc = docBuilder.newDocument
      val rootElement = doc.createElement("testsuite")
      var totalTime = 0L
      var currentTest: org.w3c.dom.Element = null
      actionLogs.foreach { x =>
        {
          totalTime = totalTime + x.timeTaken
          currentTest = doc.createElement("testcase")
          rootElement.appendChild(currentTest)
          currentTest.setAttribute("name", x.operation)
          currentTest.setAttribute("classname", FAKE_PACKAGE + suiteName)
          // Milliseconds are converted to fractional seconds; for example, 1500 becomes "1.5".
          currentTest.setAttribute("time", String.valueOf(x.timeTaken / 1000.0))
          x.result match {
            // Only FAIL is written as an error; the comparison and exception results are written
            // as failures.
            case ResultType.FAIL => {
              val error = doc.createElement("error")
              currentTest.appendChild(error)
              error.setAttribute("type", FAIL_MSG)
              error.setAttribute("message", FAIL_MSG)

            }
            case ResultType.GOT_EXCEPTION => {
              val fail = doc.createElement("failure")
              currentTest.appendChild(fail)
              fail.setAttribute("type", "SQL Exception")
              fail.setAttribute("message", EXCEPTION_MSG)
            }
            case ResultType.LINE_DIFF => {
              val fail = doc.createElement("failure")
              currentTest.appendChild(fail)
              fail.setAttribute("type", "Different number of lines")
              fail.setAttribute("message", LINE_DIFF_MSG)
            }
            case ResultType.RESULT_DIFF => {
              val fail = doc.createElement("failure")
              currentTest.appendChild(fail)
              fail.setAttribute("type", "Different result set")
              fail.setAttribute("message", RESULT_DIFF_MSG)
            }
            case ResultType.SQL_DIFF => {
              val fail = doc.createElement("failure")
              currentTest.appendChild(fail)
              fail.setAttribute("type", "Different sql")
              fail.setAttribute("message", SQL_DIFF_MSG)
            }
            // Any other result, PASS included, adds no child element, so the case counts as
            // passed.
            case other =>
          }
          val out = doc.createElement("system-out")
          currentTest.appendChild(out)
          out.appendChild(doc.createCDATASection(x.output))
        }
      }
      val suiteOut = doc.createElement("system-out")
      rootElement.appendChild(suiteOut)
      suiteOut.appendChild(doc.createCDATASection("Testing123~~~Testing123~~~"))
      rootElement.setAttribute("name", FAKE_PACKAGE + suiteName)
      rootElement.setAttribute("tests", String.valueOf(actionLogs.size))
      // Long division truncates the suite time to whole seconds; for example, 2999 ms gives "2",
      // unlike the fractional per-case times.
      rootElement.setAttribute("time", String.valueOf(totalTime / 1000))
      val wri = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF8"))
      wri.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n")
      new DOMElementWriter().write(rootElement, wri, 0, "  ")
      wri.close()
    } catch {
      // Any exception is rethrown wrapped in an Error, so callers catching only Exception will not
      // intercept it.
      case e: Exception => throw new ExceptionInInitializerError(e)
    }
  }
}
