/*
 * Compares a result Avro file of executed SQL statements against a reference file, record by
 * record, and reports the outcome in a VerificationInfo. verify walks both readers in lockstep.
 * For each pair it checks the exceptions, then the normalized SQL text, then the rows: equal row
 * counts are sorted and compared column by column with the method chosen by the reference's meta
 * codes, while unequal counts produce a sample of unmatched rows through getDiffLine. An
 * exception, SQL or row-count mismatch ends the walk; row differences are recorded but the walk
 * goes on. The verificationInfo field and sameLine are instance state, so messages accumulate
 * across calls on the same Verify.
 */
package io.zennenex.qa.verify

import io.zennenex.qa.player.ResultType
import io.zennenex.qa.serde.{AvroUtils, Result}
import org.apache.avro.file.DataFileReader
import org.apache.log4j.Logger

import scala.collection.JavaConversions._
import scala.collection.mutable.{ArrayBuffer, Buffer}
import scala.util.control.Breaks.{break, breakable}

class Verify{
  /**
   * Caps how many rows getDiffLineList and printLinesIfOneResultListIsEmpty put into a report.
   */
  final val DEFAULT_NUMBER_OF_LINES_TO_PRINT = 10

  /**
   * Holds only the outcome of the most recent row comparison in verify; it is overwritten for
   * every row.
   */
  var sameLine = true
  /**
   * When true, verify skips the SQL text comparison and goes straight to the rows.
   */
  var ignoreSQL = false

  val avroUtils = new AvroUtils
  /**
   * Shared by every verify call on this instance, so stdout and stderr text keep accumulating;
   * verify returns this same object.
   */
  val verificationInfo = new VerificationInfo()

  private val LOG = Logger.getLogger(this.getClass.getName)

