/*
 * Runs HBase shell scripts by piping each file through cat into an hbase shell process, optionally
 * getting a Kerberos ticket with kinit from a fixed keytab first. executeCmd chooses between one
 * file and every entry of a directory. Each script run becomes an ActionLog whose result type is
 * PASS, FAIL, ERROR or GOT_EXCEPTION. Output is captured through cmdLogger into out and err,
 * buffers shared by every run on the instance.
 */
package io.zennenex.qa.executor.utils

import java.io.File
import java.net.{InetAddress, UnknownHostException}

import org.apache.log4j.Logger

import io.zennenex.qa.player.{ActionLog, ResultType}

import sys.process._
import scala.collection.mutable.ArrayBuffer

/**
  * @param useKerberos whether use kerberos or not
  * @param principal   principal to kinit
  * @param baseDir     directory of case
  */
class HbaseUtils(useKerberos: Boolean, principal: String, baseDir: File) {
  private val LOG: Logger = Logger.getLogger(this.getClass.getName)
  final private val HBASE_COMMAND: String = "hbase shell"
  final private val DEFAULT_HBASE_KEYTAB_FILE: String = "/etc/hyperbase1/hbase.keytab"
  /**
   * Both buffers only grow; each run appends to whatever earlier runs left.
   */
  private val out = new StringBuilder()
  private val err = new StringBuilder()
  val cmdLogger = ProcessLogger(
    o => out.append(o + "\n"),
    e => err.append(e + "\n"))

  /**
   * If the part before @ equals the local host name the result becomes hostname@TDH, so
   * node1@OTHER becomes node1@TDH; any other principal passes through unchanged, and a failed
   * host-name lookup yields null.
   */
  def getActualPrincipal(principal: String): String = {
    try {
      val hostname = InetAddress.getLocalHost.getHostName
      if (principal.split("@")(0) == hostname) s"$hostname@TDH" else principal
    } catch {
      case unknownHostException: UnknownHostException =>
        System.err.println(s"Unknown Host Exception when getting localhost name")
        LOG.error(s"Unknown Host Exception when getting localhost name", unknownHostException)
        null
    }
  }

  /**
    * execute commands in file or directory
    *
    * @param hbaseSrc hbase shell script file or directory containing script file(s)
    */
  def executeCmd(hbaseSrc: File): List[ActionLog] = {
    // A single file is wrapped in a one-element list so both branches return the same type.
    if (hbaseSrc.isDirectory) handleDirectory(hbaseSrc) else List(handleFile(hbaseSrc))
  }

  def handleFile(hbaseSrc: File): ActionLog = {
    // execute single script file
    if (!hbaseSrc.exists()) {
      System.err.println(s"$hbaseSrc doesn't exist!")
      LOG.error(s"$hbaseSrc doesn't exist")
      new ActionLog("Hbase Executor", ResultType.ERROR, "Source file not exists", 0)
    } else {
      try {
        if (useKerberos) {
          LOG.debug(s"Use $DEFAULT_HBASE_KEYTAB_FILE" +
            s"as default keytab file and hdfs/${getActualPrincipal(principal)}" +
            s"as default principal")
          LOG.info(s"Execute command: kinit hbase/${getActualPrincipal(principal)}" +
            s"$DEFAULT_HBASE_KEYTAB_FILE")
          // The exit code of kinit is discarded, so the script still runs when kinit fails.
          Seq("kinit",
            s"hbase/${getActualPrincipal(principal)}", "-kt",
            DEFAULT_HBASE_KEYTAB_FILE
          ).!
        }

        LOG.info(s"Execute command: cat $hbaseSrc | hbase shell")

        // #| feeds cat's stdout into hbase shell's stdin, and ! waits and returns the exit code of
        // the last process, which decides between PASS and FAIL.
        val retVal = (s"cat ${hbaseSrc.getAbsolutePath}" #| HBASE_COMMAND).!(cmdLogger)

        if (retVal == 0) {
          LOG.info(s"Hbase commands execute succeeded")
          new ActionLog("Hbase Executor", ResultType.PASS, "Pass", 0)
        } else {
          LOG.error(s"Hbase commands execute failed")
          // Logs the whole err buffer, which also holds stderr from earlier runs on this instance.
          LOG.error(err)
          new ActionLog("Hbase Executor", ResultType.FAIL, "Oops", 0)
        }
      } catch {
        case e: Exception =>
          err.append(e.getMessage)
          LOG.error(e.getMessage)
          new ActionLog("Hbase Executor", ResultType.GOT_EXCEPTION, "Got exception", 0)
      }
    }
  }

  def handleDirectory(hbaseSrc: File): List[ActionLog] = {
    // read every file of directory and execute them
    val actionLogList = new ArrayBuffer[ActionLog]
    LOG.info("Hbase source is directory, will execute all files in it")
    // Entries come from File.list in no guaranteed order and run one after another; subdirectory
    // entries are also passed to handleFile.
    hbaseSrc.list().map(p => actionLogList.append(handleFile(new File(hbaseSrc.getAbsolutePath + "/" + p))))
    actionLogList.toList
  }
}
