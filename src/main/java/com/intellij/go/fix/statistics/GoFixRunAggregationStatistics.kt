/*
 * Summary of recorded run durations in milliseconds, plus the record count.
 */
package com.intellij.go.fix.statistics

data class GoFixRunAggregationStatistics(
  val recordCount: Long,
  val durationMeanMs: Long,
  val durationMaxMs: Long,
  val duration95PMs: Long,
)
