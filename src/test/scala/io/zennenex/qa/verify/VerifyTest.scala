/*
 * Builds Avro result files from Result records, runs Verify over a result file and a reference
 * file, and checks which ResultType it reports. The checks cover exceptions, SQL text, row counts,
 * row contents and the per-column meta codes. The companion object's builders also make the input
 * files for the tools tests.
 */
package io.zennenex.qa.verify

import java.io.File

import io.zennenex.qa.TestSupport._
import io.zennenex.qa.player.ResultType
import io.zennenex.qa.serde.{AvroUtils, Result}
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

object VerifyTest {
  /**
   * line is set to the number of rows, so callers give only the rows, while meta and exception
   * default to empty.
   */
  def result(sql: String, rows: Seq[String], meta: String = "", exception: String = ""): Result =
    Result.newBuilder().setSql(sql).setSqlResult(rows.map(r => r: CharSequence).asJava)
      .setLine(rows.size).setMeta(meta).setException(exception).build()

  // Writes a result file as a sql stage does.
  def resultFile(file: File, records: Result*): File = {
    val writer = new AvroUtils().genDataFileWriter()
    // create must come before any append, and close is needed for the buffered records to reach
    // the file.
    writer.create(Result.getClassSchema, file)
    records.foreach(writer.append)
    writer.close()
    file
  }
}

class VerifyTest {
  import VerifyTest._

  private def verify(res: Result, ref: Result): ResultType.Value = verify(Seq(res), Seq(ref))

  /**
   * Both files go into one fresh temp directory under the fixed names res and ref, and only the
   * overall result of the comparison is returned.
   */
  private def verify(res: Seq[Result], ref: Seq[Result]): ResultType.Value = {
    val dir = tempDir("verify")
    new Verify().verify(resultFile(new File(dir, "res"), res: _*).getPath,
      resultFile(new File(dir, "ref"), ref: _*).getPath).getResult
  }

  @Test def exceptionsMatchFromTheirFailedPart(): Unit = {
    // Exceptions are compared from FAILED: onwards, so different host prefixes still give PASS. A
    // different message, or an exception on only one side, gives GOT_EXCEPTION.
    assertEquals(ResultType.PASS, verify(result("select 1", Nil, exception = "host1: FAILED: no table"),
      result("select 1", Nil, exception = "host2: FAILED: no table")))
    assertEquals(ResultType.GOT_EXCEPTION, verify(result("select 1", Nil, exception = "FAILED: no table"),
      result("select 1", Nil, exception = "FAILED: no column")))
    assertEquals(ResultType.GOT_EXCEPTION, verify(result("select 1", Nil, exception = "FAILED: no table"),
      result("select 1", Seq("1"))))
  }

  @Test def sqlTextIgnoresCommentsSpacesAndTrailingSemicolon(): Unit = {
    assertEquals(ResultType.PASS, verify(result("select a , b -- cols\nfrom t ;", Seq("1\t2")),
      result("select a, b\n  from t", Seq("1\t2"))))
    assertEquals(ResultType.SQL_DIFF, verify(result("select a from t", Seq("1")), result("select b from t", Seq("1"))))
  }

  @Test def rowCountsAndColumnsMustMatch(): Unit = {
    assertEquals(ResultType.LINE_DIFF, verify(result("q", Seq("1", "2")), result("q", Seq("1"))))
    // The reference meta gives one comparison code per column. With 0,0 the rows pass in either
    // order, and null matches NULL.
    assertEquals(ResultType.PASS, verify(result("q", Seq("b\tnull", "a\t1")), result("q", Seq("a\t1", "b\tNULL"), "0,0")))
    assertEquals(ResultType.RESULT_DIFF, verify(result("q", Seq("x\t1")), result("q", Seq("y\t1"), "0,0")))
    // A later statement whose exception matches keeps an earlier difference.
    val failed = result("f", Nil, exception = "FAILED: no table")
    // The first statement's RESULT_DIFF survives even though the second statement's exceptions
    // match.
    assertEquals(ResultType.RESULT_DIFF, verify(Seq(result("q", Seq("x")), failed), Seq(result("q", Seq("y")), failed)))
    // So does a statement that only one file holds.
    assertEquals(ResultType.SQL_DIFF, verify(Seq(result("q", Seq("1")), result("r", Seq("2"))), Seq(result("q", Seq("1")))))
    assertEquals(ResultType.SQL_DIFF, verify(Seq(result("q", Seq("1"))), Seq(result("q", Seq("1")), result("r", Seq("2")))))
  }

  @Test def eachMetaCodeComparesItsOwnWay(): Unit = {
    val verify = new Verify
    // Each tuple holds a meta code, a result cell, a reference cell and whether they should count
    // as the same. For example, code 2 accepts 201.9 against 200 but not 202, and code 3 accepts
    // 250 against 150 but not 250.1.
    val cases = Seq(
      ("0", " ABC ", "abc", true), ("0", "abc", "abd", false),
      ("1", "10", "10", true), ("1", "10", "11", false),
      ("2", "201.9", "200", true), ("2", "202", "200", false), ("2", "0", "0", true), ("2", "0.1", "0", false),
      ("3", "250", "150", true), ("3", "250.1", "150", false),
      ("4", "99.5", "100", true), ("4", "98", "100", false), ("4", "0.0", "0", true),
      ("9", "abc", "ABC", true))
    cases.foreach { case (meta, res, ref, same) =>
      // Column 0 is always a plain k compared under code 0, so only the second column exercises
      // the meta code under test.
      assertEquals(s"meta $meta: $res against $ref", same, verify.isSame("k\t" + res, "k\t" + ref, Array("0", meta)))
    }
  }
}
