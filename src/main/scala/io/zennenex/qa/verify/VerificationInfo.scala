/*
 * Records one verification outcome: a mutable result that starts as PASS, plus stdout and stderr
 * text buffers that grow line by line.
 */
package io.zennenex.qa.verify

import io.zennenex.qa.player.ResultType
import ResultType._

/**
  * 用于记录一则验证信息, 包括验证结果(ResultType), stdout以及stderr.
  */
class VerificationInfo {
    private var result: ResultType.Value = PASS
    private val stdout: StringBuilder = new StringBuilder
    private val stderr: StringBuilder = new StringBuilder

    def getResult = result

    def setResult(newResult: ResultType.Value): Unit = result = newResult

    def getStdout = stdout

    /**
     * Each call appends a trailing newline, so "a" then "b" yields "a\nb\n".
     */
    def appendStdout(newStdout: String): Unit = {
        stdout.append(newStdout)
        stdout.append("\n")
    }

    def getStderr = stderr

    def appendStderr(newStderr: String): Unit = {
        stderr.append(newStderr)
        stderr.append("\n")
    }

    def clearStdout(): Unit = stdout.clear()

    def clearStderr(): Unit = stderr.clear()
}
