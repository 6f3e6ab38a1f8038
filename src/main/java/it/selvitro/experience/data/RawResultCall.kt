/*
 * Captures one request's path, method, query and optional JSON body in a value that can be invoked
 * as a function.
 */
package it.selvitro.experience.data

import kotlinx.serialization.json.JsonElement

/** Hands the request to the demo backend and returns its status code and raw body. */
class RawResultCall(
    private val demo: DemoBackend,
    private val path: String,
    private val method: String,
    private val query: Map<String, String>,
    private val body: JsonElement?,
) {
    /**
     * Every invocation calls handle again with the same stored arguments.
     */
    suspend operator fun invoke(): Pair<Int, String> = demo.handle(path, method, query, body)
}
