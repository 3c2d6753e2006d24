package io.zennenex.qa.executor.utils

import org.apache.log4j.Logger
import org.apache.zookeeper.ZooDefs.Ids
import org.apache.zookeeper._
import org.apache.zookeeper.data.Stat

/**
 * Zookeeper utility class,
 * this class is a tool class for handling zookeeper management,
 * including: create, get, set, delete and znode operations
 */

class ZookeeperUtils(zkQuorum: String) {

  final private val LOG: Logger = Logger.getLogger(this.getClass.getName)
  final private val SESSION_TIMEOUT: Int = 30000
  private var zk: ZooKeeper = null
  /**
   * This is the session's default watcher. It only logs the event type, including events from
   * watches set with `true`, as in ls.
   */
  private val watcher: Watcher = new Watcher {
    override def process(watchedEvent: WatchedEvent): Unit = {
      LOG.info("Process: " + watchedEvent.getType)
    }
  }

  def getZk = zk

  def init(): Boolean = {
    LOG.debug("Initialize Zookeeper Executor")

    // The ZooKeeper constructor returns before the session is connected, and `new` never yields
    // null, so this returns true whenever the constructor does not throw.
    zk = new ZooKeeper(zkQuorum, SESSION_TIMEOUT, watcher)

    zk != null
  }

  /**
   * znode existence check, and list the children
   * @param znodePath : znode ls path
   * @return  : true if ls is not null, otherwise false
   */
  def ls(znodePath: String): Boolean = {
    LOG.info("Zookeeper operation: ls " + znodePath)

    try {
      // `true` leaves a one-time watch on this node's children, reported later through the default
      // watcher. A missing node throws, so ls returns false.
      val children = zk.getChildren(znodePath, true)
      if (children != null) {
        true
      } else {
        false
      }
    } catch {
      case ex: Exception => {
        System.err.println("Exception occurred in znode creation process")
        LOG.error("Exception occurred in znode ls process", ex)
        false
      }
    }
  }

  /**
   * znode creation
   * @param znodePath : znode path
   * @param znodeData : znode data
   * @return  : created znode path if success, otherwise null
   */
  def create(znodePath: String, znodeData: String): String = {
    LOG.info("Zookeeper operation: create" + znodePath + " with data: " + znodeData)

    var result: String = ""

    try {

      // An existing node counts as success and returns its path with its data left unchanged.
      // Errors from exists() are caught below.
      if (exists(znodePath)) {
        LOG.info("Znode: " + znodePath + " already exists")
        System.out.println("Znode: " + znodePath + " already exists!")
        return znodePath
      }

      // The node is persistent, so it outlives this session, and it gives every permission to
      // everyone. A missing parent throws, so create returns null.
      result = zk.create(znodePath,
        znodeData.getBytes(),
        Ids.OPEN_ACL_UNSAFE,
        CreateMode.PERSISTENT)

      // In PERSISTENT mode the returned path equals the requested one. Only the sequential modes
      // add a suffix.
      if (result.equals(znodePath)) {
        LOG.info("Znode: " + znodePath + " created successfully")
        znodePath
      } else {
        LOG.error("Something wrong happened creating new znode, operation returns a wrong path")
        null
      }
    } catch {
      case ex: Exception => {
        System.err.println("Exception occurred in znode creation process")
        LOG.error("Exception occurred in znode creation process", ex)
        null
      }
    }
  }

  /**
   * get znode data
   * @param znodePath : znode path
   * @return  : the real data of znode's data
   */
  def get(znodePath: String): String = {
    var result: Array[Byte] = Array[Byte]()
    try {
      LOG.info("Zookeeper operation: get " + znodePath)
      // No watch is set and no Stat is filled. Bytes are decoded with the platform default
      // charset, the same one set() uses to encode.
      result = zk.getData(znodePath, null, null)
      new String(result)
    } catch {
      case ex: Exception => {
        System.err.println("Exception occurred in znode get process")
        LOG.error("Exception occurred in znode creation process", ex)
        null
      }
    }
  }

  /**
   * set the znode with data
   * @param znodePath : znode path to set
   * @param znodeData : znode data
   * @return  : true if succeed, otherwise false
   */
  def set(znodePath: String, znodeData: String): Boolean = {
    var stat: Stat = null
    try {
      LOG.info("Zookeeper operation: set" + znodePath + "with data: " + znodeData)
      // Version -1 matches any version, so the write always overwrites. A missing node throws, and
      // set returns false.
      stat = zk.setData(znodePath, znodeData.getBytes, -1)
    } catch {
      case ex: Exception => {
        System.err.println("Exception occurred in znode set process")
        LOG.error("Exception occurred in znode creation process", ex)
        return false
      }
    }

    stat != null
  }

  /**
   * znode existence check
   * @param znodePath : znode path to check
   * @return  : true if exists, otherwise false
   */
  def exists(znodePath: String): Boolean = {
    LOG.info("Check if znode: " + znodePath + "exists")
    // Nothing is caught here, so KeeperException and InterruptedException reach the caller of
    // exists().
    val stat: Stat = zk.exists(znodePath, false)
    if (stat == null) {
      LOG.debug("Znode: " + znodePath + " doesn't exists")
      return false
    }
    LOG.debug("Znode: " + znodePath + " exists")
    true
  }

  /**
   * znode deletion
   * @param znodePath : znode path to delete
   */
  def delete(znodePath: String): Boolean = {
    try {
      LOG.info("Zookeeper operation: delete " + znodePath)

      // A missing node counts as a successful delete, so calling delete twice returns true both
      // times.
      if (!exists(znodePath)) {
        LOG.info("Znode: " + znodePath + " doesn't exists")
        System.out.println("Znode: " + znodePath + " doesn't exists!")
        return true
      }

      // A node that still has children throws NotEmpty, and delete returns false.
      zk.delete(znodePath, -1)
    } catch {
      case ex: Exception => {
        System.err.println("Exception occurred in znode delete process")
        LOG.error("Exception occurred in znode creation process", ex)
        return false
      }
    }
    true
  }

  /**
   * need to explicitly close zookeeper connection
   */
  def close(): Boolean = {
    LOG.debug("Close zookeeper connection")
    try {
      // Only InterruptedException is caught. Calling close before init throws a
      // NullPointerException.
      zk.close()
    } catch {
      case ex: InterruptedException => {
        System.err.println("Exception occurred in znode close process")
        LOG.error("Exception occurred in znode creation process", ex)
        return false
      }
    }
    true
  }
}
