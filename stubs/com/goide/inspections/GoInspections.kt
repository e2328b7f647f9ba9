// Stand-in for the IDE host.
package com.goide.inspections

import com.intellij.codeInspection.InspectionProfileEntry

class GoDeprecationInspection : InspectionProfileEntry()
