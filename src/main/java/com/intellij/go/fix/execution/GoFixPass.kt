package com.intellij.go.fix.execution

import com.intellij.go.fix.model.GoAnalysisPackageOutput
import java.util.Locale

/**
 * One entry per analyzer that `go tool fix help` lists on Go 1.26; the analyzer is the name in
 * lowercase with '_' removed.
 */
enum class GoFixPass {
  ANY, BUILD_TAG, FMT_APPENDF, FOR_VAR, HOST_PORT, INLINE, MAPS_LOOP, MIN_MAX, NEW_EXPR, OMIT_ZERO, PLUS_BUILD, RANGE_INT,
  REFLECT_TYPE_FOR, SLICES_CONTAINS, SLICES_SORT, STD_ITERATORS, STRINGS_BUILDER, STRINGS_CUT, STRINGS_CUT_PREFIX, STRINGS_SEQ,
  TESTING_CONTEXT, WAIT_GROUP;

  val analyzerName: String = name.lowercase(Locale.ROOT).replace("_", "")

  /** The profile key of the pass's inspection, e.g. "GoFixRangeInt". */
  fun shortName(): String = "GoFix" + name.split('_').joinToString("") { it.lowercase(Locale.ROOT).replaceFirstChar(Char::uppercaseChar) }

  companion object {
    val all: Set<GoFixPass> = entries.toSet()

    fun indexPackageOutput(output: GoAnalysisPackageOutput, passes: Set<GoFixPass>, goSdkVersion: String?): Map<GoFixPass, GoAnalysisPackageOutput> =
      if (!GoFixCommand.isSupported(goSdkVersion)) emptyMap()
      else passes.associateWith { pass -> GoAnalysisPackageOutput(output.passes.filterKeys { it == pass.analyzerName }) }
  }
}
