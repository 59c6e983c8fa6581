/*
 * Folds over an emission's coroutine context and checks each element against the collector's
 * collectContext. Each matching element adds one to the count, and any other differing element
 * yields Int.MIN_VALUE. For the Job, it climbs out of scope coroutines to the collector's job and
 * throws if the emission came from a different coroutine.
 */
package kotlinx.coroutines.flow.internal

import kotlinx.coroutines.Job
import kotlinx.coroutines.internal.ScopeCoroutine

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Lambda

internal class FlowInvariantCheck(
    val collector: SafeCollector<*>
) : Lambda<Int>(2), Function2<Int, CoroutineContext.Element, Int> {
    override fun invoke(acc: Int, element: CoroutineContext.Element): Int {
        val key = element.key
        val collectElement =
            collector.collectContext[key]
        // The Job companion object is the key for Job elements.
        if (key === Job) {
            val collectorJob = collectElement as Job?
            var emissionParentJob: Job? = element as Job
            // Walk up through scope coroutines until the collector's job is reached.
            while (emissionParentJob !== collectorJob) {
                // Each ScopeCoroutine step moves to its parent, or to null without a parent
                // handle; any other job ends the walk.
                emissionParentJob = if (emissionParentJob is ScopeCoroutine<*>) {
                    emissionParentJob.parentHandle?.parent
                } else {
                    break
                }
            }

            if (emissionParentJob !== collectorJob) {
                error(
                    "Flow invariant is violated:\n" +
                        "\t\tEmission from another coroutine is detected.\n" +
                        "\t\tChild of $emissionParentJob, expected child of $collectorJob.\n" +
                        "\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n" +
                        "\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'"
                )
            }

            // The Job counts toward the total only when the collector context has a Job.
            return if (collectorJob != null) acc + 1 else acc
        }

        // Elements are compared by identity. For example, the same dispatcher instance in both
        // contexts adds one, while a different instance returns Int.MIN_VALUE.
        return if (element !== collectElement) Int.MIN_VALUE else acc + 1
    }
}
