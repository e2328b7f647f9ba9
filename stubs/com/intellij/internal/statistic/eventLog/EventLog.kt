// Stand-in for the IDE host.
package com.intellij.internal.statistic.eventLog

import com.intellij.internal.statistic.eventLog.events.LongEventField
import com.intellij.internal.statistic.eventLog.events.VarargEventId
import java.util.concurrent.CopyOnWriteArrayList

val loggedEvents = CopyOnWriteArrayList<String>()

class EventLogGroup(val id: String, val version: Int) {
  // Ignores the fields; log accepts any pairs.
  fun registerVarargEvent(eventId: String, vararg fields: LongEventField): VarargEventId = VarargEventId(this, eventId)
}
