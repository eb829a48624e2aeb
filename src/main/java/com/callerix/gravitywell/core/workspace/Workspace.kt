package com.callerix.gravitywell.core.workspace

/** 相对路径得文件访问接口，统一目录得抽象。 */
interface Workspace {
    /** 列给定目录下的文件。 */
    suspend fun list(dir: String): List<String>

    /** 列出内部工作区内所有嵌套文件的相对路径。 */
    suspend fun walk(): List<String>

    /** 读文件全文，可能返回 null。 */
    suspend fun read(path: String): String?

    /** 写文件。 */
    suspend fun write(path: String, content: String)

    /** 追加内容到文件尾。 */
    suspend fun append(path: String, content: String)

    /** 文件是否存在。 */
    suspend fun exists(path: String): Boolean

    /** 文件存在且非空。 */
    suspend fun existsNonEmpty(path: String): Boolean

    /** 删除文件。 */
    suspend fun delete(path: String)

    /** 确保目录存在。 */
    suspend fun ensureDir(dir: String)
}
