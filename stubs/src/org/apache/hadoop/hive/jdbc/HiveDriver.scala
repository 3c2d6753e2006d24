package org.apache.hadoop.hive.jdbc

/**
  * STAND-IN for the first Hive server's JDBC driver (sql stages without -m): see HiveStubDriver.
  */
class HiveDriver extends io.zennenex.qa.stubs.HiveStubDriver("jdbc:hive://")
