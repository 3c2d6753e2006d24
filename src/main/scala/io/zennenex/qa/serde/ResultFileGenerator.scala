package io.zennenex.qa.serde

import java.sql.ResultSet
import java.util

/**
  * Turns the result set of one statement into a Result record of the result file.
  */
class ResultFileGenerator {

  /**
    * One item per row, its columns joined by a tab and SQL NULL written as "null". A null result
    * set (a failed statement, or one without rows) gives no rows. The meta starts empty.
    */
  def generate(sql: String, resultSet: ResultSet, avroUtils: AvroUtils, exceptionMessage: String): Result = {
    val rows = new util.ArrayList[CharSequence]()
    if (resultSet != null) {
      val columnCount = resultSet.getMetaData.getColumnCount
      while (resultSet.next()) {
        rows.add((1 to columnCount).map(i => String.valueOf(resultSet.getString(i))).mkString("\t"))
      }
    }
    Result.newBuilder()
      .setSql(sql)
      .setSqlResult(rows)
      .setLine(rows.size())
      .setMeta("")
      .setException(if (exceptionMessage == null) "" else exceptionMessage)
      .build()
  }
}
