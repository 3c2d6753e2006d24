/*
 * Runs the HBase source files named in the "hbase_src" argument through HbaseUtils and collects
 * their logs in order. Each name is resolved under baseDir. Kerberos and the principal are only
 * handed on to HbaseUtils.
 */
package io.zennenex.qa.executor

import java.io.File
import java.util

import io.zennenex.qa.player.{ResultType, ActionLog}
import io.zennenex.qa.executor.utils.HbaseUtils
import org.apache.log4j.Logger

class HbaseExecutor(baseDir: File) extends Executor(baseDir) {
  private val LOG = Logger.getLogger(getClass.getName)
  override def execute(args: util.HashMap[String, String], useHiveServer2: Boolean, useKerberos: Boolean, useLdap: Boolean, principal : String):
  List[ActionLog] = {
    // A missing key gives one ERROR entry and runs nothing.
    if (args.get("hbase_src") == null) {
      return List(new ActionLog(args.toString, ResultType.ERROR, "Miss args", 0L))
    }
    val hbaseSrc = args.get("hbase_src")
    var list = List[ActionLog]()
    LOG.debug("Hbase sources are: " + hbaseSrc)
    if (useKerberos) {
      LOG.debug("Kerberos is enabled, will do hbase actions as super user")
    }
    val hbaseUtils = new HbaseUtils(useKerberos, principal, baseDir)
    // With "a,b", a.hbase runs before b; a value without commas is treated as a single file.
    if (hbaseSrc.contains(",")) {
      val src_list = hbaseSrc.split(",")
      for (src <- src_list) {
        list = list ::: hbaseUtils.executeCmd(new File(baseDir + "/" + src))
      }
    } else {
      list = list ::: hbaseUtils.executeCmd(new File(baseDir + "/" + hbaseSrc))
    }
    list
  }

}
