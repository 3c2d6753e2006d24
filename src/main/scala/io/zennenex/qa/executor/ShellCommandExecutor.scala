/*
 * Runs shell work for a test step and reports each run as an ActionLog. execute reads "cmd" and
 * "shell_src" from the argument map and treats a missing key as empty. A non-empty cmd is split on
 * semicolons and each piece goes to doShellCommand. Otherwise shell_src is split on commas, and
 * each entry, or each file of an entry that is a directory, goes to doShellScript. Both helpers
 * collect stdout and stderr through a ProcessLogger, map exit code 0 to PASS and any other code to
 * FAIL, and time the run in milliseconds.
 */
package io.zennenex.qa.executor

import java.io.{BufferedWriter, File, FileWriter}
import java.nio.file.Files
import java.util

import io.zennenex.qa.player.{ActionLog, ResultType}
import org.apache.log4j.Logger

import scala.collection.mutable.ArrayBuffer
import sys.process._

class ShellCommandExecutor(baseDir: File) extends Executor(baseDir) {
  private val LOG: Logger = Logger.getLogger(this.getClass.getName)

  /**
   * Returns one ActionLog per command or script, in input order, so "a; b" yields two entries. The
   * Hive, Kerberos and LDAP flags and the principal are not read here.
   */
  override def execute(args: util.HashMap[String, String],
                       USE_HIVE_SERVER_2: Boolean,
                       USE_KERBEROS: Boolean,
                       USE_LDAP: Boolean,
                       principal: String):
  List[ActionLog] = {
    var cmd = args get "cmd"
    var shell_src = args get "shell_src"
    // A null from a missing key becomes "", so the match below and the isEmpty checks need no null
    // cases.
    if (cmd == null) {
      cmd = ""
    }
    if (shell_src == null) {
      shell_src = ""
    }
    (cmd, shell_src) match {
      // With both keys empty, one FAIL entry with elapsed time 0 stands for the whole call.
      case ("", "") => List(new ActionLog(args.toString, ResultType.FAIL, "miss args", 0L))
      case _ =>
        val list = new ArrayBuffer[ActionLog]()
        if (!cmd.isEmpty) LOG.debug("Commands are: " + cmd)
        if (!shell_src.isEmpty) LOG.debug("Shell scripts are: " + shell_src)
        // Shell scripts only run when no command is given
        if (cmd.isEmpty) {
          if (!shell_src.isEmpty) {
            if (shell_src contains ",") {
              // "a.sh, b" gives "a.sh" and " b", and each is trimmed before being resolved under
              // baseDir.
              val src_list = shell_src split ","
              src_list.foreach {
                src =>
                  if (new File(baseDir, src.trim).isDirectory) {
                    // A directory is resolved under baseDir, and each of its files runs as
                    // baseDir/<dir>/<file>.
                    new File(baseDir, src.trim).list.foreach(file => list.append(doShellScript(baseDir, src.trim + "/" + file)))
                  } else {
                    list.append(doShellScript(baseDir, src.trim))
                  }
              }
            } else {
              // Unlike the comma branch, this single entry is used untrimmed.
              if (new File(baseDir, shell_src).isDirectory) {
                new File(baseDir, shell_src).list.foreach(file => list.append(doShellScript(baseDir, shell_src + "/" + file)))
              } else {
                list.append(doShellScript(baseDir, shell_src))
              }
            }
          }
        } else {
          if (cmd contains ";") {
            // Each piece runs as its own process, so a failing piece does not stop the ones after
            // it.
            val cmd_list = cmd split ";"
            cmd_list.foreach {
              cmd => list.append(doShellCommand(cmd.trim))
            }
          } else {
            list.append(doShellCommand(cmd))
          }
        }
        list.toList
    }
  }

  private def doShellCommand(cmd: String): ActionLog = {
    var retVal: Int = 1
    var output: String = null
    var result = ResultType.FAIL
    val start: Long = System.currentTimeMillis
    val out = new StringBuilder
    val err = new StringBuilder

    val logger = ProcessLogger(
      (o: String) => {
        out.append(o + "\n")
      },
      (e: String) => {
        err.append(e + "\n")
      })

    // A plain String.! splits on whitespace and starts the program with no shell, so a pipe would
    // reach it as an ordinary argument. Such commands run through bash from a script file instead.
    if (cmd contains "|") {
      LOG.info("Execute command: " + cmd)
      LOG.debug("Since command is a pipeline, write it to a temporary file, then run it")
      // A new file of this run's own, readable by its owner alone, so no other run can swap it
      val script = Files.createTempFile("tmp", ".sh").toFile
      val writer = new BufferedWriter(new FileWriter(script))
      writer.write(cmd)
      writer.close()
      retVal = Seq("bash", script.getPath).!(logger)
      // The file is removed once bash has exited, whatever the exit code.
      script.delete()
      if (retVal == 0) {
        result = ResultType.PASS
        LOG.info("Command execution succeeded")
      } else {
        if (err.toString().trim.isEmpty) {
          LOG.error("Shell command execution failed due to shell script or command returned a nonzero code")
        } else {
          LOG.error(err.toString())
        }
        LOG.info("Command execution failed")
      }
      // Output has the form "[stdout]\n<lines>\n[stderr]\n<lines>", and each captured line ends in
      // a newline.
      output = "[stdout]\n" + out + "\n" + "[stderr]\n" + err
      new ActionLog(cmd, result, output, System.currentTimeMillis - start)
    } else {
      LOG.info("Execute command: " + cmd)
      // No shell is involved here, so "echo $HOME" passes the literal text $HOME to echo.
      retVal = cmd.!(logger)
      if (retVal == 0) {
        result = ResultType.PASS
        LOG.info("Command execution succeeded")
      } else {
        if (err.toString().trim.isEmpty) {
          LOG.error("Shell command execution failed due to shell script or command returned a nonzero code")
        } else {
          LOG.error(err.toString())
        }
        LOG.info("Command execution failed")
      }
      output = "[stdout]\n" + out + "\n" + "[stderr]\n" + err
      new ActionLog(cmd, result, output, System.currentTimeMillis - start)
    }
  }

  /**
   * file is relative to baseDir, such as "dir/run.sh" from a directory entry. The ActionLog
   * records the full bash command line, not just the file name.
   */
  private def doShellScript(baseDir: File, file: String): ActionLog = {
    var retVal: Int = 1
    var output: String = null
    var result = ResultType.FAIL
    val start: Long = System.currentTimeMillis
    val out = new StringBuilder
    val err = new StringBuilder

    val logger = ProcessLogger(
      (o: String) => {
        out.append(o + "\n")
      },
      (e: String) => {
        err.append(e + "\n")
      })

    val cmd = "bash " + baseDir.getAbsolutePath + "/" + file
    LOG.info("Running shell script: " + file)
    // The command string is split on whitespace into "bash" and the absolute script path.
    retVal = cmd.!(logger)
    if (retVal == 0) {
      result = ResultType.PASS
      LOG.info("Shell script execution succeeded")
    } else {
      LOG.error(err)
      LOG.info("Shell script execution failed")
    }
    output = "[stdout]\n" + out + "\n" + "[stderr]\n" + err
    new ActionLog(cmd, result, output, System.currentTimeMillis - start)
  }
}
