/*
 * Applies the suggested fixes from a Go analysis pass output to a set of open target files.
 * applyGoFixToFiles moves to the EDT and opens a write command, then applyGoFixReplacements maps
 * the files by base name and gathers diagnostics from every pass. The per-diagnostic
 * collectCommitReplacements accepts each fix whole or drops it, using the per-fix overload to turn
 * edits into document ranges through offset mappers shared across fixes. The accepted replacements
 * are written into each document, and the documents are then committed to PSI.
 */
package com.intellij.go.fix.execution

import com.goide.analysis.GoAnalysisOffsetMapper
import com.intellij.go.fix.inspection.deduplicateEmptyInsertions
import com.intellij.go.fix.inspection.hasConflictingRanges
import com.intellij.go.fix.inspection.rangesConflict
import com.intellij.go.fix.inspection.sortedFromEnd
import com.intellij.go.fix.model.GoAnalysisDiagnostic
import com.intellij.go.fix.model.GoAnalysisPassOutput
import com.intellij.go.fix.model.GoAnalysisSuggestedFix
import com.intellij.go.fix.model.fileBaseName
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiManager
import com.intellij.util.concurrency.annotations.RequiresWriteLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun applyGoFixToFiles(
  project: Project,
  output: GoAnalysisPassOutput,
  targetFiles: List<VirtualFile>,
  overlaidFiles: Set<VirtualFile> = emptySet(),
) {
  // Returns before switching threads when there is nothing to apply.
  if (output.packages.isEmpty() || targetFiles.isEmpty()) return

  // Document edits need the EDT and a write command, and running the whole batch in one command
  // makes it a single undoable step.
  withContext(Dispatchers.EDT) {
    writeIntentReadAction {
      WriteCommandAction.writeCommandAction(project).run<RuntimeException> {
        applyGoFixReplacements(project, output, targetFiles, overlaidFiles)
      }
    }
  }
}

@RequiresWriteLock
fun applyGoFixReplacements(
  project: Project,
  output: GoAnalysisPassOutput,
  targetFiles: List<VirtualFile>,
  overlaidFiles: Set<VirtualFile> = emptySet(),
) {
  val psiManager = PsiManager.getInstance(project)
  val psiDocumentManager = PsiDocumentManager.getInstance(project)
  val targetFilesByName = HashMap<String, GoFixTargetFile>()
  for (file in targetFiles) {
    // Invalid files, directories and files without PSI or a document are skipped quietly rather
    // than aborting the fix.
    if (!file.isValid || file.isDirectory) continue
    val psiFile = psiManager.findFile(file) ?: continue
    val document = psiDocumentManager.getDocument(psiFile)
                   ?: psiFile.viewProvider.document ?: continue
    // Overlaid files are passed to the analysis with "\n" line separators
    val analysisLineSeparator =
      if (file in overlaidFiles) "\n"
      else FileDocumentManager.getInstance().getLineSeparator(file, project)
    // Edits are matched by base file name, so ambiguous names abort the whole fix
    if (targetFilesByName.put(psiFile.name, GoFixTargetFile(psiFile, document, analysisLineSeparator)) != null) return
  }

  // Diagnostics from all packages and passes form one list, and its order decides which of two
  // conflicting fixes wins.
  val diagnostics = output.flattenPackages().passes.values.flatten()
  val replacementsByDocument = collectCommitReplacements(diagnostics, targetFilesByName)
  for ((document, replacements) in replacementsByDocument) {
    for ((range, text) in replacements) {
      document.replaceString(range.startOffset, range.endOffset, text)
    }
  }

  // Commits run once per edited document, after all replacements, so PSI is rebuilt from the final
  // text only.
  for (document in replacementsByDocument.keys) {
    psiDocumentManager.commitDocument(document)
  }
}

private fun collectCommitReplacements(
  diagnostics: List<GoAnalysisDiagnostic>,
  targetFilesByName: Map<String, GoFixTargetFile>,
): Map<Document, List<Pair<TextRange, String>>> {
  val acceptedByDocument = HashMap<Document, MutableList<Pair<TextRange, String>>>()
  val offsetMappers = HashMap<Document, GoAnalysisOffsetMapper>()

  for (diagnostic in diagnostics) {
    val position = diagnostic.position ?: continue
    val fileName = position.fileName?.fileBaseName() ?: continue
    val targetFile = targetFilesByName[fileName] ?: continue
    // The resolved range is discarded and only filters out diagnostics whose position cannot be
    // located in the file.
    diagnostic.sourceRange(targetFile.psiFile, targetFile.document) ?: continue

    // Only the first fix whose edits all land in target files is tried, and if it is later
    // rejected, no other fix of that diagnostic is considered.
    val fix = diagnostic.suggestedFixes.firstOrNull { fix ->
      fix.edits.isNotEmpty() &&
      fix.edits.all { targetFilesByName[it.filename.fileBaseName()] != null }
    } ?: continue

    val replacements = collectCommitReplacements(fix, targetFilesByName, offsetMappers) ?: continue
    // A fix whose own edits overlap within one document is dropped entirely.
    if (replacements.values.any { it.hasConflictingRanges() }) continue
    // Fixes accepted earlier take precedence. For example, if A edits 10..20 and a later B edits
    // 15..25 in the same document, all of B is discarded, including its edits to other documents.
    if (replacements.any { (document, newReplacements) ->
        val accepted = acceptedByDocument[document] ?: emptyList()
        newReplacements.any { newReplacement -> accepted.any { rangesConflict(newReplacement.first, it.first) } }
      }) continue

    for ((document, newReplacements) in replacements) {
      acceptedByDocument.getOrPut(document) { ArrayList() }.addAll(newReplacements)
    }
  }

  // Applied from the end of the document so earlier offsets stay valid
  return acceptedByDocument.mapValues { (_, replacements) ->
    deduplicateEmptyInsertions(replacements).sortedFromEnd()
  }
}

/**
 * Returns null when any edit names an unknown file or its range cannot be mapped, so the caller
 * gets all of a fix or nothing.
 */
private fun collectCommitReplacements(
  fix: GoAnalysisSuggestedFix,
  targetFilesByName: Map<String, GoFixTargetFile>,
  offsetMappers: MutableMap<Document, GoAnalysisOffsetMapper>,
): Map<Document, List<Pair<TextRange, String>>>? {
  val replacementsByDocument = LinkedHashMap<Document, MutableList<Pair<TextRange, String>>>()
  for (edit in fix.edits) {
    val targetFile = targetFilesByName[edit.filename.fileBaseName()] ?: return null
    // Each mapper is built from the document text before any replacement is made, so every offset
    // refers to the original content.
    val offsetMapper = offsetMappers.getOrPut(targetFile.document) {
      GoAnalysisOffsetMapper(targetFile.document.charsSequence, targetFile.analysisLineSeparator)
    }
    val range = edit.toTextRange(offsetMapper) ?: return null
    replacementsByDocument.getOrPut(targetFile.document) { ArrayList() }.add(range to edit.new)
  }
  return replacementsByDocument
}
