/*
 * Stores one API key per endpoint slot in encrypted SharedPreferences, using the slot's keyName as
 * the preference key. The store is opened lazily on first access. If opening fails, the backing
 * file and master key are deleted and opening is retried once. If that also fails, every read and
 * write goes to an in-memory map for the rest of the process. Blank values are treated as absent
 * on both read and write.
 */
package com.callerix.gravitywell.core.settings

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.File
import java.security.KeyStore

/**
 * API Key 双端点（generation/committee）各一个，互不影响，存于加密存储。
 *
 * Keystore 主密钥丢失/损坏时 `EncryptedSharedPreferences.create` 会抛。
 * 此时删掉加密存储的 SharedPreferences 文件与主密钥后重建，重建后用户需重填一次 API Key。
 */
class EncryptedSecretStore(private val context: Context) : SecretStore {

    /**
     * Evaluated once per instance. Null means both open attempts failed, and it stays null, so the
     * in-memory map is used from then on.
     */
    private val prefs: SharedPreferences? by lazy { openOrRecreate() }

    /** 加密存储起不来时的退路：API Key 只留在内存里，本次运行内可用，不落盘。 */
    private val inMemory = mutableMapOf<String, String>()

    /**
     * A stored blank string reads as null, so callers never receive an empty key.
     */
    override fun apiKey(slot: EndpointSlot): String? =
        (prefs?.getString(slot.keyName, null) ?: inMemory[slot.keyName])?.takeIf { it.isNotBlank() }

    override fun setApiKey(slot: EndpointSlot, value: String?) {
        // Reading prefs here triggers the lazy open if this write is the first access.
        val store = prefs
        if (store == null) {
            if (value.isNullOrBlank()) inMemory.remove(slot.keyName) else inMemory[slot.keyName] = value
            return
        }
        store.edit().apply {
            if (value.isNullOrBlank()) remove(slot.keyName) else putString(slot.keyName, value)
        }.apply()
    }

    /** 清空所有已存的 API Key。 */
    override fun clear() {
        // Clears whichever store was opened, including the in-memory fallback.
        prefs?.edit()?.clear()?.apply() ?: inMemory.clear()
    }

    /** 打开加密存储；若此刻不可用，删掉它的文件与主密钥后重建一次。 */
    private fun openOrRecreate(): SharedPreferences? =
        open() ?: run {
            Log.w(TAG, "加密存储不可用，已清空重来（API Key 需要重新填一次）")
            // Removing both the preferences file and the keystore entry lets the second open start
            // from nothing instead of hitting the same leftover state.
            deleteBackingFiles()
            open() ?: run {
                // 清完仍起不来：退回内存（null），本次运行内至少能用起来；早先落盘的明文退路文件删掉。
                Log.e(TAG, "加密存储重建失败，本次运行内 API Key 不会被持久化")
                context.deleteSharedPreferences(FALLBACK_NAME)
                null
            }
        }

    /** 创建加密存储。失败时记日志并返回 null，由上层决定怎么自愈。 */
    private fun open(): SharedPreferences? =
        try {
            val masterKey = MasterKey.Builder(context, MASTER_KEY_ALIAS)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                context,
                PREFS_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (t: Throwable) {
            // Only the exception class name is logged.
            Log.w(TAG, "打开加密存储失败：${t.javaClass.name}")
            null
        }

    /**
     * 先删掉加密存储的 SharedPreferences 文件，再删掉 Keystore 里的主密钥。
     * 两步都是尽力而为，失败被忽略。
     */
    private fun deleteBackingFiles() {
        runCatching {
            // 加密存储落在 App 私有数据目录 shared_prefs/ 下：由 filesDir 上提一级定位。
            File(context.filesDir.parentFile, "shared_prefs/$PREFS_NAME.xml").delete()
        }
        runCatching {
            // The Android keystore has to be loaded with null before aliases can be queried or
            // deleted.
            val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            if (ks.containsAlias(MASTER_KEY_ALIAS)) ks.deleteEntry(MASTER_KEY_ALIAS)
        }
    }

    private companion object {
        const val TAG = "SecretStore"
        const val PREFS_NAME = "gravitywell_secrets"
        const val FALLBACK_NAME = "gravitywell_secrets_ephemeral"
        const val MASTER_KEY_ALIAS = "gravitywell_master_key"
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
    }
}