  def verify(resultAvroFile: String, referenceAvroFile: String): VerificationInfo = {
    var state = ResultType.PASS
    // These start as null so the finally block closes only readers that were actually opened, even
    // if opening the second file throws.
    var resultDataFileReader: DataFileReader[Result] = null
    var referenceDataFileReader: DataFileReader[Result] = null
    try {
      resultDataFileReader = avroUtils.genDataFileReader(resultAvroFile)
      referenceDataFileReader = avroUtils.genDataFileReader(referenceAvroFile)
      var result: Result = null
      var reference: Result = null

      // A break() inside leaves this block, skipping the rest of the loop and landing at the
      // leftover-record check.
      breakable {
        // The loop stops as soon as either file has no more records; records left over in the
        // longer file fail the verification below.
        while (resultDataFileReader.hasNext && referenceDataFileReader.hasNext) {
          // result and reference is the respective one line of sql in the result and reference
          result = resultDataFileReader.next(result)
          // Each next call receives the previous record, so the Avro reader can reuse it instead
          // of allocating a new one.
          reference = referenceDataFileReader.next(reference)

          // An empty exception string means the statement ran without error. Only a result-side
          // exception is checked here; when only the reference failed, the pair goes on to the SQL
          // and row checks.
          if (!result.getException.toString.isEmpty) {
            if (reference.getException.toString.isEmpty) {
              LOG.info("Sql " + result.getSql + "got exception while reference don't")
              verificationInfo.appendStderr("Sql " + result.getSql + "got exception while reference don't")
              state = ResultType.GOT_EXCEPTION
              break()
            }
            else if (isExceptionSame(result.getException.toString, reference.getException.toString)) {
              LOG.info("Sql " + result.getSql + "got exception and is same as reference's")
              verificationInfo.appendStdout("Sql " + result.getSql + "got exception and is same as reference's")
            }
            else {
              LOG.info("Sql " + result.getSql + "got exception and is different from reference's exception")
              LOG.info("sql " + result.getSql + ":")
              LOG.info("\t result    exception: " + result.getException.toString)
              LOG.info("\t reference exception: " + reference.getException.toString)
              verificationInfo.appendStderr("Sql " + result.getSql + "got exception and is different from reference's exception\n" +
                "sql " + result.getSql + ":\n" +
                "\t result    exception: " + result.getException.toString + "\n" +
                "\t reference exception: " + reference.getException.toString)
              state = ResultType.GOT_EXCEPTION
              break()
            }
          }
          // The SQL text is trimmed here and further normalized by cleanSql inside isSqlSame, so
          // comments, whitespace and a trailing semicolon do not count as differences.
          val resultSql: String = result.getSql.toString.trim
          val referenceSql: String = reference.getSql.toString.trim
          if (!ignoreSQL && !isSqlSame(resultSql, referenceSql)) {
            println(resultSql)
            println(referenceSql)
            LOG.info("Sql in result file is different from reference:")
            LOG.info("\t sql is " + result.getSql)
            LOG.info("\t result    sql: " + resultSql)
            LOG.info("\t reference sql: " + referenceSql)
            verificationInfo.appendStderr("Sql in result file is different from reference\n" +
              "\t sql is " + result.getSql + "\n" +
              "\t result    sql: " + resultSql + "\n" +
              "\t reference sql: " + referenceSql)
            state = ResultType.SQL_DIFF
            break()
          }
          // getLine holds the row counts; only equal counts lead to a row-by-row comparison.
          if (result.getLine.equals(reference.getLine)) {
            // Sort the result line
            val resultList: Buffer[String] = result.getSqlResult.map(replaceNull).sortWith((l, r) => l < r)
            val referenceList: Buffer[String] = reference.getSqlResult.map(replaceNull).sortWith((l, r) => l < r)
            var metaList: Array[String] = Array()
            // Meta codes come from the reference only; for example, "0,3" compares column one
            // exactly with SingletonMethod and column two with SumMethod.
            if (reference.getMeta.toString.isEmpty) {
              LOG.debug("Meta of sql: " + result.getSql + " is empty, use 0 as default")
              // A single code makes isSame split with limit 1, so each whole row is compared as
              // one column.
              metaList = Array(VerifyType.SINGLE)
            }
            else metaList = reference.getMeta.toString.split(",")
            // Both lists were sorted lexicographically, so row order does not matter. Every
            // differing row is reported and the loop does not break, so later records are still
            // checked.
            for (j <- 0 until referenceList.length) {
              val resultLine: String = resultList(j)
              val referenceLine: String = referenceList(j)
              sameLine = isSame(resultLine, referenceLine, metaList)
              if (!sameLine) {
                LOG.debug("Result is different from reference")
                state = ResultType.RESULT_DIFF
                val lineNo: Int = j + 1
                LOG.debug("Line " + lineNo + " of sql: \"" + reference.getSql + "\" is different:")
                LOG.debug("result < " + resultList(j))
                LOG.debug("reference > " + referenceList(j))
                println("Line " + lineNo + " of sql: \"" + reference.getSql + "\" is different:")
                println("result < " + resultList(j))
                println("reference > " + referenceList(j))
                verificationInfo.appendStderr("Line " + lineNo + " of sql: \"" + reference.getSql + "\" is different:\n" +
                  "result < " + resultList(j) + "\n" +
                  "reference > " + referenceList(j))
              }
            }
            // This runs once per record after its rows are compared, and fires whenever state
            // already records a failure from this or an earlier record.
            if (state != ResultType.PASS) verificationInfo.appendStderr("Result is different from reference")
          }
          // A different number of lines
          else {
            state = ResultType.LINE_DIFF
            LOG.info("Result has different number of lines compared to reference")
            LOG.info("Result has " + result.getLine + " lines, while reference has " + reference.getLine + " lines")
            println("Result has different number of lines compared to reference")
            verificationInfo.appendStderr("Result has different number of lines compared to reference\n" +
              "Result has " + result.getLine + " lines, while reference has " + reference.getLine + " lines")
            // Print no more than 10 lines
            verificationInfo.appendStderr(getDiffLine(result, reference))
            break()
          }
        }
      }
      // Leftover records in either file are reported only when every compared pair passed; for
      // example, 5 result records against 4 reference records, with all 4 pairs passing, give
      // SQL_DIFF.
      if (state == ResultType.PASS && (resultDataFileReader.hasNext || referenceDataFileReader.hasNext)) {
        verificationInfo.appendStderr("Result file and reference hold different numbers of sql statements")
        state = ResultType.SQL_DIFF
      }
      verificationInfo.setResult(state)
      verificationInfo
    }
    // Catch the exception while reading lines from avro files
    catch {
      // Only IllegalArgumentException becomes an ERROR result; any other exception propagates to
      // the caller after finally closes the readers.
      case e: IllegalArgumentException =>
        LOG.error("Error encountered when reading yml file or verifying result")
        System.err.println("Error deserialize avro files")
        e.printStackTrace()
        verificationInfo.setResult(ResultType.ERROR)
        verificationInfo.appendStderr("Error encountered when reading yml file or verifying result")
        verificationInfo
    } finally {
      if (resultDataFileReader != null) resultDataFileReader.close()
      if (referenceDataFileReader != null) referenceDataFileReader.close()
    }
  }

