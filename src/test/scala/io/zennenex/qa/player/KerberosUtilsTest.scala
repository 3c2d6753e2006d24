package io.zennenex.qa.player

import java.io.File

import io.zennenex.qa.TestSupport._
import org.junit.Assert._
import org.junit.Test

// Needs the kadmin stand-in of stubs/bin on PATH, as the build sets for the tests.
class KerberosUtilsTest {
  @Test def principalIsCreatedOnceAndItsKeytabWritten(): Unit = {
    val principal = s"qa${System.nanoTime}/localhost@TDH"
    assertTrue(KerberosUtils.createPrincipal("secret", principal))
    assertTrue(KerberosUtils.createPrincipal("secret", principal))
    val keytab = new File(tempDir("keytab"), "qa.keytab")
    assertTrue(KerberosUtils.genKeyTab("secret", principal, keytab.getPath))
    assertTrue(read(keytab).contains(principal))
    assertFalse(KerberosUtils.genKeyTab("secret", "nobody" + principal, keytab.getPath + "2"))
  }
}
