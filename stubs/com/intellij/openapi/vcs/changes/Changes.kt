// Stand-in for the IDE host.
package com.intellij.openapi.vcs.changes

class CommitContext
