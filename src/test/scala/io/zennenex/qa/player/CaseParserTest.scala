/*
 * Parses the example suite in src/main/resources and checks its stage order, that every stage has
 * a description and arguments, and the second stage's shell_src.
 */
package io.zennenex.qa.player

import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class CaseParserTest {
  @Test def exampleSuiteParsesIntoItsStages(): Unit = {
    CaseParser.main(Array())
    val actions = CaseParser.parseCase("src/main/resources/case.yml").getActions.asScala
    assertEquals(List("shell", "shell", "sql", "zookeeper", "hbase", "sqoop"), actions.map(_.getAction).toList)
    assertTrue(actions.forall(action => action.getDesc != null && !action.getArgs.isEmpty))
    assertEquals("hello.sh", actions(1).getArgs.get("shell_src"))
  }
}
