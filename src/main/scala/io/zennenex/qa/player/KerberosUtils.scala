package io.zennenex.qa.player

import org.apache.log4j.Logger

import scala.sys.process._

/**
  * Create principal and keytab files
  */

object KerberosUtils {
  val LOG = Logger.getLogger(KerberosUtils.getClass.getName)

  def createPrincipal(admin_password : String, principalName: String) : Boolean = {
    val out = new StringBuilder
    val err = new StringBuilder
    val logger = ProcessLogger((o: String) => out.append(o + "\n"),
      (e: String) => err.append(e + "\n"))
    val checkCMD = Process(Seq("grep", "-x", "-F", "-e", principalName))
    var retVal = 0
    LOG.debug("Check if the principal is already existed")
    // The pipeline's exit status is grep's: 0 means some listed line is principalName itself, which
    // is treated as the principal already existing.
    retVal = (kadminCommand(admin_password, "listprincs") #| checkCMD).!(logger)
    if (retVal == 0){
      LOG.warn("Principal already exists")
      return true
    }

    // -randkey gives the principal a random key instead of a password, so it can authenticate only
    // through a keytab.
    val command = kadminCommand(admin_password, "addprinc -randkey " + quoteArg(principalName))
    LOG.info("Creating principal")
    // Output is not captured here; only the exit status decides the result.
    retVal = command.!
    if (retVal == 0) {
      LOG.info("Principal: " + principalName + " created successfully")
      true
    } else {
      LOG.error("Failed to create principal: " + principalName)
      false
    }
  }

  def genKeyTab(admin_password : String, principalName : String, keyTabFile : String) : Boolean = {
    val command = kadminCommand(admin_password, "xst -k " + quoteArg(keyTabFile) + " " + quoteArg(principalName))
    var retVal = 0
    LOG.info("Generate keytab file for principal: " + principalName)
    retVal = command.!
    if (retVal == 0) {
      LOG.info("Keytab file: " + keyTabFile + " created successfully")
      true
    } else {
      LOG.error("Failed to create keytab file: " + keyTabFile)
      false
    }
  }

  private def kadminCommand(admin_password: String, query: String): ProcessBuilder =
    // Every kadmin call authenticates as the fixed principal kadmin/admin@TDH with the password
    // written to its stdin, which, unlike its arguments, other users can't list.
    Process(Seq("kadmin", "-p", "kadmin/admin@TDH", "-q", query)) #<
      new java.io.ByteArrayInputStream((admin_password + "\n").getBytes("UTF-8"))

  /**
   * Wraps the value in double quotes and doubles any embedded quote, e.g. a"b becomes "a""b", so
   * the value stays one argument inside the -q query.
   */
  private def quoteArg(value: String): String =
    "\"" + value.replace("\"", "\"\"") + "\""
}
