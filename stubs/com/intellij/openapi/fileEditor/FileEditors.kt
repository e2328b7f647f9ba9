// Stand-in for the IDE host.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap

class FileDocumentManager private constructor() {
  private val documents = ConcurrentHashMap<VirtualFile, Document>()

  /**
   * Read once and kept, so later changes on disk are not seen, unlike the IDE's reload.
   */
  fun getDocument(file: VirtualFile): Document? = if (!file.isValid || file.isDirectory) null else documents.getOrPut(file) {
    val text = Files.readString(file.toNioPath())
    Document(text.replace("\r\n", "\n").replace('\r', '\n'), if ("\r\n" in text) "\r\n" else if ('\r' in text) "\r" else "\n")
  }

  fun getFile(document: Document): VirtualFile? = documents.entries.firstOrNull { it.value === document }?.key

  fun getLineSeparator(file: VirtualFile, project: Project?): String = getDocument(file)?.lineSeparator ?: "\n"

  val unsavedDocuments: List<Document> get() = documents.values.filter { it.unsaved }

  fun saveAllDocuments() {
    for ((file, document) in documents) if (document.unsaved && file.isValid) {
      Files.writeString(file.toNioPath(), document.text.replace("\n", document.lineSeparator))
      document.unsaved = false
    }
  }

  companion object {
    private val instance = FileDocumentManager()

    fun getInstance() = instance
  }
}

interface FileEditorManagerListener {
  fun fileClosed(source: FileEditorManager, file: VirtualFile) {}

  fun selectionChanged(event: FileEditorManagerEvent) {}
}

class FileEditorManagerEvent(val manager: FileEditorManager, val oldFile: VirtualFile?)

class FileEditorManager(val project: Project) {
  val listeners = ArrayList<FileEditorManagerListener>()
  private var selected: VirtualFile? = null

  fun openFile(file: VirtualFile) {
    val event = FileEditorManagerEvent(this, selected)
    selected = file
    listeners.forEach { it.selectionChanged(event) }
  }

  /**
   * Closing the selected file only clears the selection; no selectionChanged fires, unlike the
   * IDE.
   */
  fun closeFile(file: VirtualFile) {
    if (selected == file) selected = null
    listeners.forEach { it.fileClosed(this, file) }
  }

  companion object {
    fun getInstance(project: Project): FileEditorManager = project.service()
  }
}
