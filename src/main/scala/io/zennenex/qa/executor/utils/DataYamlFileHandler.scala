/*
 * Syncs one named case data set, whose wanted version is read from baseDir/data.yml, into dstDir
 * on the Hadoop file system configured by the local core-site and hdfs-site files. initFileSystems
 * must run first: it loads that configuration, optionally logs in from a keytab, and sets localFs,
 * which handle and the version helpers then share. handle compares the wanted version with the
 * highest version recorded by marker directories named name__version. It deletes stale data and
 * markers, copies the data through CaseDataManager and writes a new marker. Content is the bean
 * SnakeYAML fills from the file's data map.
 */
package io.zennenex.qa.executor.utils

import java.io.{File, FileInputStream}
import java.net.InetAddress

import io.zennenex.qa.data.CaseDataManager
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path, PathFilter}
import org.apache.hadoop.security.UserGroupInformation
import org.apache.log4j.Logger
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.Constructor

import scala.beans.BeanProperty

class DataYamlFileHandler(baseDir: String, dataName: String, dstDir: String, useKerberos: Boolean) {
  private val LOG: Logger = Logger.getLogger(this.getClass.getName)
  /**
   * Stays null until initFileSystems succeeds, and every HDFS call in this class goes through it.
   */
  private var localFs: FileSystem = null
  final private val DEFAULT_HDFS_KEYTAB_FILE: String = "/etc/hdfs1/hdfs.keytab"
  final private val DEFAULT_HDFS_SITE_FILE: String = "/etc/hadoop/conf/hdfs-site.xml"
  final private val DEFAULT_CORE_SITE_FILE: String = "/etc/hadoop/conf/core-site.xml"
  private val confLocal = new Configuration

  /**
   * Returns false instead of throwing when config loading, Kerberos login or FileSystem.get fails,
   * so callers must check the result before calling handle.
   */
  def initFileSystems(): Boolean = {
    try {
      confLocal.addResource(new Path(DEFAULT_CORE_SITE_FILE))
      confLocal.addResource(new Path(DEFAULT_HDFS_SITE_FILE))

      // Login comes before FileSystem.get so the file system is created under the keytab user's
      // credentials.
      if (useKerberos) {
        loginFromKeytab()
      }
      localFs = FileSystem.get(confLocal)
    } catch {
      case e: Exception =>
        LOG.error(s"Init FileSystem failed.", e)
        return false
    }
    true
  }

  /**
   * Only checks the local disk; parseYML later reads the same baseDir/data.yml path.
   */
  def checkExistence(): Boolean = {
    if (new File(s"$baseDir/data.yml").exists()) {
      LOG.info(s"Yaml file is: $baseDir/data.yml")
    }
    else {
      System.err.println(s"Yaml file: $baseDir/data.yml doesn't exists!")
      LOG.error(s"Yaml file: $baseDir/data.yml doesn't exists")
      return false
    }
    true
  }

  def parseYML(file : String): Content = {
    val input = new FileInputStream(new File(file))
    // A Constructor bound to Content maps the top-level mapping onto Content's bean properties, so
    // the file needs a data key mapping names to integer versions.
    val yaml = new Yaml(new Constructor(classOf[Content]))
    try yaml.load(input).asInstanceOf[Content] finally input.close()
  }

