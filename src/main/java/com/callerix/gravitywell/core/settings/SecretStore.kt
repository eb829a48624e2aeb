package com.callerix.gravitywell.core.settings

/**
 * 本机秘密（端点 API Key）的存取抽象。
 * 实现是 [EncryptedSecretStore]。
 */
interface SecretStore {
    /**
     * Null when nothing is stored or the stored value is blank.
     */
    fun apiKey(slot: EndpointSlot): String?
    /** 值为 null 或空白时移除该键。 */
    fun setApiKey(slot: EndpointSlot, value: String?)
    /**
     * Removes the API keys of every slot.
     */
    fun clear()
}
