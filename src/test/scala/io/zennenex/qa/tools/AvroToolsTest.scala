/*
 * Runs the three Avro command-line tools on one result file that holds two statements and checks
 * what each prints or writes. Their standard output is captured, and the editor is also fed
 * standard input.
 */
package io.zennenex.qa.tools

import java.io.File

import io.zennenex.qa.TestSupport._
import io.zennenex.qa.serde.{AvroUtils, Result}
import io.zennenex.qa.verify.VerifyTest.{result, resultFile}
import org.junit.Assert._
import org.junit.Test

class AvroToolsTest {
  private def twoStatements(): File = resultFile(new File(tempDir("avro"), "q1.sql"),
    result("select region, amount from sales", Seq("north\t100.5", "south\tnull")),
    result("select count(*) from sales", Seq("2")))

  @Test def readerPrintsEveryRecord(): Unit = {
    val output = capture()(AvroReader.main(Array(twoStatements().getPath)))
    assertTrue(output.contains("Sql 1: select region, amount from sales\nMeta:\nException:\nnorth\t100.5\nsouth\tnull\n"))
    assertTrue(output.contains("Sql 2: select count(*) from sales\nMeta:\nException:\n2\n"))
  }

  @Test def editorSetsEachMetaFromStdin(): Unit = {
    val file = twoStatements()
    // The editor takes one stdin line per record, in file order, and writes its output next to the
    // input with .new appended.
    capture("0,3\n1\n")(AvroEditor.main(Array(file.getPath)))
    val reader = new AvroUtils().genDataFileReader(file.getPath + ".new")
    val metas = Iterator.continually(reader).takeWhile(_.hasNext).map(_.next().getMeta.toString).toList
    assertEquals(List("0,3", "1"), metas)
  }

  @Test def resultVerificationComparesRowsWithATextFile(): Unit = {
    val file = twoStatements()
    // same.txt lists the rows in another order and writes NULL where the file has null, yet the
    // tool still prints Same.
    val same = write(new File(file.getParentFile, "same.txt"), "2\nsouth\tNULL\nnorth\t100.5\n")
    val different = write(new File(file.getParentFile, "different.txt"), "2\nsouth\t7\nnorth\t100.5\n")
    assertEquals("Same\n", capture()(ResultVerification.main(Array(file.getPath, same.getPath))))
    assertTrue(capture()(ResultVerification.main(Array(file.getPath, different.getPath))).endsWith("Different\n"))
    // Dropping one column from a single row is enough to make the tool print Different.
    val fewerColumns = write(new File(file.getParentFile, "fewer.txt"), "2\nsouth\nnorth\t100.5\n")
    assertTrue(capture()(ResultVerification.main(Array(file.getPath, fewerColumns.getPath))).endsWith("Different\n"))
  }
}
