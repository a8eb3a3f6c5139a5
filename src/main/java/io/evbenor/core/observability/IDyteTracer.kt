package io.evbenor.core.observability

/**
 * The container's tracer. Nothing records traces yet, so it has no members.
 */
internal interface IDyteTracer
