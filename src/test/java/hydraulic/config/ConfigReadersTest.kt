/*
 * Tests the typed config readers and property delegates against HOCON text parsed by conf. read<T>
 * is exercised for scalars, collections, enums and objects, each failure checked by
 * ConfigException subtype and by text in its message. The req and opt delegates are checked for
 * kebab-case keys, defaults, checks and conversions. Path reads are checked against the folder of
 * the defining file. The string helpers are covered too: brace expansion and item removal lists.
 * Server serves as a config-built object both alone and inside a list.
 */
package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigList
import com.typesafe.config.ConfigMemorySize
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigOriginFactory
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueFactory

import hydraulic.utils.error.UserError

import org.junit.jupiter.api.io.TempDir

import java.net.URI
import java.nio.file.Path
import java.time.Duration
import java.time.Period
import java.time.temporal.TemporalAmount

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

enum class Speed { FAST, SLOW }
/**
 * Constants in lower case check that matching works in both directions, not only upper-casing the
 * input.
 */
enum class Arch { x64, aarch64 }

/**
 * Built from a config object through its one-Config constructor: host must be present, while port
 * falls back to 80.
 */
class Server(config: Config) {
    val host: String by config.req()
    val port: Int by config.optOr(80)
}

class ConfigReadersTest {
    private fun conf(text: String) = ConfigFactory.parseString(text)

    @Test
    fun `typed reads convert each supported type`() {
        // l is beyond Int range, so it needs a Long; 1K is 1024 bytes and 3d is a three-day
        // Period.
        val c = conf(
            """
            i = 1, l = 5000000000, d = 1.5, b = yes, dur = 2s, per = 3d, mem = 1K
            s = "  hi  ", u = "https://example.com/x", o { a = 1 }
            """
        )
        assertEquals(1, c.read<Int>("i"))
        assertEquals(5_000_000_000L, c.read<Long>("l"))
        assertEquals(1.5, c.read<Double>("d"))
        assertEquals(true, c.read<Boolean>("b"))
        assertEquals(Duration.ofSeconds(2), c.read<Duration>("dur"))
        assertEquals(Period.ofDays(3), c.read<Period>("per"))
        // Asking for the TemporalAmount supertype still gives the Duration that 2s parses to.
        assertEquals(Duration.ofSeconds(2), c.read<TemporalAmount>("dur"))
        assertEquals(ConfigMemorySize.ofBytes(1024), c.read<ConfigMemorySize>("mem"))
        // The surrounding spaces of "  hi  " are trimmed away.
        assertEquals("hi", c.read<String>("s"))
        assertEquals(URI("https://example.com/x"), c.read<URI>("u"))
        assertEquals(1, c.read<Config>("o")!!.getInt("a"))
        assertEquals(1, c.read<ConfigObject>("o")!!.toConfig().getInt("a"))
        assertEquals(1, c.read<ConfigValue>("i")!!.unwrapped())
    }

    @Test
    fun `typed reads give null when absent and BadValue at the origin when the value is bad`() {
        val c = conf("blank = \"\"\"\n   \n\"\"\"\nu = \"not a url\"")
        assertNull(c.read<Int>("missing"))
        // An all-blank string is refused with a UserError, carried as the cause of the BadValue.
        assertIs<UserError>(assertFailsWith<ConfigException.BadValue> { c.read<String>("blank") }.cause)
        val url = assertFailsWith<ConfigException.BadValue> { c.read<URI>("u") }
        // The error points at the line where u was set.
        assertEquals(4, url.origin().lineNumber())
        assertTrue("not a url" in url.message!!)
    }

    @Test
    fun `collections read lists, sets without duplicates and maps`() {
        val c = conf("ints = [1, 2], names = [b, a, b, c], sizes { x = 1, y = 2 }, servers = [{ host = h }]")
        assertEquals(listOf(1, 2), c.read<List<Int>>("ints"))
        // The duplicate b is dropped and first-seen order is kept: b, a, c.
        assertEquals(listOf("b", "a", "c"), c.read<Set<String>>("names")!!.toList())
        assertEquals(mapOf("x" to 1, "y" to 2), c.read<Map<String, Int>>("sizes"))
        assertEquals("h", c.read<List<Server>>("servers")!!.single().host)
        // A plain ConfigList is refused, and the message names List<Config> instead.
        val refused = assertFailsWith<ConfigException.BadValue> { c.read<ConfigList>("ints") }
        assertTrue("List<Config>" in refused.message!!)
    }

    @Test
    fun `enums match their constants whatever the case, alone or in a list`() {
        val c = conf("one = fast, many = [SLOW, fast], arch = x64, wrong = medium")
        assertEquals(Speed.FAST, c.read<Speed>("one"))
        assertEquals(listOf(Speed.SLOW, Speed.FAST), c.read<List<Speed>>("many"))
        assertEquals(Arch.x64, c.read<Arch>("arch"))
        val unknown = assertFailsWith<ConfigException.BadValue> { c.read<Speed>("wrong") }
        // The message for an unknown constant lists the allowed ones.
        assertTrue("[FAST, SLOW]" in unknown.message!!)
    }

    /**
     * Its constructor also takes the outer test instance, so there is no one-argument constructor
     * and reading it fails with BadValue.
     */
    inner class Inner(@Suppress("unused") val config: Config)
    /**
     * Counts the top-level keys of the object it is given, so empty gives 0.
     */
    class Counted(config: Config) { val keys = config.root().size }

