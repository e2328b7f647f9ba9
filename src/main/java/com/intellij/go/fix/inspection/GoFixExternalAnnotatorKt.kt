package com.intellij.go.fix.inspection

import com.goide.inspections.GoDeprecationInspection
import com.intellij.codeInspection.InspectionProfileEntry
import com.intellij.openapi.util.NlsSafe

/**
 * Derived from the class simple name, so it matches that inspection's profile key.
 */
internal val GO_DEPRECATION_INSPECTION_SHORT_NAME: @NlsSafe String = InspectionProfileEntry.getShortName(GoDeprecationInspection::class.java.simpleName)
