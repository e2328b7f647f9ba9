/*
 * Unit tests for the plugin's rules: position parsing, range conflicts and insertion
 * deduplication, and how commit replacements resolve conflicts and duplicate file names. They also
 * cover statistics aggregation, the grouping of package paths, parsing of go output, and the cases
 * where nothing is shown.
 */
package com.intellij.go.fix

import com.intellij.codeInsight.intention.EmptyIntentionAction
import com.intellij.codeInspection.*
import com.intellij.go.fix.execution.*
import com.intellij.go.fix.inspection.*
import com.intellij.go.fix.model.*
import com.intellij.go.fix.statistics.*
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import host.Host
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class GoFixRulesTest {
  @TempDir lateinit var dir: Path

  private fun r(start: Int, end: Int) = TextRange(start, end)

  private fun file(name: String) = LocalFileSystem.getInstance().findFileByNioFile(dir.resolve(name))!!

  @Test
  fun `positions parse from the right and reject bad parts`() {
    // Parsing from the right keeps the drive letter's colon in the file name.
    assertEquals(GoPosition("C:\\a.go", 12, 5), GoPosition.parse("C:\\a.go:12:5"))
    // Empty text, a missing line or column, a non-number and a zero line or column all give null,
    // so lines and columns are 1-based.
    listOf("", "a.go", "a.go:1", "a.go:x:1", "a.go:0:1", "a.go:1:0").forEach { assertNull(GoPosition.parse(it), it) }
  }

  @Test
  fun `replacements conflict when they overlap, an insertion only strictly inside a range`() {
    // The two ranges overlap at 2, and the insertion at 2 lies strictly inside (1, 3).
    assertTrue(rangesConflict(r(1, 3), r(2, 4)) && rangesConflict(r(2, 2), r(1, 3)))
    // Insertions at either end of a range do not conflict, and neither do two insertions at one
    // point or ranges that only touch.
    assertFalse(rangesConflict(r(1, 1), r(1, 3)) || rangesConflict(r(3, 3), r(1, 3)) || rangesConflict(r(2, 2), r(2, 2)) || rangesConflict(r(1, 2), r(2, 3)))
    // The third (1,1) "x" repeats the first and is dropped, while the non-empty (1,2) pair stays
    // twice.
    assertEquals(listOf(r(1, 1) to "x", r(1, 1) to "y", r(1, 2) to "x", r(1, 2) to "x"),
                 deduplicateEmptyInsertions(listOf(r(1, 1) to "x", r(1, 1) to "y", r(1, 1) to "x", r(1, 2) to "x", r(1, 2) to "x")))
  }

  @Test
  fun `commit fixes let earlier diagnostics win, insert once, and abort on ambiguous file names`() {
    // Both packages have a file named x.go, which base-name matching cannot tell apart.
    write(dir, "a/x.go" to "package a\n\nvar X, Y int\n", "b/x.go" to "package b\n")
    fun fix(vararg edits: Triple<Int, Int, String>) =
      GoAnalysisDiagnostic("x.go:1:1", null, "", listOf(GoAnalysisSuggestedFix("", edits.map { GoAnalysisTextEdit("x.go", it.first, it.second, it.third) })))
    val output = GoAnalysisPassOutput(mapOf("a" to GoAnalysisPackageOutput(mapOf("any" to listOf(
      fix(Triple(15, 16, "A"), Triple(0, 0, "// c\n")), fix(Triple(15, 19, "B")), fix(Triple(0, 0, "// c\n")))))))
    val project = Host(dir).project
    // With both x.go files passed, the name is ambiguous and neither document changes.
    applyGoFixReplacements(project, output, listOf(file("a/x.go"), file("b/x.go")))
    assertEquals("package a\n\nvar X, Y int\n", PsiManager.getInstance(project).findFile(file("a/x.go"))!!.viewProvider.document!!.text)
    applyGoFixReplacements(project, output, listOf(file("a/x.go")))
    assertEquals("// c\npackage a\n\nvar A, Y int\n", PsiManager.getInstance(project).findFile(file("a/x.go"))!!.viewProvider.document!!.text)
  }

  @Test
  fun `statistics count the runs from registration until the flush`() {
    val service = GoFixStatisticsService()
    // Recorded before registration, so this run is not counted.
    service.recordRun(dir, 5)
    service.registerFile(dir, file("."))
    service.recordRun(dir, 10)
    service.recordRun(dir, 30)
    // Only 10 and 30 count: two runs, mean 20, largest 30.
    assertEquals(GoFixRunAggregationStatistics(2, 20, 30, 30), service.flushStatistics(file(".")))
    service.recordRun(dir, 10)
    // The flush ended the registration, so the later run gives null.
    assertNull(service.flushStatistics(file(".")))
  }

  @Test
  fun `package paths group by module in first-seen order`() {
    val (a, b, c, d) = listOf("a", "b", "c", "d").map { Path.of(it) }
    // The repeated a is merged, and d, which has no module, is left out.
    assertEquals(mapOf("m1" to setOf(a, b), "m2" to setOf(c)), groupPackagePathsByModule(listOf(a, c, b, a, d)) { mapOf(a to "m1", b to "m1", c to "m2")[it] })
  }

  @Test
  fun `go output parses past comment lines and analyzer errors, and an old go runs no pass`() {
    // The "#" line is skipped, inline's error object drops that analyzer, and package b stays with
    // no analyzers.
    val output = GoFixCommand.parse("# a\n{\"a\": {\"any\": [{\"posn\": \"a.go:1:2\", \"message\": \"m\"}], \"inline\": {\"error\": \"e\"}}}\n{\"b\": {}}\n")
    assertEquals(setOf("a", "b"), output.packages.keys)
    // A missing end becomes null and missing fixes become an empty list.
    assertEquals(mapOf("any" to listOf(GoAnalysisDiagnostic("a.go:1:2", null, "m", emptyList()))), output.packages["a"]!!.passes)
    // "1.25" fails isSupported, so no pass gets output.
    assertEquals(emptyMap<GoFixPass, GoAnalysisPackageOutput>(), GoFixPass.indexPackageOutput(output.flattenPackages(), GoFixPass.all, "1.25"))
  }

  @Test
  fun `nothing is shown outside a module or a trusted project or a batch run, and a placeholder stands for no fix`() {
    write(dir, "m/a/a.go" to CODE, "l.go" to CODE, modules = listOf("m"))
    assertEquals("", Host(dir).annotate(listOf(dir.resolve("l.go"))))
    // An untrusted project shows nothing, even inside the module.
    val host = Host(dir.resolve("m")).apply { project.isTrusted = false }
    assertEquals("", host.annotate(listOf(dir.resolve("m/a/a.go"))))
    val psiFile = PsiManager.getInstance(host.project).findFile(file("m/a/a.go"))!!
    val holder = AnnotationHolder()
    // A diagnostic with no suggested fix still gets one action, an EmptyIntentionAction
    // placeholder.
    GoFixAnyExternalAnnotator().apply(psiFile, listOf(GoAnalysisDiagnostic("a.go:4:10", "a.go:4:21", "m", emptyList())), holder)
    assertEquals("go fix: any", (holder.annotations.single().fixes.single().first as EmptyIntentionAction).getText())
    val problems = ProblemsHolder(InspectionManager.getInstance(host.project), psiFile, false)
    // A plain context with no files yields no problems, as the assertion below checks.
    GoFixAnyInspection().checkFile(psiFile, problems.manager, problems, GlobalInspectionContext(host.project, emptyList()), object : ProblemDescriptionsProcessor {})
    assertTrue(problems.results.isEmpty())
  }
}
