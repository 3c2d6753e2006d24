package io.zennenex.qa.player

import java.io.File

import io.zennenex.qa.TestSupport._
import org.junit.Assert._
import org.junit.Test

import scala.sys.process._

// Needs realm TDH on this machine's MIT Kerberos, as stubs/bin/start-kdc sets it up.
class KerberosUtilsTest {
  private val adminPassword = "tdh-admin" // kadmin/admin@TDH's, as the README states

  @Test def principalIsCreatedOnceAndItsKeytabWritten(): Unit = {
    val principal = s"qa${System.nanoTime}/localhost@TDH"
    assertTrue(KerberosUtils.createPrincipal(adminPassword, principal))
    assertTrue(KerberosUtils.createPrincipal(adminPassword, principal))
    val keytab = new File(tempDir("keytab"), "qa.keytab")
    assertTrue(KerberosUtils.genKeyTab(adminPassword, principal, keytab.getPath))
    assertTrue(Seq("klist", "-kt", keytab.getPath).!!.contains(principal))
    // A name that is part of a listed one is a principal of its own, made anew.
    val part = principal.substring(1)
    assertTrue(KerberosUtils.createPrincipal(adminPassword, part))
    assertTrue(KerberosUtils.genKeyTab(adminPassword, part, keytab.getPath + ".part"))
    assertTrue(Seq("klist", "-kt", keytab.getPath + ".part").!!.contains(part))
    assertFalse(KerberosUtils.createPrincipal("wrong", "other" + principal))
    assertFalse(KerberosUtils.genKeyTab("wrong", principal, keytab.getPath + "2"))
  }
}
