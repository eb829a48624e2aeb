/*
 * Converts MilestoneStatus to and from serialized form, choosing the format from the encoder or
 * decoder type. JSON output writes a boolean for done and pending and the string "active" for in
 * progress, while other formats write the enum name. Reading accepts either shape plus synonyms
 * and Markdown marks through parse, so every value written here reads back as the same status.
 */
package com.callerix.gravitywell.core.domain.well

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonPrimitive

/**
 * [MilestoneStatus] 序列化桥。
 *
 * - **JSON**：`false` 待启动、`true` 已完成、`"active"` 进行中；读入时非原始值按待启动处理。
 * - **非 JSON**：写出枚举名字符串 `"DONE"`/`"ACTIVE"`/`"PENDING"`，读入宽松解析（见 [parse]）。
 */
object MilestoneStatusSerializer : KSerializer<MilestoneStatus> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("MilestoneStatus", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: MilestoneStatus) {
        // Only JSON gets the boolean/"active" shape; any other encoder receives the enum name.
        if (encoder is JsonEncoder) {
            when (value) {
                MilestoneStatus.DONE -> encoder.encodeBoolean(true)
                MilestoneStatus.ACTIVE -> encoder.encodeString("active")
                MilestoneStatus.PENDING -> encoder.encodeBoolean(false)
            }
        } else {
            // parse reads this back because "DONE", "ACTIVE" and "PENDING" lowercase to the
            // matched keys done, active and pending.
            encoder.encodeString(value.name)
        }
    }

    override fun deserialize(decoder: Decoder): MilestoneStatus {
        return if (decoder is JsonDecoder) {
            // A JSON object or array is not an error here but reads as PENDING; a primitive that
            // fromPrimitive rejects throws instead.
            decoder.decodeJsonElement().let { el ->
                val prim = el as? JsonPrimitive ?: return MilestoneStatus.PENDING
                fromPrimitive(prim)
                    ?: throw SerializationException("无法解析里程碑状态：${prim.content}")
            }
        } else {
            val raw = decoder.decodeString()
            parse(raw) ?: throw SerializationException("无法解析里程碑状态：$raw")
        }
    }

    private fun fromPrimitive(prim: JsonPrimitive): MilestoneStatus? = when {
        // Quoted strings take the lenient parse, so "completed", "TRUE" and "● 已完成" all give DONE.
        // Unquoted literals accept only active, true or false, in any letter case.
        prim.isString -> parse(prim.content)
        else -> when (prim.content.lowercase()) {
            "active" -> MilestoneStatus.ACTIVE
            "true" -> MilestoneStatus.DONE
            "false" -> MilestoneStatus.PENDING
            else -> null
        }
    }

    /**
     * Trims and lowercases before matching. Anything unmatched goes to fromMarkdownMark, which
     * returns null when no Chinese mark is present, and deserialize then throws
     * SerializationException.
     */
    fun parse(raw: String): MilestoneStatus? = when (raw.trim().lowercase()) {
        "active", "inprogress", "in_progress" -> MilestoneStatus.ACTIVE
        "completed" -> MilestoneStatus.DONE
        "done", "true" -> MilestoneStatus.DONE
        "todo", "false", "pending" -> MilestoneStatus.PENDING
        else -> MilestoneStatus.fromMarkdownMark(raw)
    }
}
