@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package kotlinx.coroutines.flow.internal

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.internal.threadContextElements
import kotlin.coroutines.CoroutineContext

// kotlinx-coroutines-core 1.7.3 keeps these two private in its ChannelFlow.kt, out of reach of the
// friend-module access that ChannelFlowOperator.kt has to the library's internal members.

// SendingCollector and NopCollector do not care about the context they emit in; any other collector
// gets its values in emitContext.
internal fun <T> FlowCollector<T>.withUndispatchedContextCollector(emitContext: CoroutineContext): FlowCollector<T> =
    when (this) {
        is SendingCollector, is NopCollector -> this
        else -> UndispatchedContextCollector(this, emitContext)
    }

/**
 * Each emit runs downstream in emitContext without a dispatch, with its thread context elements
 * installed for that call.
 */
private class UndispatchedContextCollector<T>(
    downstream: FlowCollector<T>,
    private val emitContext: CoroutineContext
) : FlowCollector<T> {
    // Worked out once here, so that each emit switches context without looking the elements up again.
    private val countOrElement = threadContextElements(emitContext)
    /**
     * Created once per collector, so emit does not build a new lambda each time.
     */
    private val emitRef: suspend (T) -> Unit = { downstream.emit(it) }

    override suspend fun emit(value: T): Unit =
        withContextUndispatched(emitContext, value, countOrElement, emitRef)
}
