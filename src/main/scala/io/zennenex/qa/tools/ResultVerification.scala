/*
 * Compares the SQL result rows stored in an Avro file of Result records with a tab-separated
 * reference text file, and prints "Same" or "Different". Both sides are loaded as lists of lines
 * with "null" replaced by "NULL" and then sorted, so row order does not matter. verify then pairs
 * the two lists by position and compares them cell by cell. getMeta returns the meta of the last
 * record, and isNull tests a trimmed cell for either spelling of null.
 */
package io.zennenex.qa.tools

import java.io.{File, FileNotFoundException, IOException}

import io.zennenex.qa.serde.Result
import org.apache.avro.file.DataFileReader
import org.apache.avro.io.DatumReader
import org.apache.avro.specific.SpecificDatumReader

import scala.collection.mutable.ArrayBuffer
import scala.io.Source

object ResultVerification {

  // args(0): the avro file, args(1): the text file of the reference result.
  def main(args: Array[String]) {
    val avroFileName = args(0)
    val textFileName = args(1)
    if (verify(avroFileName, textFileName)) {
      println("Same")
    }
    else {
      println("Different")
    }
  }

  /**
   * Walks all records and keeps only the last one's meta, returning null when the file has no
   * records or cannot be read.
   */
  def getMeta(avroFileName: String): String = {

    val datumReader: DatumReader[Result] = new SpecificDatumReader[Result](classOf[Result])
    try {
      val dataFileReader: DataFileReader[Result] = new DataFileReader[Result](new File(avroFileName), datumReader)
      var result: Result = null
      var meta: String = null
      while (dataFileReader.hasNext) {
        result = dataFileReader.next(result)
        meta = result.getMeta.toString
      }
      dataFileReader.close()
      meta
    } catch {
      case e: IOException =>
        e.printStackTrace()
        null
    }
  }

  def verify(avroFileName: String, textFileName: String): Boolean = {
    var returnState: Boolean = true
    // Either loader throws FileNotFoundException for a missing file, and verify does not catch it.
    val avroResultList = getAvroFileResult(avroFileName)
    val textResultList = readFromTextFile(textFileName)
    // scalastyle:off
    // An avro file that can't be read, whose error is printed above, is not the same.
    if (avroResultList == null) return false
    // Equal counts are needed before pairing, because rows are matched by their position in the
    // sorted lists.
    if (avroResultList.length != textResultList.length) {
      System.err.println("Two files have different number of lines!")
      println("Avro file has " + avroResultList.length + " lines")
      println("Text file has " + textResultList.length + " lines")
      return false
    }

    (0 until avroResultList.length).foreach(idx => {
      val avroColumns = avroResultList(idx).toString.split("\t")
      val textColumns = textResultList(idx).split("\t")
      // stop at the first column that differs
      var (i, same, stop) = (0, true, false)
      // The loop runs over the longer row's columns, and a column that only one row has differs.
      // Cells are compared after trimming, so padding around tabs is ignored.
      while (!stop && i < math.max(avroColumns.length, textColumns.length)) {
        if (i >= avroColumns.length || i >= textColumns.length ||
          !avroColumns(i).trim.equals(textColumns(i).trim)) {
          stop = true
          same = false
          returnState = false
        }
        i += 1
      }
      // Every differing line is reported, while returnState stays false once any line has
      // differed.
      if (!same) {
        println("Line " + (idx + 1) + " is different:")
        println("result    < " + avroResultList(idx))
        println("reference > " + textResultList(idx))
        println("------------------------------------------")
      }
    })
    returnState
  }

  def getAvroFileResult(avroFileName: String): List[CharSequence] = {
    if (new File(avroFileName).exists()) {
      import scala.collection.JavaConversions._
      val datumReader: DatumReader[Result] = new SpecificDatumReader[Result](classOf[Result])
      try {
        val dataFileReader: DataFileReader[Result] = new DataFileReader[Result](new File(avroFileName), datumReader)
        var result: Result = null
        var resultList = List[CharSequence]()
        while (dataFileReader.hasNext) {
          // A fresh record each time: a reused one would overwrite the rows already kept.
          result = dataFileReader.next()
          // Each record's rows are prepended as one block, and that order does not matter because
          // the list is sorted below.
          resultList = result.getSqlResult().toList ::: resultList
        }
        dataFileReader.close()
        // For example, a row "1\tnull" becomes "1\tNULL", matching the replacement done on the
        // text side.
        val replacedList = resultList.map(_.toString.replace("null", "NULL"))
        replacedList.sortWith(_.toString < _.toString)
      } catch {
        case e: IOException =>
          e.printStackTrace()
          null
      }
    }
    else {
      throw new FileNotFoundException(avroFileName + " not exists!")
    }
  }

  def readFromTextFile(textFileName: String): List[String] = {

    if (new File(textFileName).exists()) {
      val resultList = new ArrayBuffer[String]
      val source = Source.fromFile(new File(textFileName))
      for (line <- source.getLines()) {
        // change "null" to "NULL" for comparison.
        val replacedLine = line.replace("null", "NULL")
        resultList.append(replacedLine)
      }
      source.close()
      // Sorting by plain string order, as getAvroFileResult does, makes equal sets of rows line up
      // index by index.
      resultList.toList.sortWith(_ < _)
    }
    else {
      throw new FileNotFoundException(textFileName + " not exists!")
    }
  }

  def isNull(column: String): Boolean = {
    // True for "NULL" or "null" after trimming, so " null " matches but "Null" does not.
    if (column.trim.equals("NULL") || column.trim.equals("null")) true
    else false
  }
}
