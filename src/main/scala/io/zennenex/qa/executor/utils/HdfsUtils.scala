/*
 * Wraps a Hadoop FileSystem, configured from the cluster's core-site and hdfs-site files, to
 * create, delete, test and copy HDFS paths. initFileSystem must run first, because every other
 * method reaches the fs field, which starts as null. mkdir checks write permission on the nearest
 * existing ancestor. The permission checks compare the owner and group with fixed names, not with
 * the caller's identity. put recurses through local directories and creates missing targets
 * through mkdir.
 */
package io.zennenex.qa.executor.utils

import java.io.File

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.permission.FsPermission
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.log4j.Logger

/**
  * HdfsUtils provides api for HDFS operations
  */
class HdfsUtils {
  private val LOG: Logger = Logger.getLogger(getClass.getName)

  final private val DEFAULT_CORE_SITE_XML: String = "/etc/hadoop/conf/core-site.xml"
  final private val DEFAULT_HDFS_SITE_XML: String = "/etc/hadoop/conf/hdfs-site.xml"
  /**
   * FsPermission reads this as octal, giving rwx to owner, group and others.
   */
  final private val DEFAULT_DIRECTORY_PERMISSION: String = "777"
  final private val DELETE_RECURSIVELY: Boolean = true

  /**
   * isReadable and isWritable match owner and group against these names to choose which triple of
   * the permission string to test.
   */
  final private val DEFAULT_USER: String = "root"
  final private val DEFAULT_GROUP: String = "hadoop"

  val hdfsConf = new Configuration()
  hdfsConf.addResource(new Path(DEFAULT_CORE_SITE_XML))
  hdfsConf.addResource(new Path(DEFAULT_HDFS_SITE_XML))

  /**
   * Null until initFileSystem assigns it.
   */
  private var fs: FileSystem = null

  def initFileSystem(): Boolean = {
    fs = FileSystem.get(hdfsConf)
    fs != null
  }

  /**
   * An existing path returns true unchanged. Otherwise the path and its missing parents are
   * created only if the nearest existing ancestor passes isWritable. For example, for /a/b/c with
   * only /a present, the permission on /a decides.
   */
  def mkdir(path: Path): Boolean = {
    var canWrite: Boolean = false

    if (exists(path)) {
      System.out.println("Directory: " + path + " already exists!")
      LOG.info("Directory: " + path + " already exists")
      return true
    }
    val firstExistingParent: Path = getFirstExistingParent(path)
    if (isWritable(firstExistingParent)) {
      canWrite = true
    }
    if (canWrite) {
      System.out.println("Have permission to create directory")
      LOG.info("Have permission to create directory")
      fs.mkdirs(path, new FsPermission(DEFAULT_DIRECTORY_PERMISSION))
    } else {
      System.err.println("Doesn't have permission to create directory")
      LOG.error("Doesn't have permission to create directory")
      false
    }
  }

  /**
   * Climbs one level at a time until exists succeeds, so the given path itself is never tested.
   */
  def getFirstExistingParent(path: Path): Path = {
    if (exists(path.getParent)) {
      path.getParent
    } else {
      getFirstExistingParent(path.getParent)
    }
  }

  /**
   * An absent path counts as deleted. Removal is recursive, and any exception yields false.
   */
  def delete(path: Path): Boolean = {
    try {
      if (!fs.exists(path)) {
        return true
      }
      fs.delete(path, DELETE_RECURSIVELY)
    } catch {
      case e: Exception => System.err.println("Exception in hdfs delete operation")
        LOG.error("Exception in hdfs delete operation", e)
        false
    }
  }

  def exists(path: Path): Boolean = fs.exists(path)

  def isReadable(path: Path): Boolean = {
    try {
      if (!exists(path)) {
        return isWritable(path.getParent)
      }
      // The permission string has nine characters, rwx for owner, group and others. For rwxr-x---,
      // the owner test reads index 0 'r', the group test index 3 'r', and others index 6 '-'.
      val permission = fs.getFileStatus(path).getPermission
      if (DEFAULT_USER == fs.getFileStatus(path).getOwner) {
        permission.toString.substring(0, 1) == "r"
      } else if (DEFAULT_GROUP == fs.getFileStatus(path).getGroup) {
        permission.toString.substring(3, 4) == "r"
      } else {
        permission.toString.substring(6, 7) == "r"
      }
    } catch {
      case e: Exception => false
    }
  }

  def isWritable(path: Path): Boolean = {
    try {
      if (!exists(path)) {
        // A missing path takes its parent's answer, recursing upward.
        return isWritable(path.getParent)
      }
      val permission: FsPermission = fs.getFileStatus(path).getPermission
      if (DEFAULT_USER == fs.getFileStatus(path).getOwner) {
        permission.toString.substring(1, 2) == "w"
      } else if (DEFAULT_GROUP == fs.getFileStatus(path).getGroup) {
        permission.toString.substring(4, 5) == "w"
      } else {
        permission.toString.substring(7, 8) == "w"
      }
    } catch {
      case e: Exception => false
    }
  }

  def isDeletable(path: Path): Boolean = {
    isWritable(path)
  }

  def put(localFileOrDir: String, hdfsTargetDir: String): Boolean = {
    try {
      // mkdir's result is ignored here, and the copy below keeps the local source and does not
      // overwrite.
      if (!exists(new Path(hdfsTargetDir))) {
        mkdir(new Path(hdfsTargetDir))
      }
      if (!new File(localFileOrDir).isDirectory()) {
        fs.copyFromLocalFile(false, false, new Path(localFileOrDir), new Path(hdfsTargetDir))
        true
      } else {
        // A directory's files go to a target directory of its name, and each must get there.
        val tmpDir = hdfsTargetDir + "/" + new File(localFileOrDir).getName
        new File(localFileOrDir).listFiles().map(file => put(file.getPath, tmpDir)).forall(done => done)
      }
    } catch {
      case e: Exception => System.err.println("Exception occurred when trying to put data to hdfs")
        false
    }
  }

  /**
   * The HDFS source is kept. Failures are only printed, so the caller gets no success flag.
   */
  def get(hdfsFile: String, localTargetDir: String) = {
    try {
      fs.copyToLocalFile(false, new Path(hdfsFile), new Path(localTargetDir))
    } catch {
      case e: Exception => System.err.println("Exception occurred when trying to get file from hfds to local file system")
    }
  }
}
