package io.zennenex.qa.executor.utils

import java.io.File
import java.net.{URL, URLClassLoader, MalformedURLException}

import org.apache.log4j.Logger

import scala.collection.mutable.ArrayBuffer

/**
  * JarUtils provide loadJar/findClass/invokeMethodOfClassInExternalJarFile api
  *
  * @param baseDir base directory
  * @param jarName jar name
  * @param libDir  extra lib directory
  */
class JarUtils(baseDir: File, jarName: String, libDir: String) {
  final private val HADOOP_DIR: String = "/usr/lib/hadoop"
  final private val HADOOP_LIB_JAR_DIR: String = "/usr/lib/hadoop/lib"
  final private val HADOOP_MAPRED_DIR: String = "/usr/lib/hadoop-mapreduce"
  final private val HADOOP_MAPRED_LIB_JAR_DIR: String = "/usr/lib/hadoop-mapreduce/lib"
  final private val HADOOP_YARN_DIR: String = "/usr/lib/hadoop-yarn"
  final private val HADOOP_YARN_LIB_JAR_DIR: String = "/usr/lib/hadoop-yarn/lib"
  final private val HADOOP_HDFS_DIR: String = "/usr/lib/hadoop-hdfs"
  final private val HADOOP_HDFS_LIB_JAR_DIR: String = "/usr/lib/hadoop-hdfs/lib"
  final private val HBASE_JAR_DIR: String = "/usr/lib/hbase/lib"
  final private val HADOOP_CONF_DIR: String = "/etc/hadoop/conf"
  final private val HBASE_CONF_DIR: String = "/etc/hbase/conf"
  /**
   * URLClassLoader searches URLs in the order they were added. The user jar is added first, so its
   * classes shadow same-named classes from these directories.
   */
  final private val CLASSPATH_DIRS: Array[String] = Array[String](HADOOP_DIR, HADOOP_LIB_JAR_DIR,
    HADOOP_HDFS_DIR, HADOOP_HDFS_LIB_JAR_DIR,
    HADOOP_MAPRED_DIR, HADOOP_MAPRED_LIB_JAR_DIR,
    HADOOP_YARN_DIR, HADOOP_YARN_LIB_JAR_DIR,
    HBASE_JAR_DIR, HADOOP_CONF_DIR, HBASE_CONF_DIR)

  private val LOG: Logger = Logger.getLogger(getClass.getName)

  private var loader: URLClassLoader = null

  /**
    * loadJar method loads jar/conf files from three sources:
    * the user specified jar file with jar name,
    * the specified jar/conf files in CLASSPATH_DIRS,
    * and the files in libDir under baseDir
    *
    * @return true for success
    */
  def loadJar(): Boolean = {
    LOG.info("Start to load all jarFiles")
    try {
      val classPath: ArrayBuffer[URL] = new ArrayBuffer[URL]()
      // An empty jarName skips the user jar. A named jar that is missing aborts before any loader
      // is built.
      if (!jarName.isEmpty) {
        val jarFile: File = new File(jarName)
        if (!jarFile.exists()) {
          System.err.println("Jar not found!")
          LOG.error("Jar: " + jarName + "not found")
          return false
        }
        LOG.info("Load jar: " + jarName)
        classPath.append(jarFile.toURI().toURL())
      }
      for (classPathDir <- CLASSPATH_DIRS) {
        // The directory itself goes on too, so that the conf files in it are found as resources; a
        // missing directory has no files to add.
        classPath.append(new File(classPathDir).toURI.toURL)
        val libs: Array[File] = Option(new File(classPathDir).listFiles()).getOrElse(Array[File]())
        for (lib <- libs) {
          LOG.info("Load jar: " + lib)
          classPath.append(lib.toURI.toURL)
        }
      }
      if (!libDir.isEmpty) {
        println(new File(baseDir.getAbsolutePath + "/" + libDir).getAbsolutePath)
        classPath.append(new File(baseDir.getAbsolutePath + "/" + libDir).toURI.toURL)
        val libs: Array[File] = Option(new File(baseDir.getAbsolutePath + "/" + libDir).listFiles()).getOrElse(Array[File]())
        for (lib <- libs) {
          LOG.info("Load jar: " + lib)
          classPath.append(lib.toURI.toURL)
        }
      }
      // Replaces any previous loader, which is closed. Its parent is the system class loader, which
      // is asked first for each class.
      if (loader != null) loader.close()
      loader = new URLClassLoader(classPath.toArray)
      LOG.info("Load complete")
      true
    } catch {
      case e: MalformedURLException => System.err.println("MalformedURLException occurred!")
        LOG.error("MalformedURLException occurred", e)
        false
    }
  }

  /**
    * find class in jarfile
    *
    * @param className the class name
    * @return the class to find
    */
  def findClass(className: String): Class[_] = {
    try {
      LOG.info("Load class: " + className)
      loader.loadClass(className)
    } catch {
      case e: ClassNotFoundException => System.err.println("Class: " + className + " NOT FOUND!")
        LOG.error("Class: " + className + " NOT FOUND", e)
        null
    }
  }

  /**
    * invoke class method in loaded jar file
    *
    * @param classFullName class full name
    * @param methodName    method name
    * @param paramClass    param class
    * @param paramValue    param value
    * @return true if invoke successfully
    */
  def invokeMethodOfClassInExternalJarFile(
      classFullName: String,
      methodName: String,
      paramClass: Class[_],
      paramValue: Array[_]
    ): Boolean = {
    // Every call rebuilds the whole class path and loader from scratch.
    if (loadJar()) {
      LOG.info("Jar file loaded successfully")
    } else {
      System.err.println("Exception in loading jar file")
      LOG.error("Exception in loading jar file")
      return false
    }
    val iClass: Class[_] = findClass(classFullName)
    if (iClass == null) {
      System.err.println("The loaded class is null")
      LOG.error("The loaded class is null")
      return false
    }
    try {
      // Finds only public methods, inherited ones included. A missing method throws
      // NoSuchMethodException, which ends up in the catch below.
      val method = iClass.getMethod(methodName, paramClass)
      if (method == null) {
        System.err.println("Can not get method: " + methodName + "from class: " + classFullName)
        LOG.error("Can not get method: " + methodName + "from class: " + classFullName)
        return false
      }
      // Needs a public no-arg constructor. The array is passed as one argument, so paramClass must
      // be the array's own class. Exceptions thrown by the target arrive wrapped in
      // InvocationTargetException and give false.
      method.invoke(iClass.newInstance(), paramValue)
      true
    } catch {
      case e: Exception => System.err.println("Some exception happened invoking method in class: " + classFullName)
        LOG.error("Some exception happened invoking method in class: " + classFullName, e)
        false
    }
  }
}
