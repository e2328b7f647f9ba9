// Stand-in for the IDE host.
package com.goide.sdk

import com.intellij.openapi.components.service
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import java.nio.file.Files

class GoSdk(val executable: String, val majorVersion: String?)

class GoSdkService {
  /**
   * One SDK from go on the PATH, for every module.
   */
  private val sdk by lazy {
    val version = runCatching { ProcessBuilder("go", "env", "GOVERSION").start().inputStream.reader().readText() }.getOrNull()
    GoSdk("go", version?.let { Regex("""\d+\.\d+""").find(it)?.value })
  }

  fun getSdk(module: Module?): GoSdk = sdk

  fun isGoModule(module: Module?): Boolean = module != null && Files.exists(module.root.resolve("go.mod"))

  companion object {
    fun getInstance(project: Project): GoSdkService = project.service()
  }
}
