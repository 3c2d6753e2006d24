/*
 * Records test-step outcomes as a tree of ActionLog nodes (operation, ResultType, output, elapsed
 * time) and renders it as indented text by depth-first walk; ActionLogUtil picks entries of one
 * result kind.
 */
package io.zennenex.qa.player

object ResultType extends Enumeration {
    val PASS = Value("PASS")
    val FAIL = Value("FAIL")
    val ERROR = Value("ERROR")
    val GOT_EXCEPTION = Value("GOT_EXCEPTION")
    val LINE_DIFF = Value("LINE_DIFF")
    val RESULT_DIFF = Value("RESULT_DIFF")
    val SQL_DIFF = Value("SQL_DIFF")
    val SKIPPED = Value("SKIPPED")
}

class ActionLog(val operation:String, val result:ResultType.Value, val output:String, val timeTaken:Long) {
    /**
     * Null marks a leaf, and output printing stops there.
     */
    var children:List[ActionLog] = null

    /**
     * Starts the recursive walk at depth zero with one shared builder, so the root line is
     * unindented.
     */
    def getOutput:String = {
        val out:StringBuilder = new StringBuilder()
        getOutput(this, 0, out)
        out.toString()
    }

    /**
     * Adds one tab per depth level. For example, root → child → grandchild gives
     * "root\n\tchild\n\t\tgrandchild\n".
     */
    def getOutput(log:ActionLog, level:Int, out:StringBuilder) {
        for (i <- 0 until level)
            out.append("\t")
        out.append(output + "\n")
        if (log.children == null)
            return
        // Passing the child as both receiver and log keeps the printed output and the walked
        // children on the same node.
        for (child <- log.children) {
            child.getOutput(child, level + 1, out)
        }
    }
}

object ActionLogUtil {

    def filterActionLog(logList:List[ActionLog], resultType:ResultType.Value):List[ActionLog] = {
        // Scans only the given list; children of each entry are not searched.
        logList.filter(x => x.result == resultType)
    }
}
