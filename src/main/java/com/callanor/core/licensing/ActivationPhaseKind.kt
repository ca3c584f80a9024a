package com.callanor.core.licensing

/** Kinds of activation phase. */
enum class ActivationPhaseKind { IDLE, VALIDATING, BINDING, SUCCESS, FAILED }
