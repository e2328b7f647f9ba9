// Stand-in for the IDE host.
package com.intellij.openapi.vcs.ui

interface RefreshableOnComponent
