/*
 * Checks flowOn on a flow that tags each of its three values with the coroutine name, the where
 * thread-local and the thread id seen at emission. When flowOn changes only context elements,
 * upstream sees the new elements on the collector's own thread and downstream sees its own again.
 * With Dispatchers.Default and buffer(1), the values still arrive in order but come from another
 * thread. Both tests also require the fused flow's superclass to load from the same code location
 * as WorkTagDaoDefaults.
 */
package kotlinx.coroutines.flow.internal

import androidx.work.impl.model.WorkTagDaoDefaults
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class ChannelFlowOperatorTest {
    /**
     * Holds null unless asContextElement has set it for the running coroutine, so each emitted
     * string shows whose context the upstream ran in.
     */
    private val where = ThreadLocal<String>()

    private fun upstream() = flow {
        for (i in 1..3) emit("$i ${currentCoroutineContext()[CoroutineName]?.name} ${where.get()} ${Thread.currentThread().id}")
    }

    @Test
    fun flowOnTheSameDispatcherRunsUpstreamInItsContextWithoutAThreadSwitch() = runBlocking(CoroutineName("down") + where.asContextElement("down")) {
        val fused = upstream().flowOn(CoroutineName("up") + where.asContextElement("up"))
        // The operator the library built for flowOn extends the ChannelFlowOperator of this build, not the jar's.
        assertEquals(WorkTagDaoDefaults::class.java.protectionDomain.codeSource.location, fused.javaClass.superclass.protectionDomain.codeSource.location)

        val thread = Thread.currentThread().id
        val seen = mutableListOf<String>()
        fused.collect {
            // Downstream gets each value back in its own context.
            seen += "$it | ${currentCoroutineContext()[CoroutineName]?.name} ${where.get()}"
        }
        assertEquals((1..3).map { "$it up up $thread | down down" }, seen)
    }

    @Test
    fun flowOnAnotherDispatcherWithABufferCollectsThroughAChannel() = runBlocking {
        val fused = upstream().flowOn(Dispatchers.Default + CoroutineName("up")).buffer(1)
        assertEquals(WorkTagDaoDefaults::class.java.protectionDomain.codeSource.location, fused.javaClass.superclass.protectionDomain.codeSource.location)

        val values = fused.toList()
        assertEquals(3, values.size)
        values.forEachIndexed { i, v ->
            val (n, name, _, thread) = v.split(" ")
            assertEquals("${i + 1}", n)
            assertEquals("up", name)
            assertNotEquals("${Thread.currentThread().id}", thread)
        }
    }
}
