/*
 * Builds a small jar at test time with the system Java compiler, then runs java stages that load
 * it from an explicit location or from a lib directory under the suite and call a named method.
 * The arguments string is split at spaces: greet joins them back, so the written file equals the
 * string. The failing stages cover a missing lib directory, an unknown class or method, and no
 * arguments. A direct JavaExecutor call with only lib is logged as ERROR.
 */
package io.zennenex.qa.executor

import java.io.{File, FileOutputStream}
import java.nio.file.Files
import java.util.jar.{JarEntry, JarOutputStream}
import javax.tools.ToolProvider

import io.zennenex.qa.TestSupport._
import org.junit.Assert._
import org.junit.Test

// Needs the Hadoop node directories that stubs/bin/start-hosts makes.
class JavaStageTest {
  // A jar holding qa.Greeter, whose greet(String[]) writes its arguments to the file named first,
  // and whose find(String[]) fails unless its loader finds the resource named.
  private def greeterJar(jar: File): File = {
    val src = write(new File(tempDir("greeter"), "qa/Greeter.java"),
      """package qa;
        |public class Greeter {
        |  public void greet(String[] args) throws Exception {
        |    java.nio.file.Files.write(java.nio.file.Paths.get(args[0]), String.join(" ", args).getBytes());
        |  }
        |  public void find(String[] args) {
        |    java.util.Objects.requireNonNull(getClass().getClassLoader().getResource(args[0]));
        |  }
        |}
        |""".stripMargin)
    // javac writes Greeter.class next to its source in the temp qa folder, which is where the jar
    // entry is read from. A nonzero result means the compile failed.
    assertEquals(0, ToolProvider.getSystemJavaCompiler.run(null, null, null, src.getPath))
    jar.getParentFile.mkdirs()
    val out = new JarOutputStream(new FileOutputStream(jar))
    out.putNextEntry(new JarEntry("qa/Greeter.class"))
    out.write(Files.readAllBytes(new File(src.getParentFile, "Greeter.class").toPath))
    out.close()
    jar
  }

  @Test def javaStageCallsAMethodOfAJarOrALibDirectory(): Unit = {
    val dir = tempDir("java")
    val jar = greeterJar(new File(dir, "greeter.jar"))
    // The lib copy is what the lib stages load. site.xml beside it lets find check that a plain
    // file in lib is on the loader's resource path.
    greeterJar(new File(dir, "lib/greeter.jar"))
    write(new File(dir, "lib/site.xml"), "<configuration/>\n")
    write(new File(dir, "case.yml"),
      s"""actions:
         |  - {desc: jar, action: java, args: {location: $jar, class: qa.Greeter, method: greet, arguments: "$dir/jar.txt from jar"}}
         |  - {desc: lib, action: java, args: {lib: lib, class: qa.Greeter, method: greet, arguments: "$dir/lib.txt"}}
         |  - {desc: conf file, action: java, args: {lib: lib, class: qa.Greeter, method: find, arguments: site.xml}}
         |  - {desc: missing lib, action: java, args: {lib: missing, class: qa.Greeter, method: greet, arguments: x}}
         |  - {desc: no class, action: java, args: {lib: lib, class: qa.Nobody, method: greet, arguments: x}}
         |  - {desc: no method, action: java, args: {lib: lib, class: qa.Greeter, method: wave, arguments: x}}
         |  - {desc: no arguments, action: java, args: {lib: lib, class: qa.Greeter, method: greet}}
         |""".stripMargin)
    assertEquals(List("jar" -> "PASS", "lib" -> "PASS", "conf file" -> "PASS", "missing lib" -> "FAIL",
      "no class" -> "FAIL", "no method" -> "FAIL", "no arguments" -> "FAIL"),
      results(runSuite("-t", dir.getPath)))
    assertEquals(s"$dir/jar.txt from jar", read(new File(dir, "jar.txt")))
    assertTrue(new File(dir, "lib.txt").isFile)
    assertEquals(List("ERROR"), new JavaExecutor(dir).execute(new java.util.HashMap(java.util.Map.of("lib", "lib")),
      false, false, false, null).map(_.result.toString))
  }
}
