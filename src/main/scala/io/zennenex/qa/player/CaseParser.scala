/*
 * Reads a YAML test-case file into an ActionSuite through SnakeYAML, which fills each Action's
 * description, action name and string arguments through the bean setters.
 */
package io.zennenex.qa.player

import java.io.{File, FileInputStream, InputStream}
import org.yaml.snakeyaml.constructor.Constructor
import org.yaml.snakeyaml.Yaml
import scala.beans.BeanProperty
import java.util

object CaseParser {

    class Action() {
        @BeanProperty var desc:String = null
        @BeanProperty var action:String = null
        @BeanProperty var args:util.HashMap[String, String] = null

        override def toString():String = {
            desc + "\n" + action + this.args
        }
    }

    class ActionSuite() {
        /**
         * Starts as an empty list, so a file with no actions key still gives a non-null list.
         */
        @BeanProperty var actions:util.ArrayList[Action] = new util.ArrayList[Action]()
    }

    def parseCase(filename:String):ActionSuite = {
        val input:InputStream = new FileInputStream(new File(filename))
        val yaml = new Yaml(new Constructor(classOf[ActionSuite]))
        // The finally closes the stream even when parsing or the cast fails.
        try yaml.load(input).asInstanceOf[ActionSuite] finally input.close()
    }

    def main(args:Array[String]) {
        parseCase("src/main/resources/case.yml")
    }
}
