/*
 * Collects run durations in an HdrHistogram recorder and counts calls to record. getStatistics
 * turns them into a mean, maximum and 95th percentile.
 */
package com.intellij.go.fix.statistics

import org.HdrHistogram.Recorder
import kotlin.math.roundToLong

class GoFixRunTimeAggregator {
  /**
   * The recorder keeps two significant decimal digits of value precision.
   */
  private val durationMsRecorder = Recorder(DURATION_MS_PRECISION)
  private var recordCount = 0L

  fun record(durationMs: Long) {
    durationMsRecorder.recordValue(durationMs)
    recordCount++
  }

  fun getStatistics(): GoFixRunAggregationStatistics {
    // The interval histogram holds only values recorded since the previous call, while recordCount
    // keeps its running total.
    val durationHistogram = durationMsRecorder.getIntervalHistogram()

    return GoFixRunAggregationStatistics(
      recordCount,
      durationHistogram.mean.roundToLong(),
      durationHistogram.maxValue,
      durationHistogram.getValueAtPercentile(95.0)
    )
  }

  companion object {
    private const val DURATION_MS_PRECISION = 2
  }
}
