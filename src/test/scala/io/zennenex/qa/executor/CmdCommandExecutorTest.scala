/*
 * Runs CmdCommandExecutor in this JVM over a bracketed numeric range, then reads the JUnit XML
 * report it writes at the -f path plus ".xml". The test checks that [1-3] expands into one named
 * test case per number and that only the failing run carries an error.
 */
package io.zennenex.qa.executor

import java.io.File

import io.zennenex.qa.TestSupport._
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.Assert._
import org.junit.Test

class CmdCommandExecutorTest {
  @Test def rangeRunsEachNumberAndReportsTheFailingRun(): Unit = {
    val report = new File(tempDir("cmd"), "report")
    // With "test 2 -ge N", N=1 and N=2 succeed, and only N=3 fails because 2 is not greater than
    // or equal to 3.
    capture()(CmdCommandExecutor.main(Array("-t", "ranged", "-f", report.getPath, "-c", "test", "2", "-ge", "[1-3]")))

    val suite = DocumentBuilderFactory.newInstance.newDocumentBuilder.parse(new File(report.getPath + ".xml")).getDocumentElement
    val cases = suite.getElementsByTagName("testcase")
    assertEquals("3", suite.getAttribute("tests"))
    assertEquals(List("test 2 -ge 1", "test 2 -ge 2", "test 2 -ge 3"),
      (0 until cases.getLength).map(i => cases.item(i).getAttributes.getNamedItem("name").getNodeValue).toList)
    assertEquals(1, suite.getElementsByTagName("error").getLength)
    assertEquals("test 2 -ge 3", suite.getElementsByTagName("error").item(0).getParentNode.getAttributes.getNamedItem("name").getNodeValue)
  }
}
