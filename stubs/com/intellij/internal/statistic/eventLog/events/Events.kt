// Stand-in for the IDE host.
package com.intellij.internal.statistic.eventLog.events

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.loggedEvents
import com.intellij.openapi.project.Project

class LongEventField(val name: String) {
  fun with(data: Long): Pair<String, Long> = name to data
}

object EventFields {
  fun Long(name: String) = LongEventField(name)
}

class VarargEventId(private val group: EventLogGroup, private val eventId: String) {
  /**
   * Only appends "group event name=value" text to loggedEvents; nothing is sent.
   */
  fun log(project: Project, vararg pairs: Pair<String, Any>) {
    loggedEvents += "${group.id} $eventId ${pairs.joinToString(" ") { "${it.first}=${it.second}" }}"
  }
}
