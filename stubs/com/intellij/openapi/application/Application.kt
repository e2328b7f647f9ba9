// Stand-in for the IDE host.
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.Executors

private val edt = Executors.newSingleThreadExecutor { Thread(it, "EDT").apply { isDaemon = true } }.asCoroutineDispatcher()

val Dispatchers.EDT: CoroutineDispatcher get() = edt

/**
 * Runs the action at once, taking no read lock.
 */
suspend fun <T> readAction(action: () -> T): T = action()

fun <T> runReadActionBlocking(action: () -> T): T = action()

fun <T> writeIntentReadAction(action: () -> T): T = action()