  def handle(): Boolean = {
    try {
      val content = parseYML(s"$baseDir/data.yml")
      // Null here means dataName is absent from the YAML map, and handle then returns false
      // without touching HDFS.
      val version = content.getData.get(dataName)

      if(version != null) {
        val dataManager = new CaseDataManager(dataName, version)

        val dstPath = new Path(dstDir)
        if (!localFs.exists(dstPath)) {
          localFs.mkdirs(dstPath)
        }

        val dataPath = new Path(dstPath, dataName)
        // When no data directory exists yet, markers are not consulted and the copy goes ahead.
        if(localFs.exists(dataPath)) {
          // check version, remove old version data
          val oldVersion = getCurrentDataVersion(dstPath, dataName)
          // Example: data.yml asks for 3 while markers foo__1 and foo__2 exist, so oldVersion is 2
          // and the old data is replaced; asking for 2 returns early instead.
          if(oldVersion != version) {
            LOG.info(s"case data:${dataName}is not in the right version, remove it first.")
            // The depth guard keeps the recursive delete off the root and shallow paths, so a data
            // directory at depth two or less stays in place while its markers are still removed.
            if(!dataPath.isRoot && dataPath.depth() > 2) {
              localFs.delete(new Path(dstPath, dataName), true)
            }
            cleanDataMark(dstPath, dataName)
          } else {
            LOG.info(s"case data:${dataName} already exists, skip...")
            return true
          }
        }
        dataManager.copyDataToOtherFileSystem(localFs, dstDir)
        if(useKerberos) {
          setOwnerRecursively(localFs, dataPath)
        }
        // The marker is written last, so if any earlier step throws, no marker for the new version
        // exists.
        localFs.mkdirs(new Path(dstPath, s"${dataName}__$version"))

        LOG.info(s"case data:${dataName} has uploaded to $dstDir")
      } else {
        return false
      }

    } catch {
      case e: Exception =>
        System.err.println()
        LOG.error(s"Exception occurred when handling data.yml", e)
        return false
    }
    true
  }

  /**
   * Depth-first walk that sets the owner to hive on the path and every descendant, passing null so
   * the group is left as is; it always returns true, and a failing call propagates out.
   */
  def setOwnerRecursively(fileSystem: FileSystem, path: Path): Boolean = {
    fileSystem.setOwner(path, "hive", null)
    if(fileSystem.isDirectory(path)) {
      val statuses = fileSystem.listStatus(path)
      for(status <- statuses) {
        setOwnerRecursively(fileSystem, status.getPath)
      }
    }
    true
  }

  /**
   * Returns the largest numeric suffix among dataName__N entries in dstPath, or 0 when none exist.
   * Example: foo__2 and foo__10 give 10, since the suffix starts dataName.length + 2 characters
   * in; a non-numeric suffix makes parseInt throw, which handle catches.
   */
  def getCurrentDataVersion(dstPath: Path, dataName: String): Int = {
    var version = 0

    val statuses = localFs.listStatus(dstPath, new PathFilter {
      override def accept(path: Path): Boolean = {
        if(path.getName.startsWith(s"${dataName}__")) {
          true
        } else {
          false
        }
      }
    })

    for(status <- statuses) {
      val dirName = status.getPath.getName
      val tempVersion = Integer.parseInt(dirName.substring(dataName.length + 2))
      if(tempVersion > version) {
        version = tempVersion
      }
    }

    LOG.info(s"data version for $dataName now is$version")
    version
  }

  /**
   * Removes every dataName__ marker whatever its version, so after a reload only the marker handle
   * writes remains.
   */
  def cleanDataMark(dstPath: Path, dataName: String) {
    val statuses = localFs.listStatus(dstPath, new PathFilter {
      override def accept(path: Path): Boolean = {
        if(path.getName.startsWith(s"${dataName}__")) {
          true
        } else {
          false
        }
      }
    })

    for(status <- statuses) {
      localFs.delete(status.getPath, true)
    }
  }

  def loginFromKeytab() {
    // Built from the local host name and the TDH realm, e.g. host node1 gives hdfs/node1@TDH.
    val principal = s"hdfs/${InetAddress.getLocalHost.getHostName}@TDH"

    LOG.info(s"Kerberos enabled, use principal: $principal")
    confLocal.set("hadoop.security.authentication", "kerberos")
    UserGroupInformation.setConfiguration(confLocal)
    UserGroupInformation.loginUserFromKeytab(principal, DEFAULT_HDFS_KEYTAB_FILE)
  }
}

class Content {
  /**
   * Filled by SnakeYAML through the generated setter; stays null when the file has no data key, so
   * handle's getData.get throws and handle returns false.
   */
  @BeanProperty var data: java.util.HashMap[String, Integer] = null
}
