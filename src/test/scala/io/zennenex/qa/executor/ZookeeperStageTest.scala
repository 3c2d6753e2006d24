/*
 * Runs zookeeper stages whose operation string chains calls separated by ';', on a nanoTime-named
 * znode so that runs don't collide. A create under a parent that does not exist fails without
 * stopping the next stage. A direct ZookeeperExecutor call returns one log per call, and the get
 * after delete fails. An operation name the executor does not know is expected to throw.
 */
package io.zennenex.qa.executor

import java.io.File

import io.zennenex.qa.TestSupport._
import org.junit.Assert._
import org.junit.Test

// Needs the ZooKeeper server of stubs/bin/start-hosts on 127.0.0.1:2181.
class ZookeeperStageTest {
  @Test def everyOperationAndAFailingCreate(): Unit = {
    val node = "/qa_test_" + System.nanoTime
    val dir = tempDir("zookeeper")
    write(new File(dir, "case.yml"),
      s"""actions:
         |  - {desc: znode, action: zookeeper, args: {operation: "create($node,one);get($node);set($node,two);ls($node);delete($node)"}}
         |  - {desc: missing parent, action: zookeeper, args: {operation: "create($node/missing/child,x)"}}
         |  - {desc: after, action: zookeeper, args: {operation: "ls(/)"}}
         |""".stripMargin)
    assertEquals(List("znode" -> "PASS", "missing parent" -> "FAIL", "after" -> "PASS"), results(runSuite("-t", dir.getPath)))

    val logs = new ZookeeperExecutor(dir).execute(new java.util.HashMap(java.util.Map.of("operation",
      s"create($node,one);get($node);set($node,two);ls($node);delete($node);get($node)")), false, false, false, null)
    assertEquals(List("PASS", "PASS", "PASS", "PASS", "PASS", "FAIL"), logs.map(_.result.toString))
  }

  /**
   * expected = classOf[Exception] accepts an exception of any subclass.
   */
  @Test(expected = classOf[Exception]) def unknownOperationThrows(): Unit = {
    new ZookeeperExecutor(tempDir("zookeeper")).execute(new java.util.HashMap(java.util.Map.of("operation", "stat(/)")),
      false, false, false, null)
  }
}
