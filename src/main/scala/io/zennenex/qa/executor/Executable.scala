/*
 * Defines the executor contract: a string argument map plus connection and auth flags in, a list
 * of ActionLogs out. Executor adds a base directory, and EchoExecutor ignores every input and
 * returns one passing entry.
 */
package io.zennenex.qa.executor

import java.io.File
import java.util

import io.zennenex.qa.player.{ResultType, ActionLog}

trait Executable {
  def execute(args: util.HashMap[String, String], useHiveServer2: Boolean, useKerberos: Boolean, useLdap: Boolean, principal : String): List[ActionLog]
}

abstract class Executor(val baseDir: File) extends Executable {
}

class EchoExecutor(baseDir: File) extends Executor(baseDir) {
  override def execute(args: util.HashMap[String, String], useHiveServer2: Boolean, useKerberos: Boolean, useLdap: Boolean, principal : String):
  List[ActionLog] = {
    print("Be happy")
    List(new ActionLog("[ECHO]", ResultType.PASS, "", 0L))
  }
}