  // Replace null with NULL
  def replaceNull(referenceLine: CharSequence): String = {
    // The line is split on tabs and rejoined, so "a\tnull" becomes "a\tNULL". String.split drops
    // trailing empty columns, so "a\t" comes back as "a".
    referenceLine.toString.split("\t").map {
      str => if (str == "null") "NULL" else str
    }.mkString("\t")
  }

  // Compare line in result to line in reference according to [[metaList]]
  def isSame(resLine: String, refLine: String, metaList: Array[String]): Boolean = {
    // The limit makes the last column keep any extra tabs: with meta ["0","3"], "x\ty\tz" splits
    // into "x" and "y\tz".
    val resultColumns = resLine.split("\t", metaList.length)
    val referenceColumns = refLine.split("\t", metaList.length)
    var same = true
    for (k <- referenceColumns.indices) {
      // Every column must match, so one differing column fails the row.
      same &= (metaList(k).trim match {
        case VerifyType.SINGLE => SingletonMethod.verify(resultColumns(k), referenceColumns(k))
        case VerifyType.COUNT => CountMethod.verify(resultColumns(k), referenceColumns(k))
        case VerifyType.RATIO => RatioMethod.verify(resultColumns(k), referenceColumns(k))
        case VerifyType.SUM => SumMethod.verify(resultColumns(k), referenceColumns(k))
        case VerifyType.AVG => AvgMethod.verify(resultColumns(k), referenceColumns(k))
        case _ => SingletonMethod.verify(resultColumns(k), referenceColumns(k))
      })
    }
    same
  }

  // Generate an array buffer from list
  def genArrayBufferFromList(list: List[CharSequence]): ArrayBuffer[CharSequence] = {
    // Copies the elements in list order; map is used only for the side effect of the append.
    val array = new ArrayBuffer[CharSequence]()
    list.map {
      p =>
        array.append(p)
    }
    array
  }

  // To judge whether two sql are the same or not, get rid of comment and extra space
  def isSqlSame(sqlNow: String, sqlRef: String): Boolean = {
    cleanSql(sqlNow).equals(cleanSql(sqlRef))
  }

  // Clean the comments and extra space inside sql
  def cleanSql(sql: String): String = {
    // Example: "SELECT a ,b -- note\nFROM t;" loses the comment with its leading whitespace, turns
    // newlines into spaces, collapses whitespace runs and drops the space before the comma, giving
    // "SELECT a,b FROM t;". Any "--" through to the end of its line is removed, including inside
    // quoted text.
    val trimSql = sql.replaceAll("\\s*\\-\\-.*\n", "\n")
      .replaceAll("\\s*\\-\\-.*$", "")
      .replaceAll("\n", " ")
      .replaceAll("\\s+", " ")
      .replaceAll(" ,", ",")
      .trim
    // Only one trailing semicolon is removed, and the second trim drops any whitespace that was
    // before it.
    if (trimSql.endsWith(";"))
      trimSql.substring(0, trimSql.length - 1).trim
    else trimSql
  }

  // Ignore some inconsistent content inside exception now
  def isExceptionSame(exceptionNow: String, exceptionRef: String): Boolean = {
    cleanException(exceptionNow).equals(cleanException(exceptionRef))
  }

