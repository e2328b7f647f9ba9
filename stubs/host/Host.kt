// Stand-in for the IDE host: the start, which loads META-INF/plugin.xml and plays the IDE for one command.
package host

import com.goide.psi.GoFile
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInspection.*
import com.intellij.go.fix.execution.GoFixService
import com.intellij.go.fix.inspection.GoFixInspection
import com.intellij.internal.statistic.eventLog.loggedEvents
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModUpdateFileText
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.CheckinProjectPanel
import com.intellij.openapi.vcs.changes.CommitContext
import com.intellij.openapi.vcs.changes.ui.BooleanCommitOption
import com.intellij.openapi.vcs.checkin.*
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.profile.codeInspection.InspectionProjectProfileManager
import com.intellij.psi.PsiManager
import kotlinx.coroutines.runBlocking
import org.w3c.dom.Element
import java.nio.file.Files
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.system.exitProcess

private val pluginXml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(Host::class.java.getResourceAsStream("/META-INF/plugin.xml"))

private fun elements(tag: String) = pluginXml.getElementsByTagName(tag).let { nodes -> (0 until nodes.length).map { nodes.item(it) as Element } }

/**
 * Kotlin objects are taken from INSTANCE; other classes need a no-argument constructor.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> create(element: Element, attribute: String): T = Class.forName(element.getAttribute(attribute)).let { c ->
  c.declaredFields.find { it.name == "INSTANCE" }?.get(null) ?: c.getDeclaredConstructor().newInstance()
} as T

private fun <T> extensions(tag: String, attribute: String): List<T> = elements(tag).map { create(it, attribute) }

class HostException(message: String) : Exception(message)

private fun fail(message: String): Nothing = throw HostException(message)

/** The IDE with the plug-in loaded, for the project in [directory]; [fixes] keeps each fix that [annotate] printed. */
class Host(directory: Path) {
  val project = Project(directory.toAbsolutePath().normalize())
  private val documents = FileDocumentManager.getInstance()
  private val editors = FileEditorManager.getInstance(project)
  private val fixes = ArrayList<Pair<Any, ProblemDescriptor?>>()
  private val annotators = extensions<ExternalAnnotator<Any, Any>>("externalAnnotator", "implementationClass")
  private val inspections = elements("globalInspection").map { element ->
    create<GlobalSimpleInspectionTool>(element, "implementationClass").also {
      InspectionProjectProfileManager.getInstance(project).getCurrentProfile()
        .addTool(it, element.getAttribute("level"), element.getAttribute("enabledByDefault") == "true")
    }
  }

  init {
    // Collectors are only instantiated, never registered.
    extensions<Any>("statistics.counterUsagesCollector", "implementationClass")
    // Every listener tag is taken as a file editor listener, whatever its topic.
    editors.listeners += extensions("listener", "class")
  }

  private fun file(path: Path) = LocalFileSystem.getInstance().findFileByNioFile(path)?.takeUnless { it.isDirectory } ?: fail("no such file: $path")

  private fun goFile(path: Path) = PsiManager.getInstance(project).findFile(file(path)) as? GoFile ?: fail("not a Go file: $path")

  private fun at(document: Document, offset: Int) = document.getLineNumber(offset).let { "${it + 1}:${offset - document.getLineStartOffset(it) + 1}" }

  private fun relative(path: Path) = project.basePath.relativize(path.toAbsolutePath().normalize())

  private fun saved(path: Path): String {
    documents.saveAllDocuments()
    return "== ${relative(path)}\n${Files.readString(path)}"
  }

  fun commit(paths: List<Path>, tick: Boolean = true): String {
    val before = paths.associateWith { Files.readString(it) }
    // Runs checks in plugin.xml order, ignoring getExecutionOrder, and drops any CommitProblem
    // returned.
    for (factory in extensions<CheckinHandlerFactory>("checkinHandlerFactory", "implementation")) {
      val handler = factory.createHandler(CheckinProjectPanel(project), CommitContext())
      (handler.getBeforeCheckinConfigurationPanel() as? BooleanCommitOption)?.isSelected = tick
      if (handler is CommitCheck && handler.isEnabled()) runBlocking { handler.runCheck(CommitInfo(paths.map { file(it) })) }
    }
    documents.saveAllDocuments()
    return paths.filter { Files.readString(it) != before[it] }.joinToString("") { saved(it) }
  }

