/*
 * Defines the string-comparison contract used by verification.
 */
package io.zennenex.qa.verify

/**
  * 比较逻辑的基类, 该类可继承以实现具体的比较逻辑.
  */
trait VerifyMethod {
    def verify(res_col: String, ref_col: String): Boolean
}

abstract class Method extends VerifyMethod

class SimpleMethod extends Method {
    /**
     * Passes only on exact equality, so "1.0" and "1" differ.
     */
    override def verify(resCol: String, refCol: String): Boolean = resCol == refCol
}