  // Keep only the part of the message starting at "FAILED", if present
  def cleanException(exceptionMsg: String): String = {
    // Everything before the first "FAILED" is discarded, so "x.y: FAILED: bad" becomes "FAILED:
    // bad"; a message without "FAILED" is compared whole.
    val start = exceptionMsg.indexOf("FAILED")
    if (start != -1) {
      exceptionMsg.substring(start)
    }
    else exceptionMsg
  }

  // get different line between result and reference
  def getDiffLine(result: Result, reference: Result): String = {
    val stringBuilder = new StringBuilder
    val resLine: Integer = result.getLine
    val refLine: Integer = reference.getLine
    var diffLineList: List[String] = List()
    stringBuilder.append("Some of the missing are:\n")
    // When both counts are nonzero, the larger list goes first so getDiffLineList lists rows found
    // only on the longer side. When one count is zero, the other side's first rows are printed as
    // they stand.
    if (resLine != 0 && refLine != 0) {
      if (resLine > refLine) diffLineList = getDiffLineList(result.getSqlResult.toArray, reference.getSqlResult.toArray)
      else diffLineList = getDiffLineList(reference.getSqlResult.toArray, result.getSqlResult.toArray)
    }
    else if (resLine == 0) stringBuilder.append(printLinesIfOneResultListIsEmpty(reference.getSqlResult.toArray))
    else stringBuilder.append(printLinesIfOneResultListIsEmpty(result.getSqlResult.toArray))

    diffLineList.map {
      p =>
        stringBuilder.append(p + "\n")
    }
    stringBuilder.toString
  }

  /**
   * Returns up to DEFAULT_NUMBER_OF_LINES_TO_PRINT rows of listWithMoreLines that equal no row of
   * listWithLessLines, in their original order.
   */
  def getDiffLineList(listWithMoreLines: Array[AnyRef], listWithLessLines: Array[AnyRef]): List[String] = {
    val tmpArray = new ArrayBuffer[String]
    // Builds one "0" code per column of the shorter list's first row, so every column is compared
    // exactly: "a\tb" gives "0,0," and, after the last comma is dropped, ["0","0"].
    val tmpString: String = "0," * listWithLessLines(0).toString.split("\t").length
    val metaList: Array[String] = tmpString.substring(0, tmpString.length - 1).split(",")
    breakable {
      var count = 0
      for (i <- listWithMoreLines.indices) {
        // A match breaks only out of this inner block and skips the append, so only rows with no
        // match reach the count check below.
        breakable {
          for (j <- listWithLessLines.indices) {
            if (isSame(listWithMoreLines(i).toString, listWithLessLines(j).toString, metaList)) {
              break()
            }
          }
          if (count < DEFAULT_NUMBER_OF_LINES_TO_PRINT) {
            tmpArray.append(listWithMoreLines(i).toString)
            count += 1
          }
        }
        // Once the cap is reached, the outer break ends the scan early.
        if (count >= DEFAULT_NUMBER_OF_LINES_TO_PRINT) {
          break()
        }
      }
    }
    tmpArray.toList
  }

  /**
   * Appends the first rows, at most DEFAULT_NUMBER_OF_LINES_TO_PRINT, each followed by a newline;
   * this is used when one side has no rows to match against.
   */
  def printLinesIfOneResultListIsEmpty(resultList: Array[AnyRef]): String = {
    val stringBuilder = new StringBuilder
    var i = 0
    while (i < resultList.length && i < DEFAULT_NUMBER_OF_LINES_TO_PRINT) {
      stringBuilder.append(resultList(i))
      stringBuilder.append("\n")
      i += 1
    }
    stringBuilder.toString
  }

}

/**
 * Holds the meta codes used in the reference's comma-separated meta string. They are plain String
 * vals rather than Enumeration values, and because they are qualified stable identifiers, the
 * match in isSame compares each code against them with equals.
 */
object VerifyType extends Enumeration {
  val SINGLE: String = "0"
  val COUNT: String = "1"
  val RATIO: String = "2"
  val SUM: String = "3"
  val AVG: String = "4"
}
