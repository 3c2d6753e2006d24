/*
 * Prints every Result record in an Avro data file to standard output, with the path taken from the
 * first command-line argument. Each record's SQL, meta, exception and result rows appear between
 * dashed separators, and an IOException is printed as a stack trace rather than rethrown.
 */
package io.zennenex.qa.tools

import java.io.{File, IOException}

import io.zennenex.qa.serde.Result
import org.apache.avro.file.DataFileReader
import org.apache.avro.io.DatumReader
import org.apache.avro.specific.SpecificDatumReader

object AvroReader {

  def main(args: Array[String]) {
    // With no argument, args(0) throws before any decoding starts.
    val fileName = args(0)
    decode(fileName)
  }

  def decode(fileName: String) {
    // The specific reader maps each stored record onto the Result class.
    val datumReader: DatumReader[Result] = new SpecificDatumReader[Result](classOf[Result])
    // Records are numbered from 1 in the printed "Sql" label.
    var idx = 1
    try {
      val dataFileReader: DataFileReader[Result] = new DataFileReader[Result](new File(fileName), datumReader)
      var result: Result = null
      println("-----------------------------------------------------")
      while (dataFileReader.hasNext) {
        // Reuses the previous record instance, so nothing from it is kept across iterations.
        result = dataFileReader.next(result)
        println("Sql " + idx + ": " + result.getSql)
        println("Meta:" + result.getMeta)
        println("Exception:" + result.getException)
        val resultList = result.getSqlResult
        (0 until resultList.size()).foreach {
          i =>
            println(resultList.get(i))
        }
        println("-----------------------------------------------------")
        idx += 1
      }
      dataFileReader.close()
    } catch {
      case e: IOException => e.printStackTrace()
    }
  }

}
