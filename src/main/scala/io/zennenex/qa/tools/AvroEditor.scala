/*
 * Reads each Result record from the Avro file named by the first argument and prints its SQL, its
 * meta and its first result row. It then asks on standard input for a new meta value and writes
 * the record with that meta to a copy whose name is the input name plus ".new". Records are read
 * and written one at a time, so the copy keeps the input order. An IOException is printed and ends
 * the run.
 */
package io.zennenex.qa.tools

import java.io.{File, IOException}

import io.zennenex.qa.serde.{AvroUtils, Result}
import org.apache.avro.file.DataFileReader
import org.apache.avro.io.DatumReader
import org.apache.avro.specific.SpecificDatumReader

import scala.collection.JavaConversions._
import scala.io.StdIn

/**
  * This class provides a quick way to edit avro file.
  */
object AvroEditor {
  def main(args: Array[String]) {
    val fileName = args(0)
    val datumReader: DatumReader[Result] = new SpecificDatumReader[Result](classOf[Result])
    try {
      val dataFileReader: DataFileReader[Result] = new DataFileReader[Result](new File(fileName), datumReader)
      var result: Result = null
      val avroUtil = new AvroUtils
      avroUtil.setResultFileLocation(fileName + ".new")
      val writer = avroUtil.genDataFileWriter
      writer.create(Result.getClassSchema, new File(fileName + ".new"))
      println("-----------------------------------------------------")
      while (dataFileReader.hasNext) {
        // Passing the previous record lets the reader refill it, which works here because each
        // record is appended before the next read.
        result = dataFileReader.next(result)
        println("Sql: " + result.getSql)
        println("Meta:" + result.getMeta)
        val resultList = result.getSqlResult
        if (resultList.size() > 0) {
          println(resultList.get(0))
        }
        print("Meta?")
        val meta = StdIn.readLine()
        result.setMeta(meta)
        println("-----------------------------------------------------")
        writer.append(result)
      }
      if (writer != null)
        writer.close()
      dataFileReader.close()
    } catch {
      case e: IOException =>
        e.printStackTrace()
    }
  }
}