  fun annotate(paths: List<Path>): String = buildString {
    for (psiFile in paths.map { goFile(it) }) {
      editors.openFile(psiFile.virtualFile)
      for (annotator in annotators) {
        val holder = AnnotationHolder()
        // Runs all three steps in turn on this thread, where the IDE runs doAnnotate in the
        // background.
        annotator.collectInformation(psiFile)?.let { annotator.apply(psiFile, annotator.doAnnotate(it), holder) }
        for (annotation in holder.annotations) {
          append("${psiFile.name}:${at(psiFile.viewProvider.document!!, annotation.range!!.startOffset)} ${annotation.severity.name}: ${annotation.message ?: "(silent)"}\n")
          for (fix in annotation.fixes) {
            fixes += fix
            append("  fix ${fixes.size}: ${(fix.first as? LocalQuickFix)?.getName() ?: (fix.first as IntentionAction).getText()}\n")
          }
        }
      }
    }
  }

  fun close(paths: List<Path>): String {
    paths.forEach { editors.closeFile(file(it)) }
    return loggedEvents.joinToString("") { "event: $it\n" } + "applicable problems: ${GoFixService.getInstance(project).getCachedApplicableProblemCount()}\n"
  }

  fun fix(path: Path, number: Int): String {
    val annotations = annotate(listOf(path))
    // Fix numbers count from 1 over all fixes printed by the annotate run just above.
    val (fix, descriptor) = fixes.getOrNull(number - 1) ?: fail("no fix $number in:\n$annotations")
    (fix as? LocalQuickFix ?: fail("fix $number changes nothing")).applyFix(project, descriptor!!)
    return saved(path)
  }

  fun inspect(): String = buildString {
    val files = Files.walk(project.basePath).filter { it.toString().endsWith(".go") }.sorted().toList().map { goFile(it) }
    val context = GlobalInspectionContext(project, files.map { it.virtualFile })
    for (factory in extensions<InspectionExtensionsFactory>("inspectionExtension", "implementation")) {
      factory.createGlobalInspectionContextExtension().let { context.extensions[it.getID()] = it; it.performPreRunActivities(context) }
    }
    // Every global inspection runs, enabled or not, on every .go file under the base path.
    for (inspection in inspections) for (psiFile in files) {
      val holder = ProblemsHolder(InspectionManager.getInstance(project), psiFile, false)
      inspection.checkFile(psiFile, holder.manager, holder, context, object : ProblemDescriptionsProcessor {})
      for (problem in holder.results) {
        val offset = problem.psiElement.textRange.startOffset + (problem.textRangeInElement?.startOffset ?: 0)
        append("${inspection.getShortName()} ${relative(psiFile.virtualFile.toNioPath())}:${at(psiFile.viewProvider.document!!, offset)}: ${problem.descriptionTemplate}\n")
        problem.fixes.forEach { append("  fix: ${it.getName()}\n") }
      }
    }
    context.extensions.values.forEach { it.cleanup() }
  }

  fun fixAll(path: Path, analyzer: String): String {
    val inspection = inspections.filterIsInstance<GoFixInspection>().find { it.pass.analyzerName == analyzer } ?: fail("no such pass: $analyzer")
    val command = inspection.createFixAllAction(goFile(path)).perform(ActionContext(project, goFile(path)))
    // Only a ModUpdateFileText is applied, without comparing oldText; other commands change
    // nothing.
    if (command is ModUpdateFileText) documents.getDocument(command.file)!!.let { it.replaceString(0, it.textLength, command.newText) }
    return saved(path)
  }
}

/** A file command's project is the file's Go module, or its directory outside one. */
private fun projectOf(file: Path) = file.toAbsolutePath().normalize().parent.let { dir ->
  generateSequence(dir) { it.parent }.firstOrNull { Files.exists(it.resolve("go.mod")) } ?: dir
}

fun run(args: List<String>): String {
  val paths = args.drop(1).map { Path.of(it) }
  val number = args.getOrNull(2)
  return when (args.firstOrNull()) {
    "commit" -> Host(paths[0]).commit(paths.drop(1).map { paths[0].resolve(it) })
    "annotate" -> Host(projectOf(paths[0])).run { annotate(paths) + close(paths) }
    "fix" -> Host(projectOf(paths[0])).fix(paths[0], number?.toIntOrNull() ?: fail("not a fix number: $number"))
    "inspect" -> Host(paths[0]).inspect()
    "fix-all" -> Host(projectOf(paths[0])).fixAll(paths[0], number ?: fail("no pass given"))
    else -> fail("usage: commit DIR FILE... | annotate FILE... | fix FILE N | inspect DIR | fix-all FILE ANALYZER")
  }
}

fun main(args: Array<String>) {
  try {
    print(run(args.toList()))
  }
  catch (e: HostException) {
    System.err.println(e.message)
    exitProcess(1)
  }
  exitProcess(0)
}
