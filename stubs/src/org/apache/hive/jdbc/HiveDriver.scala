package org.apache.hive.jdbc

/**
  * STAND-IN for HiveServer2's JDBC driver (sql stages with -m): see HiveStubDriver.
  */
class HiveDriver extends io.zennenex.qa.stubs.HiveStubDriver("jdbc:hive2://")
