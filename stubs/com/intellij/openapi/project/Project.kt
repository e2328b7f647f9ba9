// Stand-in for the IDE host.
package com.intellij.openapi.project

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.nio.file.Path

interface DumbAware

class Project(val basePath: Path) {
  var isTrusted = true
  private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val services = HashMap<Class<*>, Any>()

  /**
   * Any class is made a service on first call, with no registration.
   */
  fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
    serviceClass.cast(services[serviceClass] ?: serviceClass.constructors.single().let { constructor ->
      constructor.newInstance(*arrayOf(this, coroutineScope).copyOf(constructor.parameterCount))
    }.also { services[serviceClass] = it })
  }
}
