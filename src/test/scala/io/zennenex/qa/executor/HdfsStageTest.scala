/*
 * Exercises the case data store and the hdfs stage: DataManagerCLi pushes local directories as
 * numbered versions and gets them back, the put operation copies the version that data.yml pins,
 * HdfsUtils.put copies a file or a directory, and rm deletes one or several paths. A
 * nanoTime-based data name keeps each test's versions apart in the shared store, so version
 * numbers start at 1 in every test.
 */
package io.zennenex.qa.executor

import java.io.{File, FileNotFoundException}

import io.zennenex.qa.TestSupport._
import io.zennenex.qa.client.DataManagerCLi
import io.zennenex.qa.executor.utils.HdfsUtils
import org.junit.Assert._
import org.junit.Test

class HdfsStageTest {
  private val dataName = "data_" + System.nanoTime

  // Pushes a directory twice, as versions 1 and 2, each with its own file.
  private def pushTwoVersions(): Unit = {
    val local = new File(tempDir("push"), dataName)
    write(new File(local, "sub/v1.csv"), "a,1\n")
    // The second push still holds sub/v1.csv and adds v2.csv, so version 2 has both files while
    // version 1 has only the first.
    assertTrue(capture()(DataManagerCLi.main(Array("push", local.getPath))).contains(s"latest version id for $dataName is 1"))
    write(new File(local, "v2.csv"), "b,2\n")
    assertTrue(capture()(DataManagerCLi.main(Array("push", local.getPath))).contains(s"latest version id for $dataName is 2"))
  }

  @Test def pushedDataComesBackWithGet(): Unit = {
    val missing = new File(tempDir("missing"), dataName).getPath
    val error = assertThrows(classOf[FileNotFoundException], () => DataManagerCLi.main(Array("push", missing)))
    assertTrue(error.getMessage, error.getMessage.contains(missing))
    pushTwoVersions() // still versions 1 and 2: the failed push made none

    val target = tempDir("get")
    // Get with no version is expected to return version 2, so both files come back under
    // target/dataName.
    val output = capture()(DataManagerCLi.main(Array("get", dataName, target.getPath)))
    assertTrue(output, output.contains(new File(target, dataName).getPath))
    assertEquals("a,1\n", read(new File(target, s"$dataName/sub/v1.csv")))
    assertEquals("b,2\n", read(new File(target, s"$dataName/v2.csv")))
  }

  @Test def putStageCopiesTheVersionNamedInDataYml(): Unit = {
    pushTwoVersions()
    val dir = tempDir("put")
    val dst = new File(dir, "warehouse/tables")
    write(new File(dir, "case.yml"),
      s"""actions:
         |  - {desc: put, action: hdfs, args: {operation: put, src: $dataName, dst: $dst}}
         |  - {desc: put without src, action: hdfs, args: {operation: put, dst: $dst}}
         |""".stripMargin)
    // Rewrites data.yml to pin one version, then reruns the whole suite in a new JVM and returns
    // its summary pairs.
    def put(version: Int): List[(String, String)] = {
      write(new File(dir, "data.yml"), s"data: {$dataName: $version}\n")
      results(runSuite("-t", dir.getPath))
    }

    assertEquals(List("put" -> "PASS", "put without src" -> "FAIL"), put(1))
    assertTrue(new File(dst, s"$dataName/sub/v1.csv").isFile)
    assertFalse(new File(dst, s"$dataName/v2.csv").exists)
    // The test expects a sibling directory dataName__1 marking the copied version. A second put of
    // version 1 leaves kept.txt in place, while a put of version 2 replaces the copy, drops
    // kept.txt and swaps the marker for dataName__2.
    val marker = new File(dst, s"${dataName}__1")
    assertTrue(marker.isDirectory)
    write(new File(dst, s"$dataName/kept.txt"), "same version: left alone\n")
    assertEquals("put" -> "PASS", put(1).head)
    assertTrue(new File(dst, s"$dataName/kept.txt").exists)

    assertEquals("put" -> "PASS", put(2).head)
    assertTrue(new File(dst, s"$dataName/v2.csv").isFile)
    assertFalse(new File(dst, s"$dataName/kept.txt").exists)
    assertFalse(marker.exists)
    assertTrue(new File(dst, s"${dataName}__2").isDirectory)
  }

  @Test def putCopiesAFileOrADirectory(): Unit = {
    val dir = tempDir("hdfsput")
    val file = write(new File(dir, "local/a.csv"), "a,1\n")
    write(new File(dir, "local/sub/b.csv"), "b,2\n")
    val hdfs = new HdfsUtils
    assertTrue(hdfs.initFileSystem())
    assertTrue(hdfs.put(file.getPath, s"$dir/files"))
    assertEquals("a,1\n", read(new File(dir, "files/a.csv")))
    assertTrue(hdfs.put(s"$dir/local", s"$dir/dirs"))
    assertEquals("b,2\n", read(new File(dir, "dirs/local/sub/b.csv")))
    assertFalse("an existing file is not overwritten", hdfs.put(s"$dir/local", s"$dir/dirs"))
  }

  @Test def rmStageDeletesOneOrSeveralPaths(): Unit = {
    val dir = tempDir("rm")
    // Writes data/a, data/b/c and data/d. The second rm takes a comma-separated list naming the
    // directory b and the file d, so after both stages data is empty.
    val files = Seq("a", "b/c", "d").map(name => write(new File(dir, s"data/$name"), name))
    write(new File(dir, "case.yml"),
      s"""actions:
         |  - {desc: rm one, action: hdfs, args: {operation: rm, dst: ${files.head}}}
         |  - {desc: rm several, action: hdfs, args: {operation: rm, dst: "${dir}/data/b, ${files(2)}"}}
         |""".stripMargin)
    assertEquals(List("rm one" -> "PASS", "rm several" -> "PASS"), results(runSuite("-t", dir.getPath)))
    assertEquals(List(), new File(dir, "data").list.toList)
  }
}
