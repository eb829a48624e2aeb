/*
 * Validates a user-typed endpoint and derives the URLs a protocol needs from it. normalize trims
 * and parses the input and returns Invalid at the first check that fails. Once every check passes,
 * buildBase rebuilds an https base from the raw authority and a path cleaned by
 * stripTrailingSuffixes. normalize then appends each protocol's fixed paths to that base. The
 * object keeps no state between calls.
 */
package com.callerix.gravitywell.core.llm

import java.net.URI
import java.net.URISyntaxException

/**
 * 接口地址归一化。
 *
 * 省略 https:// 时自动补上；拒绝非 https、带用户名密码、带查询参数或锚点的地址；
 * 尾部子路径循环剥掉，再按协议拼出各访问点。
 */
object EndpointNormalizer {

    // 长的在前：先剥 count_tokens 才轮得到裸 /v1/messages
    private val STRIPPABLE_SUFFIXES = listOf(
        "/v1/messages/count_tokens",
        "/v1/chat/completions",
        "/v1/messages",
        "/v1/models",
        "/v1",
    )

    private val SCHEME_PREFIX = Regex("^[A-Za-z][A-Za-z0-9+.-]*://")

    fun normalize(raw: String, protocol: LlmProtocol): EndpointNormalization {
        val input = raw.trim()
        if (input.isEmpty()) return EndpointNormalization.Invalid("请填写接口地址")
        val withScheme = if (SCHEME_PREFIX.containsMatchIn(input)) input else "https://$input"
        val uri = try {
            URI(withScheme)
        } catch (e: URISyntaxException) {
            return EndpointNormalization.Invalid("地址格式不对：${e.reason.orEmpty()}")
        }
        val scheme = uri.scheme?.lowercase()
        if (scheme != "https") {
            return EndpointNormalization.Invalid(
                if (scheme == "http") "明文 HTTP 已被全局禁用（防止 API Key 走明文），请改用 https://"
                else "只支持 https:// 开头的地址",
            )
        }
        val host = uri.host
        if (host.isNullOrBlank()) return EndpointNormalization.Invalid("地址里没有主机名")
        if (uri.userInfo != null) return EndpointNormalization.Invalid("地址里不要带用户名密码")
        if (uri.query != null || uri.fragment != null) {
            return EndpointNormalization.Invalid("地址里不要带 ?查询参数 或 #锚点")
        }
        val base = buildBase(uri)
        return when (protocol) {
            LlmProtocol.ANTHROPIC -> EndpointNormalization.Valid(
                protocol = protocol, base = base,
                chatUrl = "$base/v1/messages",
                modelsUrl = "$base/v1/models",
                countTokensUrl = "$base/v1/messages/count_tokens",
            )
            LlmProtocol.OPENAI_COMPAT -> EndpointNormalization.Valid(
                protocol = protocol, base = base,
                chatUrl = "$base/v1/chat/completions",
                modelsUrl = "$base/v1/models",
                countTokensUrl = null, // OpenAI 兼容无 count_tokens
            )
        }
    }

    private fun buildBase(uri: URI): String {
        // The raw authority keeps the port and any percent-encoding, and user info was already
        // rejected above.
        val authority = uri.rawAuthority.orEmpty()
        val path = stripTrailingSuffixes(uri.rawPath.orEmpty())
        return "https://$authority$path"
    }

    /** 循环剥尾部子路径；最多剥 8 轮防失控。 */
    private fun stripTrailingSuffixes(path: String): String {
        // For example, /proxy/v1/v1/chat/completions/ first drops its trailing slash, then loses
        // /v1/chat/completions and then /v1, leaving /proxy. A bare /v1 path ends up empty, so the
        // base is just the host.
        var current = path.trimEnd('/')
        var round = 0
        while (round < 8) {
            val matched = STRIPPABLE_SUFFIXES.firstOrNull { current.endsWith(it) } ?: return current
            current = current.removeSuffix(matched).trimEnd('/')
            round++
        }
        // After eight rounds, whatever path remains is returned without further stripping.
        return current
    }
}
