/*
 * End-to-end tests that drive Host over Go modules written to a temporary directory, covering
 * commit fixes, editor annotations, quick fixes, batch inspection and fix-all. Two of them compare
 * the IDE's result with files rewritten by running go fix directly, which needs a go executable
 * found by name on the PATH.
 */
package com.intellij.go.fix

import com.intellij.internal.statistic.eventLog.loggedEvents
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import host.Host
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/**
 * The é line puts a two-byte UTF-8 character before both diagnostics, so byte and character
 * offsets differ after it; the code holds one interface{} for the any pass and one counted loop
 * for rangeint.
 */
const val CODE = "package a\n\n// é\nfunc A(v interface{}) {\n\tfor i := 0; i < 3; i++ {\n\t\tprintln(v, i)\n\t}\n}\n"
const val ANY = "package a\n\nfunc F(v interface{}) {}\n"

/** Writes [files] under [dir], with a go.mod in each of [modules]. */
fun write(dir: Path, vararg files: Pair<String, String>, modules: List<String> = listOf(".")): Path {
  // Every go.mod declares module m with go 1.26, the lowest version isSupported accepts.
  for ((name, text) in files.toList() + modules.map { "$it/go.mod" to "module m\n\ngo 1.26\n" }) {
    Files.writeString(Files.createDirectories(dir.resolve(name).parent).resolve(dir.resolve(name).fileName), text)
  }
  return dir
}

class GoFixJobsTest {
  /**
   * JUnit gives each test a fresh directory.
   */
  @TempDir lateinit var dir: Path

  private fun text(name: String) = Files.readString(dir.resolve(name))

  /** What go fix itself writes for [code] with only [analyzer]. */
  private fun goFix(code: String, analyzer: String): String {
    write(dir.resolve("go"), "a/a.go" to code)
    // go rewrites a/a.go in place, and its exit code is ignored.
    ProcessBuilder("go", "fix", "-$analyzer", "./a").directory(dir.resolve("go").toFile()).start().waitFor()
    return "== a/a.go\n" + text("go/a/a.go")
  }

  @Test
  fun `commit check fixes the committed Go files of each package, unsaved text included, and nothing else`() {
    // The set mixes CRLF endings, a package that does not build, a vendor directory, a file
    // outside module m and a non-Go file; g.go is never committed.
    write(dir, "m/a/crlf.go" to CODE.replace("\n", "\r\n"), "m/a/f.go" to ANY, "m/a/g.go" to ANY.replace('F', 'G'), "m/b/b.go" to ANY,
          "m/c/bad.go" to "package c\nfunc (", "m/vendor/v/v.go" to ANY, "l/l.go" to ANY, "m/a.txt" to ANY, modules = listOf("m"))
    val committed = listOf("m/a/crlf.go", "m/a/f.go", "m/b/b.go", "m/c/bad.go", "m/vendor/v/v.go", "l/l.go", "m/a.txt").map { dir.resolve(it) }
    assertEquals("", Host(dir).commit(committed, tick = false))
    val unsaved = FileDocumentManager.getInstance().getDocument(LocalFileSystem.getInstance().findFileByNioFile(committed[1])!!)!!
    // Offset 9 is just after "package a", so the declaration exists only in the unsaved document,
    // and the expected f.go shows it fixed too.
    unsaved.replaceString(9, 9, "\n\nvar V interface{}")
    // bad.go, the vendored file, l.go and a.txt get no entry.
    assertEquals(listOf("m/a/crlf.go", "m/a/f.go", "m/b/b.go"), Regex("== (.*)").findAll(Host(dir).commit(committed)).map { it.groupValues[1] }.toList())
    // The CRLF endings survive and both fixes land correctly after the é.
    assertEquals("package a\r\n\r\n// é\r\nfunc A(v any) {\r\n\tfor i := range 3 {\r\n\t\tprintln(v, i)\r\n\t}\r\n}\r\n", text("m/a/crlf.go"))
    assertEquals(ANY.replace("interface{}", "any"), text("m/b/b.go"))
    assertEquals("package a\n\nvar V any\n\nfunc F(v any) {}\n", text("m/a/f.go"))
    // g.go is in a fixed package but was not committed, so it stays untouched.
    assertEquals(ANY.replace('F', 'G'), text("m/a/g.go"))
  }

  @Test
  fun `editor shows each pass's diagnostics from one run, and closing the file logs its session`() {
    // Cleared so that single() sees only this test's event.
    loggedEvents.clear()
    write(dir, "a/a.go" to CODE, "a/b.go" to "package a\n")
    val files = listOf(dir.resolve("a/a.go"), dir.resolve("a/b.go"))
    assertEquals("""
      a.go:4:10 WEAK WARNING: interface{} can be replaced by any
        fix 1: Replace interface{} by any
      a.go:5:6 WEAK WARNING: for loop can be modernized using range over int
        fix 2: Replace for loop with range 3
      applicable problems: 2
      """.trimIndent(), Host(dir).run { annotate(files) + close(files) }.replace(Regex("event: .*\n"), "").trim())
    assertTrue(Regex("go.fix gofix.session.finished time_mean_ms=\\d+ time_max_ms=\\d+ time_95p_ms=\\d+ record_count=1").matches(loggedEvents.single()))
  }

  @Test
  fun `quick fix edits the document as go fix does`() {
    write(dir, "a/a.go" to CODE)
    // Fix 2 is the rangeint fix, as the annotation listing above numbers it.
    assertEquals(goFix(CODE, "rangeint"), Host(dir).fix(dir.resolve("a/a.go"), 2))
  }

  @Test
  fun `batch inspection reports each module's diagnostics`() {
    write(dir, "m1/a/a.go" to CODE, "m2/b/b.go" to ANY, "m2/b/c.go" to "package a\n", modules = listOf("m1", "m2"))
    assertEquals("""
      GoFixAny m1/a/a.go:4:10: interface{} can be replaced by any
        fix: Replace interface{} by any
      GoFixAny m2/b/b.go:3:10: interface{} can be replaced by any
        fix: Replace interface{} by any
      GoFixRangeInt m1/a/a.go:5:6: for loop can be modernized using range over int
        fix: Replace for loop with range 3
      """.trimIndent(), Host(dir).inspect().trim())
  }

  @Test
  fun `fix all applies every fix of one pass in the file`() {
    // Adds a parameter and a result of type interface{}, so fix-all must apply three any edits at
    // once.
    val code = CODE.replace(") {", ", w interface{}) interface{} {").replace("}\n}", "}\n\treturn v\n}")
    write(dir, "a/a.go" to code)
    assertEquals(goFix(code, "any"), Host(dir).fixAll(dir.resolve("a/a.go"), "any"))
  }
}
