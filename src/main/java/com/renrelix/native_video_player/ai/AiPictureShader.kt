package com.renrelix.native_video_player.ai

import android.os.SystemClock
import androidx.media3.common.GlObjectsProvider
import androidx.media3.common.GlTextureInfo
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.GlShaderProgram
import com.renrelix.native_video_player.logic.AiBypassReason
import com.renrelix.native_video_player.logic.AiFrameGate
import java.util.concurrent.Executor

@UnstableApi
class AiPictureShader @JvmOverloads constructor(
    private val engine: AiPictureEngine,
    private val useHdr: Boolean,
    private val hdrOrDrm: () -> Boolean,
    private val framesPerSecond: () -> Number,
    private val allowUpscale: (Int, Int) -> Boolean,
    private val sessionId: () -> Number,
    private val sourceKnown: () -> Boolean,
    private val onStatus: (AiPictureStatus) -> Unit,
    private val nanoTime: () -> Long = System::nanoTime,
    private val statusClockMs: () -> Long = SystemClock::elapsedRealtime,
) : GlShaderProgram {
    private var inputListener: GlShaderProgram.InputListener = object : GlShaderProgram.InputListener {}
    private var outputListener: GlShaderProgram.OutputListener = object : GlShaderProgram.OutputListener {}
    private var pipeline: ArtCnnPipeline? = null
    private var currentSession: Int? = null
    private var sourceWidth = 0
    private var sourceHeight = 0
    private var gate: AiFrameGate? = null
    private var caps: AiCapabilities? = null
    private var programs: ArtCnnPrograms? = null
    private var preparationRefusal: AiBypassReason? = null
    private var lastStatus: AiPictureStatus? = null
    private var lastStatusMs = 0L
    private var released = false
    private var flight: Flight? = null

    /** Image en vol : la texture reçue et celle transmise au consommateur. */
    data class Flight(val input: GlTextureInfo, val output: GlTextureInfo)

    init {
        // Les programmes ne sont compilés que lorsqu'un rapport existe. Un échec est
        // mémorisé comme refus, pas un crash.
        if (engine.hasReports() && !useHdr) {
            try {
                engine.assets?.let { programs = ArtCnnPrograms(it) }
            } catch (_: OutOfMemoryError) {
                preparationRefusal = AiBypassReason.MEMORY_LOW
            } catch (_: Exception) {
                preparationRefusal = AiBypassReason.GL_FAILURE
            }
        }
    }

    private fun admit(info: GlTextureInfo) {
        sourceWidth = info.width
        sourceHeight = info.height
        val probed = runCatching { engine.probeCurrentContext() }.getOrNull()
        caps = probed
        val frameGate = AiFrameGate(
            ArtCnnAssets.PIPELINE_SHA,
            probed?.driverId ?: "",
        )
        gate = frameGate
        frameGate.configure(
            width = info.width,
            height = info.height,
            scale = 2,
            outputLimit = probed?.maxTextureSize ?: 0,
            memoryRequired = ArtCnnPipeline.workingBytes(info.width, info.height),
            memoryAvailable = engine.availableMemory(),
            gpuSupported = probed != null && probed.refusal == null,
            hdrOrDrm = useHdr || hdrOrDrm(),
            fps = framesPerSecond().toDouble(),
        )
        engine.report(info.width, info.height)?.let(frameGate::loadBenchmark)
        when {
            !sourceKnown() -> frameGate.disable(AiBypassReason.SOURCE_UNKNOWN)
            preparationRefusal != null -> frameGate.disable(checkNotNull(preparationRefusal))
            useHdr || hdrOrDrm() -> frameGate.disable(AiBypassReason.HDR_OR_DRM)
            info.width >= 3840 || info.height >= 2160 ->
                frameGate.disable(AiBypassReason.NATIVE_4K)
            !allowUpscale(info.width, info.height) ->
                frameGate.disable(AiBypassReason.UPSCALE_NOT_USEFUL)
            probed?.refusal != null ->
                frameGate.disable(probed.refusal)
            engine.report(info.width, info.height) == null &&
                engine.refusal(info.width, info.height) != null ->
                frameGate.disable(checkNotNull(engine.refusal(info.width, info.height)))
        }
        frameGate.beginPlayback()
        if (sourceKnown() && !useHdr && !hdrOrDrm() &&
            allowUpscale(info.width, info.height) &&
            info.width < 3840 && info.height < 2160 &&
            engine.report(info.width, info.height) == null
        ) {
            // Géométrie sans rapport connu : on la mémorise.
            engine.rememberGeometry(info.width, info.height)
        }
    }

    private fun resetSession() {
        pipeline?.close()
        pipeline = null
        gate = null
        currentSession = null
        lastStatus = null
        lastStatusMs = 0L
        sourceWidth = 0
        sourceHeight = 0
    }

    override fun queueInputFrame(
        glObjectsProvider: GlObjectsProvider, inputTexture: GlTextureInfo, presentationTimeUs: Long
    ) {
        check(!released && flight == null) { "Une seule image IA en vol." }

        val session = sessionId().toInt()
        if (currentSession != session) {
            resetSession()
            currentSession = session
        }
        if (gate == null) admit(inputTexture)
        val frameGate = checkNotNull(gate)

        var output: GlTextureInfo = inputTexture
        try {
            if (frameGate.shouldProcess() && !sourceKnown()) {
                frameGate.disable(AiBypassReason.SOURCE_UNKNOWN)
            }
            if (inputTexture.width != sourceWidth || inputTexture.height != sourceHeight) {
                frameGate.disable(AiBypassReason.GEOMETRY_CHANGED)
            }
            frameGate.updateFramesPerSecond(framesPerSecond().toDouble())
            if (frameGate.shouldProcess() && sourceKnown() && (useHdr || hdrOrDrm())) {
                frameGate.disable(AiBypassReason.HDR_OR_DRM)
            }
            if (frameGate.shouldProcess() &&
                !allowUpscale(inputTexture.width, inputTexture.height)
            ) {
                frameGate.disable(AiBypassReason.UPSCALE_NOT_USEFUL)
            }
            if (frameGate.shouldProcess()) {
                AiGl.State().use {
                    val started = nanoTime()
                    val activePipeline = pipeline ?: ArtCnnPipeline(
                        assets = requireNotNull(engine.assets),
                        width = inputTexture.width,
                        height = inputTexture.height,
                        synchronousOutputCompletion = requireNotNull(caps).es3,
                        sharedPrograms = programs,
                    ).also { pipeline = it }
                    val ok = activePipeline.render(inputTexture.texId)
                    val elapsed = nanoTime() - started
                    frameGate.record(elapsed, ok)
                    if (frameGate.shouldProcess()) output = activePipeline.output
                }
            }
        } catch (_: OutOfMemoryError) {
            frameGate.disable(AiBypassReason.MEMORY_LOW)
        } catch (_: Exception) {
            frameGate.disable(AiBypassReason.GL_FAILURE)
        }

        if (!frameGate.shouldProcess()) {
            pipeline?.close()
            pipeline = null
        }
        val status = AiPictureStatus(
            sessionId = session,
            active = output !== inputTexture,
            reason = frameGate.decision.reason,
            sourceWidth = inputTexture.width,
            sourceHeight = inputTexture.height,
            outputWidth = output.width,
            outputHeight = output.height,
            decision = frameGate.decision,
            capabilities = caps,
        )
        val now = statusClockMs()
        if (status != lastStatus || now - lastStatusMs >= 1000L) {
            lastStatus = status
            lastStatusMs = now
            runCatching { onStatus(status) }
        }
        flight = Flight(inputTexture, output)
        outputListener.onOutputFrameAvailable(output, presentationTimeUs)
    }

    override fun releaseOutputFrame(outputTexture: GlTextureInfo) {
        val f = flight
        if (f == null || f.output !== outputTexture) return
        flight = null
        inputListener.onInputFrameProcessed(f.input)
        if (!released) inputListener.onReadyToAcceptInputFrame()
    }

    override fun signalEndOfCurrentInputStream() {
        outputListener.onCurrentOutputStreamEnded()
    }

    override fun flush() {
        flight = null
        resetSession()
        inputListener.onFlush()
        if (!released) inputListener.onReadyToAcceptInputFrame()
    }

    override fun release() {
        if (released) return
        released = true
        flight = null
        resetSession()
        programs?.close()
        programs = null
    }

    override fun setInputListener(listener: GlShaderProgram.InputListener) {
        inputListener = listener
        if (!released && flight == null) listener.onReadyToAcceptInputFrame()
    }

    override fun setOutputListener(listener: GlShaderProgram.OutputListener) {
        outputListener = listener
    }

    override fun setErrorListener(
        executor: Executor, listener: GlShaderProgram.ErrorListener
    ) = Unit
}
