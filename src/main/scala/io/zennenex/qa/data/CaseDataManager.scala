package io.zennenex.qa.data

import java.io.{File, FileNotFoundException}

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, FileUtil, Path}
import org.apache.log4j.Logger

import scala.util.Try

/**
  * The case data store: a Hadoop file system directory, named by case.data.dir in ./conf.xml,
  * laid out as <root>/<dataName>/<version>/.
  *
  * @param version the version to read, or -1 for the latest
  */
class CaseDataManager(dataName: String, version: Int) {
  private val LOG = Logger.getLogger(this.getClass.getName)
  private val conf = new Configuration()
  conf.addResource(new Path("conf.xml"))
  private val dataRoot = new Path(conf.get("case.data.dir"), dataName)
  private val storeFs: FileSystem = dataRoot.getFileSystem(conf)

  def this(dataName: String) = this(dataName, -1)

  // 0 when the data has no version yet.
  def latestVersion: Int =
    if (!storeFs.exists(dataRoot)) 0
    else (0 +: storeFs.listStatus(dataRoot).flatMap(s => Try(s.getPath.getName.toInt).toOption)).max

  /**
    * Uploads the contents of localDir as version latest+1 and returns that version.
    */
  def pushCaseData(localDir: String): Int = {
    if (!new File(localDir).isDirectory) {
      throw new FileNotFoundException(s"Case data directory $localDir does not exist")
    }
    val newVersion = latestVersion + 1
    val versionPath = new Path(dataRoot, newVersion.toString)
    storeFs.mkdirs(versionPath)
    new File(localDir).listFiles().foreach(file =>
      storeFs.copyFromLocalFile(false, true, new Path(file.getAbsolutePath), new Path(versionPath, file.getName)))
    LOG.info(s"Case data $dataName pushed as version $newVersion")
    newVersion
  }

  /**
    * Copies the contents of this version to dstDir/<dataName> on fs.
    */
  def copyDataToOtherFileSystem(fs: FileSystem, dstDir: String): Unit = {
    val readVersion = if (version < 0) latestVersion else version
    val versionPath = new Path(dataRoot, readVersion.toString)
    if (!storeFs.exists(versionPath)) {
      throw new FileNotFoundException(s"Case data $dataName has no version $readVersion")
    }
    val target = new Path(dstDir, dataName)
    fs.mkdirs(target)
    storeFs.listStatus(versionPath).foreach(status =>
      FileUtil.copy(storeFs, status.getPath, fs, new Path(target, status.getPath.getName), false, true, conf))
    LOG.info(s"Case data $dataName version $readVersion copied to $target")
  }
}