    @Test
    fun `objects are built from a config object, or by a custom reader`() {
        val c = conf("server { host = h, port = 8080 }, empty {}, nohost { port = 1 }")
        assertEquals(8080, c.read<Server>("server")!!.port)
        // Server's own constructor throws Missing for host, and it comes out unwrapped, not as a
        // reflection error.
        assertFailsWith<ConfigException.Missing> { c.read<Server>("nohost") }
        assertFailsWith<ConfigException.BadValue> { c.read<Inner>("server") }
        assertEquals(0, c.read<Counted>("empty")!!.keys)
        // The custom reader gets the ConfigObject and its result is returned as is; the second
        // argument is unused here.
        assertEquals(
            "h",
            c.read<Any>("server", Server::class.java) { obj, _ -> obj.toConfig().getString("host") }
        )
    }

    class Required(config: Config) {
        /**
         * The leading underscore does not reach the key: the value comes from app-name.
         */
        val _appName: String by config.req()
        val threads: Int by config.reqAndAlso { require(it > 0) { "threads must be above zero" } }
        /**
         * Reads a String and converts it with Path.of, so no resolution against a file's folder
         * happens.
         */
        val home: Path by config.reqAndConvert<String, Path> { Path.of(it) }
    }

    @Test
    fun `required delegates read kebab-case keys and fail when the object is built`() {
        val required = Required(conf("app-name = demo, threads = 2, home = /opt"))
        assertEquals("demo", required._appName)
        assertEquals(2, required.threads)
        assertEquals(Path.of("/opt"), required.home)
        // Failure comes from the constructor itself, and the message names the kebab-case key.
        val missing = assertFailsWith<ConfigException.Missing> { Required(conf("threads = 2, home = /opt")) }
        assertTrue("app-name" in missing.message!!)
        // threads = 0 fails the require, whose message is carried into the BadValue.
        val check = assertFailsWith<ConfigException.BadValue> { Required(conf("app-name = a, threads = 0, home = /")) }
        assertTrue("threads must be above zero" in check.message!!)
    }

    class Optional(config: Config) {
        val proxy: String? by config.opt()
        val retries: Int by config.optOr(3)
        /**
         * Not read at construction, so the bad value "oops" only fails when lazyCount is accessed.
         */
        val lazyCount: Int? by config.opt(preread = false)
        /**
         * The check runs only when level is present; absent gives null without checking.
         */
        val level: Int? by config.optAndAlso<Int> { require(it < 10) { "level too high" } }
        /**
         * Reads an Int and maps it, so port = 80 gives ":80".
         */
        val port: String? by config.optAndConvert<Int, String> { ":$it" }
    }

    @Test
    fun `optional delegates give null or the default, and preread false reads on access`() {
        val absent = Optional(conf("lazy-count = oops"))
        assertNull(absent.proxy)
        assertEquals(3, absent.retries)
        assertNull(absent.level)
        assertNull(absent.port)
        assertFailsWith<ConfigException> { absent.lazyCount }
        val present = Optional(conf("proxy = p, retries = 5, lazy-count = 1, level = 2, port = 80"))
        assertEquals(listOf<Any?>("p", 5, 1, 2, ":80"), with(present) { listOf(proxy, retries, lazyCount, level, port) })
        // An eagerly read delegate fails at construction when its check fails.
        assertFailsWith<ConfigException.BadValue> { Optional(conf("level = 11")) }
    }

    @Test
    fun `file paths resolve against the folder of the file that set them`(@TempDir dir: Path) {
        val file = dir.resolve("app.conf").toFile().apply { writeText("one = data/x.txt, many = [\"{a,b}.txt\", /abs]") }
        val c = ConfigFactory.parseFile(file)
        assertEquals(dir.resolve("data/x.txt"), c.read<Path>("one"))
        // The brace pattern expands into two paths in the file's folder, and the absolute path is
        // kept as written.
        assertEquals(listOf(dir.resolve("a.txt"), dir.resolve("b.txt"), Path.of("/abs")), c.read<List<Path>>("many"))
        // A string parsed with no file origin stays relative as written.
        assertEquals(Path.of("data/x.txt"), conf("p = data/x.txt").getFilePath("p"))
        // The origin is a bare file name with no folder, so the path stays relative.
        val bare = ConfigValueFactory.fromAnyRef("data/x.txt").withOrigin(ConfigOriginFactory.newFile("app.conf"))
        assertEquals(Path.of("data/x.txt"), ConfigFactory.empty().withValue("p", bare).read<Path>("p"))
    }

    @Test
    fun `brace-expanded strings come from one string or a list`() {
        val c = conf("one = \"src/{main,test}\", many = [\"{x,y}{1,2}\", \"a{b,c{d,e}}\", plain]")
        assertEquals(listOf("src/main", "src/test"), c.getBraceExpandedStringList("one"))
        // Groups multiply left to right, giving x1, x2, y1, y2, and the nested group yields acd
        // and ace; plain has no braces and passes through.
        assertEquals(listOf("x1", "x2", "y1", "y2", "ab", "acd", "ace", "plain"), c.getBraceExpandedStringList("many"))
    }

    @Test
    fun `item removals drop earlier items and later ones come back`() {
        // a, b; then -a removes a, leaving b; a is added back, giving b, a; -z matches nothing.
        assertEquals(listOf("b", "a"), listOf("a", "b", "-a", "a", "-z").applyItemRemovalsPrefixedWith("-"))
    }
}
