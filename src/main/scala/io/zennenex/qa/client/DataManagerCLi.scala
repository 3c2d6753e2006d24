/*
 * Command-line entry point that turns `push` or `get` subcommands into a `Config` with scopt, then
 * hands the work to `CaseDataManager`. Push uploads a local directory and prints the version id
 * that `pushCaseData` returns. Get reads `latestVersion`, copies the named data onto the local
 * file system under the destination directory, and prints that version.
 */
package io.zennenex.qa.client

import java.io.File

import io.zennenex.qa.data.CaseDataManager
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.FileSystem
import scopt.OptionParser

/**
 * Defaults stand for "not given": an empty `mode` means no subcommand matched, and `checkConfig`
 * rejects it.
 */
case class Config(
                   mode: String = "",
                   dataDir: String = "",
                   dataName: String = "",
                   dataVersion: Int = -1,
                   dstDir: String = ""
                 )

object DataManagerCLi {
  def main(args: Array[String]): Unit = {
    val parser = new OptionParser[Config]("DataManagerCLi") {
      head("DataManagerCLi", "0.1")

      cmd("push")
        .action( (_, c) => c.copy(mode = "push") )
        .text("Push data to remote server.")
        .children{
          // Push sets only `dataDir`, so `dataName` stays empty and `main` derives it from the
          // directory.
          arg[String]("dataDir")
            .text("The data directory's name will be the data name.")
            .minOccurs(1)
            .maxOccurs(1)
            .action( (x, c) => c.copy(dataDir = x) )
        }

      cmd("get")
        .action( (_, c) => c.copy(mode = "get") )
        .children (
          arg[String]("dataName")
            .text("")
            .minOccurs(1)
            .maxOccurs(1)
            .action( (x, c) => c.copy(dataName = x) ),

          arg[String]("localDir")
            .text("")
            .minOccurs(1)
            .maxOccurs(1)
            .action( (x, c) => c.copy(dstDir = x) )
        )

      checkConfig{ c =>
        if (c.mode.isEmpty) failure("You must use one of the sub command push/get")
        else success
      }
    }

    parser.parse(args, Config()) match {
      case Some(config) =>
        config.mode match {
          case "push" =>
            var dataName = config.dataName
            // Derive the name from the last path element, e.g. "data/abc" gives "abc".
            if (dataName.isEmpty)
              dataName = new File(config.dataDir).getName
            val caseDataManager = new CaseDataManager(dataName)
            val nowVersion = caseDataManager.pushCaseData(config.dataDir)
            println(s"Now latest version id for $dataName is $nowVersion")
          case "get" =>
            val caseDataManager = new CaseDataManager(config.dataName)
            val nowVersion = caseDataManager.latestVersion
            // `getRaw` unwraps Hadoop's checksummed local file system, so no `.crc` side files are
            // written.
            caseDataManager.copyDataToOtherFileSystem(FileSystem.getLocal(new Configuration()).getRaw, config.dstDir)
            println(s"Version $nowVersion of ${config.dataName} is now in ${new File(config.dstDir, config.dataName)}")
          case _ => println(parser.usage)
        }
      // scopt has already printed its error messages by this point.
      case None => println("====================================")
    }
  }
}
