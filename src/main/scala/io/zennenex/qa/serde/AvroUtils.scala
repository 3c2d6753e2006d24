package io.zennenex.qa.serde

import java.io.File

import org.apache.avro.file.{DataFileReader, DataFileWriter}
import org.apache.avro.specific.{SpecificDatumReader, SpecificDatumWriter}

/**
  * Writers and readers of result files: Avro data files of Result records.
  */
class AvroUtils {
  private var resultFileLocation: String = ""

  def setResultFileLocation(location: String): Unit = resultFileLocation = location

  // The caller opens it with create(Result.getClassSchema, file).
  def genDataFileWriter(): DataFileWriter[Result] =
    new DataFileWriter[Result](new SpecificDatumWriter[Result](classOf[Result]))

  def genDataFileReader(fileName: String): DataFileReader[Result] =
    new DataFileReader[Result](new File(fileName), new SpecificDatumReader[Result](classOf[Result]))
}
