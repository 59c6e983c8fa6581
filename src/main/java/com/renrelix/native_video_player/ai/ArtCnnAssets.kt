/*
 * Loads the shader sources and the two reference images from the app's zuno_ai assets. Each file
 * is checked against the hash in the manifest, and the manifest is checked against the fixed model
 * and pipeline hashes. Only load can build an instance, so any instance holds data that passed
 * these checks.
 */
package com.renrelix.native_video_player.ai

import android.content.Context
import org.json.JSONObject
import java.security.MessageDigest

internal class ArtCnnAssets private constructor(
    val text: Map<String, String>,
    val referenceInput: ByteArray,
    val referenceOutput: ByteArray,
) {
    companion object {
        const val MODEL = "ArtCNN_C4F16"
        const val MODEL_SHA = "7a6436299b8c757dbb7084ac39a25c310db1941133e73d1ee3e74c8b3bddc1ca"
        const val PIPELINE_SHA = "e93b490f33c147abcb6b3e11dd44038dcde80d953b361c48c325a502f74afcef"
        const val REFERENCE_WIDTH = 16
        const val REFERENCE_HEIGHT = 12

        fun load(context: Context): ArtCnnAssets {
            // These twelve names are two shaders, seven conv stages and three more files. Their
            // order sets the order of the "name:hash" lines, so reordering them changes the
            // pipeline hash.
            val names = listOf("vertex.glsl", "denoise.glsl") +
                (0..6).map { "conv$it.glsl" } +
                listOf("composite.glsl", "reference-input.rgba", "reference-output.rgba")
            val manifest = context.assets.open("zuno_ai/manifest.json")
                .bufferedReader()
                .use { JSONObject(it.readText()) }
            // If the manifest declares other model or pipeline hashes, check throws
            // IllegalStateException before any asset is read.
            check(manifest.getString("modelSha256") == MODEL_SHA && manifest.getString("pipelineSha256") == PIPELINE_SHA)
            val files = manifest.getJSONObject("files")
            // Each asset must match its manifest hash; the joined "name:hash" lines must hash to the pipeline hash.
            val combined = StringBuilder()
            val bytes = names.associateWith { name ->
                val data = context.assets.open("zuno_ai/$name").use { it.readBytes() }
                val digest = sha256(data)
                // getString throws when the manifest has no entry for this name, so an unlisted
                // asset also stops the load.
                if (digest != files.getString(name)) throw IllegalStateException("MODEL_INTEGRITY:$name")
                combined.append(name).append(':').append(digest).append('\n')
                data
            }
            check(sha256(combined.toString().toByteArray()) == PIPELINE_SHA)
            // Only .glsl entries become text, keyed by file name. The reference images stay as raw
            // bytes.
            return ArtCnnAssets(
                bytes.filterKeys { it.endsWith(".glsl") }.mapValues { (_, value) -> String(value) },
                bytes.getValue("reference-input.rgba"),
                bytes.getValue("reference-output.rgba")
            )
        }

        private fun sha256(bytes: ByteArray): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
            // Each byte is masked to 0..255 and written as two lowercase hex digits, so -1 becomes
            // "ff". The result is a 64-character string that can be compared with the manifest and
            // the constants.
            return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        }
    }
}
