/*
 * Counter usage collector for the "go.fix" event group. It reports one session event per flushed
 * file, carrying the mean, maximum and 95th percentile durations and the run count from
 * GoFixRunAggregationStatistics.
 */
package com.intellij.go.fix.statistics

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.LongEventField
import com.intellij.internal.statistic.eventLog.events.VarargEventId
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.openapi.project.Project

object GoFixStatisticsCollector : CounterUsagesCollector() {
  /**
   * Group id "go.fix" at version 1.
   */
  private val GROUP = EventLogGroup("go.fix", 1)

  override fun getGroup(): EventLogGroup = GROUP

  private val TIME_MEAN_MS: LongEventField = EventFields.Long("time_mean_ms")

  private val TIME_MAX_MS: LongEventField = EventFields.Long("time_max_ms")

  private val TIME_95P_MS: LongEventField = EventFields.Long("time_95p_ms")

  private val RECORD_COUNT: LongEventField = EventFields.Long("record_count")

  /**
   * The event accepts exactly these four fields, and log passes a value for each of them.
   */
  private val SESSION_FINISHED: VarargEventId = GROUP.registerVarargEvent(
    "gofix.session.finished",
    TIME_MEAN_MS,
    TIME_MAX_MS,
    TIME_95P_MS,
    RECORD_COUNT
  )

  /**
   * Each statistics field is attached to its matching event field and logged for the given
   * project.
   */
  fun log(project: Project, statistics: GoFixRunAggregationStatistics) {
    SESSION_FINISHED.log(
      project,
      TIME_MEAN_MS.with(statistics.durationMeanMs),
      TIME_MAX_MS.with(statistics.durationMaxMs),
      TIME_95P_MS.with(statistics.duration95PMs),
      RECORD_COUNT.with(statistics.recordCount)
    )
  }
}
