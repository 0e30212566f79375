@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package kotlinx.coroutines.flow.internal

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

/**
 * Base for operators that wrap an upstream [flow] and collect it either directly
 * or through a channel provided by [ChannelFlow].
 */
internal abstract class ChannelFlowOperator<S, T>(
    @JvmField protected val flow: Flow<S>,
    context: CoroutineContext,
    capacity: Int,
    onBufferOverflow: BufferOverflow
) : ChannelFlow<T>(context, capacity, onBufferOverflow) {

    protected abstract suspend fun flowCollect(collector: FlowCollector<T>)

    override suspend fun collect(collector: FlowCollector<T>) {
        // The channel may be skipped only with OPTIONAL_CHANNEL. Any other capacity collects
        // through the channel in super.collect.
        if (capacity == Channel.OPTIONAL_CHANNEL) {
            val collectContext = coroutineContext
            val newContext = collectContext + context
            // Adding context changed nothing, so upstream runs directly in the collector's
            // coroutine.
            if (newContext == collectContext) {
                return flowCollect(collector)
            }
            // With the same dispatcher no thread switch is needed, so upstream runs in newContext
            // without a dispatch.
            if (newContext[ContinuationInterceptor] == collectContext[ContinuationInterceptor]) {
                return collectWithContextUndispatched(collector, newContext)
            }
        }
        // A different dispatcher or a real buffer needs a channel between the two coroutines.
        super.collect(collector)
    }

    /**
     * This is the producer side, where every upstream value is sent into scope.
     */
    override suspend fun collectTo(scope: ProducerScope<T>): Unit =
        flowCollect(SendingCollector(scope))

    // Collects upstream in newContext without dispatching, while emitting in the original context
    private suspend fun collectWithContextUndispatched(
        collector: FlowCollector<T>,
        newContext: CoroutineContext
    ) {
        // We first create an "undispatched" collector bound to the original context
        val undispatchedCollector = collector.withUndispatchedContextCollector(coroutineContext)
        return withContextUndispatched(newContext, undispatchedCollector) {
            flowCollect(it)
        }
    }

    override fun toString(): String = "$flow -> ${super.toString()}"
}
