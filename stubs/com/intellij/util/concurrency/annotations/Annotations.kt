// Stand-in for the IDE host.
package com.intellij.util.concurrency.annotations

annotation class RequiresReadLock

annotation class RequiresWriteLock
