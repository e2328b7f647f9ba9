/*
 * Declares, for each of the 22 GoFixPass entries, one external annotator and one inspection class,
 * and both only hand that entry to their base class. An entry with no pair here has no classes to
 * show its diagnostics. Each class name without its Inspection or ExternalAnnotator suffix equals
 * the entry's shortName().
 */
package com.intellij.go.fix.inspection

import com.intellij.go.fix.execution.GoFixPass.*

class GoFixAnyExternalAnnotator : GoFixExternalAnnotator(ANY)
/**
 * ANY's shortName() is "GoFixAny", the key the batch inspection test prints, and its analyzer name
 * "any" becomes the flag -any.
 */
class GoFixAnyInspection : GoFixInspection(ANY)

class GoFixBuildTagExternalAnnotator : GoFixExternalAnnotator(BUILD_TAG)
/**
 * BUILD_TAG loses its underscore in the analyzer name "buildtag" and becomes the short name
 * "GoFixBuildTag".
 */
class GoFixBuildTagInspection : GoFixInspection(BUILD_TAG)

class GoFixFmtAppendfExternalAnnotator : GoFixExternalAnnotator(FMT_APPENDF)
class GoFixFmtAppendfInspection : GoFixInspection(FMT_APPENDF)

class GoFixForVarExternalAnnotator : GoFixExternalAnnotator(FOR_VAR)
class GoFixForVarInspection : GoFixInspection(FOR_VAR)

class GoFixHostPortExternalAnnotator : GoFixExternalAnnotator(HOST_PORT)
class GoFixHostPortInspection : GoFixInspection(HOST_PORT)

class GoFixInlineExternalAnnotator : GoFixExternalAnnotator(INLINE)
class GoFixInlineInspection : GoFixInspection(INLINE)

class GoFixMapsLoopExternalAnnotator : GoFixExternalAnnotator(MAPS_LOOP)
class GoFixMapsLoopInspection : GoFixInspection(MAPS_LOOP)

class GoFixMinMaxExternalAnnotator : GoFixExternalAnnotator(MIN_MAX)
class GoFixMinMaxInspection : GoFixInspection(MIN_MAX)

class GoFixNewExprExternalAnnotator : GoFixExternalAnnotator(NEW_EXPR)
class GoFixNewExprInspection : GoFixInspection(NEW_EXPR)

class GoFixOmitZeroExternalAnnotator : GoFixExternalAnnotator(OMIT_ZERO)
class GoFixOmitZeroInspection : GoFixInspection(OMIT_ZERO)

class GoFixPlusBuildExternalAnnotator : GoFixExternalAnnotator(PLUS_BUILD)
class GoFixPlusBuildInspection : GoFixInspection(PLUS_BUILD)

class GoFixRangeIntExternalAnnotator : GoFixExternalAnnotator(RANGE_INT)
/**
 * RANGE_INT runs as -rangeint, the analyzer whose go fix output the quick-fix test compares
 * against.
 */
class GoFixRangeIntInspection : GoFixInspection(RANGE_INT)

class GoFixReflectTypeForExternalAnnotator : GoFixExternalAnnotator(REFLECT_TYPE_FOR)
/**
 * Its three words join into "reflecttypefor" and "GoFixReflectTypeFor".
 */
class GoFixReflectTypeForInspection : GoFixInspection(REFLECT_TYPE_FOR)

class GoFixSlicesContainsExternalAnnotator : GoFixExternalAnnotator(SLICES_CONTAINS)
class GoFixSlicesContainsInspection : GoFixInspection(SLICES_CONTAINS)

class GoFixSlicesSortExternalAnnotator : GoFixExternalAnnotator(SLICES_SORT)
class GoFixSlicesSortInspection : GoFixInspection(SLICES_SORT)

class GoFixStdIteratorsExternalAnnotator : GoFixExternalAnnotator(STD_ITERATORS)
class GoFixStdIteratorsInspection : GoFixInspection(STD_ITERATORS)

class GoFixStringsBuilderExternalAnnotator : GoFixExternalAnnotator(STRINGS_BUILDER)
class GoFixStringsBuilderInspection : GoFixInspection(STRINGS_BUILDER)

class GoFixStringsCutExternalAnnotator : GoFixExternalAnnotator(STRINGS_CUT)
/**
 * STRINGS_CUT is "stringscut" and STRINGS_CUT_PREFIX below is "stringscutprefix";
 * indexPackageOutput compares names exactly, so neither pass receives the other's diagnostics.
 */
class GoFixStringsCutInspection : GoFixInspection(STRINGS_CUT)

class GoFixStringsCutPrefixExternalAnnotator : GoFixExternalAnnotator(STRINGS_CUT_PREFIX)
class GoFixStringsCutPrefixInspection : GoFixInspection(STRINGS_CUT_PREFIX)

class GoFixStringsSeqExternalAnnotator : GoFixExternalAnnotator(STRINGS_SEQ)
class GoFixStringsSeqInspection : GoFixInspection(STRINGS_SEQ)

class GoFixTestingContextExternalAnnotator : GoFixExternalAnnotator(TESTING_CONTEXT)
class GoFixTestingContextInspection : GoFixInspection(TESTING_CONTEXT)

class GoFixWaitGroupExternalAnnotator : GoFixExternalAnnotator(WAIT_GROUP)
class GoFixWaitGroupInspection : GoFixInspection(WAIT_GROUP)
