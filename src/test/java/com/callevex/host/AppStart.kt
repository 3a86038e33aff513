/*
 * A Robolectric test used as a program: main runs it through JUnit, and run builds a Host from
 * system properties and plays a script on it. Each script line is echoed after "> ", followed by
 * the screen text the action leaves.
 */
package com.callevex.host

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start: runs the real app on its host (Robolectric) and reads a user's actions, one a line, from the script
 * file or standard input, printing what the screen shows after each. Options (system properties set by start.sh):
 * host.storage (the device's external storage folder), host.video (a file or URL opened as a VIEW intent),
 * host.settings (NAME=VALUE;... written to the app's settings first), host.overlay (true: may draw over other apps),
 * host.askStorage (true: the storage permission is not granted yet), host.script (the script file; standard input
 * when absent).
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        // "A=1;B=x" gives {A=1, B=x}. Entries without "=" are dropped, and only the first "="
        // splits, so "K=a=b" gives K → "a=b".
        val settings = System.getProperty("host.settings", "").split(";").filter { it.contains("=") }
            .associate { it.substringBefore("=") to it.substringAfter("=") }
        val storage = System.getProperty("host.storage")?.let { File(it) }
        val host = Host(storage, settings, System.getProperty("host.overlay") == "true",
            storage != null && System.getProperty("host.askStorage") != "true")
        host.start(System.getProperty("host.video"))
        // standard input is read a line at a time, so each action is answered as it is typed
        val script = System.getProperty("host.script")?.let { File(it).readLines().asSequence() } ?: generateSequence(::readLine)
        for (line in script) {
            // Blank lines and lines starting with # are skipped without being echoed.
            if (line.isBlank() || line.startsWith("#")) continue
            println("> $line")
            try {
                print(host.act(line))
            } catch (e: Exception) {
                println("!! ${e.message ?: e}")
            }
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppStart::class.java)
            result.failures.forEach { println(it.trace) }
            // The exit status is 0 only when the run passed, so a calling script can test it.
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
