package com.callerix.gravitywell.core.skill

import android.content.res.AssetManager
import com.callerix.gravitywell.core.prompt.PromptTier
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 提示词 / 双语技能包的“运行期来源”——把「怎么读」完全抽到 [loader] 之后。
 * 测试只要给一个读 in-memory map 的来源（[inMemory]），读取路径就不碰 Android。
 */
class SkillAssetRegistry private constructor(
    private val loader: suspend (assetPath: String) -> String?,
) {

    /**
     * Android 用：包一个 [AssetManager]，在 [io] 上读 assets 下的 `prompts/...`。
     * 路径统一加 `prompts/` 前缀；打不开或读失败时返回 null。
     */
    constructor(
        assets: AssetManager,
        io: CoroutineDispatcher = Dispatchers.IO,
    ) : this({ assetPath ->
        withContext(io) {
            // Any failure, including a missing file, becomes null, so read() falls through to the
            // next tier.
            runCatching {
                assets.open("prompts/$assetPath").use { it.readBytes().toString(Charsets.UTF_8) }
            }.getOrNull()
        }
    })

    // 缓存只存行尾规范到 LF 之后的文本。
    private val mutex = Mutex()
    /**
     * Entries are never evicted while this registry lives.
     */
    private val cache = LinkedHashMap<String, String>()

    /**
     * 读一份资产；[tier] 是**降级梯**，缺档就顺级回退：
     *
     *   FULL      → 只 full
     *   DISTILLED → distilled → full
     *   MINIMAL   → minimal → distilled → full
     *
     * 整条梯都读不到才抛 [IOException]，提示构建期 `syncPromptAssets` 可能没跑。
     */
    suspend fun read(asset: SkillAsset, tier: PromptTier = PromptTier.FULL): String {
        val ladder = when (tier) {
            PromptTier.FULL -> listOf(asset.pathFor(PromptTier.FULL))
            PromptTier.DISTILLED -> listOf(asset.pathFor(PromptTier.DISTILLED), asset.pathFor(PromptTier.FULL))
            PromptTier.MINIMAL ->
                listOf(
                    asset.pathFor(PromptTier.MINIMAL),
                    asset.pathFor(PromptTier.DISTILLED),
                    asset.pathFor(PromptTier.FULL),
                )
        }
        for (path in ladder) {
            // The first non-null text wins, even an empty one; lower tiers are then not tried.
            readOrNull(path)?.let { return it }
        }
        throw IOException("提示词资产缺失：${asset.path}（构建期 syncPromptAssets 没跑？）")
    }

    /** 按路径直读；没有就 null。读到的文本按 LF 规范后缓存。 */
    suspend fun readOrNull(path: String): String? {
        // Lookup and store lock separately, so two callers missing at once may both load; both
        // store identical text, so the later write is harmless.
        mutex.withLock { cache[path] }?.let { return it }
        // A null result is never cached, so a missing tier goes back to the loader on every read.
        val raw = loader.invoke(path) ?: return null
        val text = raw.canonicalNewlines()
        mutex.withLock { cache[path] = text }
        return text
    }

    /**
     * 把文本的行尾规范到 LF；**只在有 CR 时做改写**——避免给纯 LF 资产也多付一次
     * `replace` 的整文拷贝。
     */
    private fun String.canonicalNewlines(): String =
        if (indexOf('\r') < 0) this
        else replace("\r\n", "\n").replace('\r', '\n')

    companion object {
        /** 以一个 in-memory map 作来源的工厂。 */
        fun inMemory(files: Map<String, String>): SkillAssetRegistry =
            SkillAssetRegistry { assetPath -> files[assetPath] }
    }
}
