// An example caller: builds its settings from the config file named on the command line and prints what it read.
import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory

import hydraulic.config.opt
import hydraulic.config.optOr
import hydraulic.config.req
import hydraulic.config.reqAndAlso

import java.io.File
import java.net.URI
import java.nio.file.Path
import java.time.Duration

enum class Mode { FAST, SAFE }

/**
 * Built from one object of the mirrors list through its Config constructor, and both name and url
 * must be set in it.
 */
class Mirror(config: Config) {
    val name: String by config.req()
    val url: URI by config.req()
}

class Settings(config: Config) {
    /**
     * Read from the kebab-case key app-name, as dataFile is from data-file.
     */
    val appName: String by config.req()
    /**
     * The check runs on the value read, so zero or less fails when Settings is built, with this
     * message.
     */
    val threads: Int by config.reqAndAlso { require(it > 0) { "threads must be above zero" } }
    val timeout: Duration by config.req()
    val mode: Mode by config.req()
    val dataFile: Path by config.req()
    val sources: List<String> by config.req()
    val mirrors: List<Mirror> by config.req()
    val limits: Map<String, Int> by config.req()
    /**
     * Falls back to 3 when retries is absent, while proxy is null then.
     */
    val retries: Int by config.optOr(3)
    val proxy: String? by config.opt()
}

fun main(args: Array<String>) {
    // resolve() substitutes any references in the file before the values are read.
    val settings = Settings(ConfigFactory.parseFile(File(args[0])).resolve())
    with(settings) {
        println("app-name:  $appName")
        println("threads:   $threads")
        println("timeout:   $timeout")
        println("mode:      $mode")
        println("data-file: $dataFile")
        println("sources:   $sources")
        println("mirrors:   ${mirrors.map { "${it.name} ${it.url}" }}")
        println("limits:    $limits")
        println("retries:   $retries")
        println("proxy:     $proxy")
    }
}
