/*
 * Manages the metadata store kept under path: the store is created on first use, writers get a
 * context that holds the write lock until it is closed, and build turns the stored metadata into a
 * Cube. Subclasses supply how the storage is opened, created and detected. The write side of one
 * ReentrantReadWriteLock guards writer contexts, build, copyTo and close, while _lastCubeBuilder
 * and _lastCube hand results between save, build and the next writer context. When the store is
 * first created from an existing cube.json, that file's version is checked, the file is renamed
 * aside and replaced by a version-only file.
 */
package kd.bos.olapServer.storages

import java.io.Closeable
import java.io.File
import java.util.concurrent.locks.ReentrantReadWriteLock

import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.common.Version
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.builds.CubeBuilder
import kd.bos.olapServer.metadata.builds.FileFormatChecker
import kd.bos.olapServer.metadata.builds.IMetadataWriterContext
import kd.bos.olapServer.metadata.xObjectStorages.XObject
import kd.bos.olapServer.metadata.xObjectStorages.XObjectSession
import kd.bos.olapServer.metadata.xObjectStorages.XObjectStorage
import kd.bos.olapServer.tools.FileTools
import kd.bos.olapServer.tools.JsonHelper
import kd.bos.olapServer.tools.Res

/// <summary>
///  元数据数据库
/// </summary>
abstract class MetadataDatabase(// 路径
    protected val path: String) : Closeable, IMetadataDatabase {

    // 已经初始化
    @Volatile
    private var _isInitialized: Boolean = false


    // 对象读写锁
    private val _lock = ReentrantReadWriteLock()


    // 记录上次存放的元数据
    private var _lastCubeBuilder: CubeBuilder? = null
    /**
     * Cube from the most recent build; the next writer context starts from it instead of loading
     * from storage, and onSaved clears it.
     */
    private var _lastCube: Cube? = null

    // 已经关闭了
    @Volatile
    private var _isClosed: Boolean = false


    // 打开数据库
    protected abstract fun open(isReadonly: Boolean): XObjectStorage

    // 创建数据库核心
    protected abstract fun createDatabaseCore(existCubeBuilder: CubeBuilder?)

    // 判断数据是否存在
    protected abstract fun existDatabase(): Boolean


    // 获取存储
    private fun getStorage(isReadonly: Boolean): XObjectStorage {
        // 关闭后，不能再用
        require(!_isClosed)

        // 已经初始化
        if (_isInitialized) {
            // Fast path: _isInitialized is volatile, so once it is set no thread takes the monitor
            // again.
            return open(isReadonly)
        }


        // 初始化内容
        init()


        // 打开对象
        return open(isReadonly)
    }

    // 初始化
    // 如果不存在，就自动创建
    private fun init() {
        // Double-checked: a thread that waited here sees the flag already set and skips creation;
        // creation runs again only if an earlier attempt threw before the flag was set.
        synchronized(this) {
            if (!_isInitialized) {
                // 判断文件是否存在
                if (!existDatabase()) {
                    createDatabase()
                }

                _isInitialized = true
            }
        }
    }

    // 创建数据库
    protected open fun createDatabase() {
        // 创建path文件夹
        FileTools.autoMakeDir(path)

        // 看看cube.json文件存不存在
        val jsonFile = Paths.get(path, "cube.json").toFile()

        // Stays null when there is no cube.json; createDatabaseCore then gets null and no rename
        // happens.
        var existCubeBuilder: CubeBuilder? = null

        // 判断老数据的版本，如果老数据的版本高于服务器版本，则抛出异常
        if (jsonFile.exists()) {
            // Checked before parsing, so a file from a newer server is rejected without being read
            // as a CubeBuilder.
            checkMetadataVersionFromCubeJson(jsonFile)

            val mapper = JsonHelper.mapper
            val result: CubeBuilder = mapper.reader(CubeBuilder::class.java).readValue(jsonFile)


            // 修复文档存储的问题
            FileFormatChecker(jsonFile.parent, result).repair()
            existCubeBuilder = result
        }


        // 根据cube.json 文件，构建本地数据库
        createDatabaseCore(existCubeBuilder)


        // 重命名 cube.json 文件
        if (existCubeBuilder != null) {
            // Renaming comes after createDatabaseCore, so if that call throws, cube.json stays in
            // place for the next attempt.
            var ind = 0

            var oldFile: File
            // Tries cube.json.old, then cube.json.old1 up to cube.json.old99, moving on when a
            // name is taken or renameTo fails; e.g. with cube.json.old and cube.json.old1 present,
            // the file becomes cube.json.old2.
            do {
                oldFile = File(jsonFile.parent,
                    "cube.json.old" + (if (ind == 0) "" else ind.toString()))

                // 如果oldFile文件不存在，则重命名；否则下一个
            } while ((oldFile.exists() || !jsonFile.renameTo(oldFile)) && ++ind < 100)


            if (ind >= 100) {
                throw RuntimeException("too much cube.json.old !")
            }
        }


        //cube.json里面只有个元数据版本号
        jsonFile.writeText("{\"metadataVersion\": \"${Cube.metadataRequireServerMinVersion}\"}", Charsets.UTF_8)
    }

    // 创建Builder
    override fun createWriterContext(): IMetadataWriterContext {
        // The lock is taken before the try and its ownership passes to the returned context, whose
        // close releases it; on any failure the catch releases it instead.
        _lock.writeLock().lock()


        var storage: XObjectStorage? = null
        var writeLock: ReentrantReadWriteLock.WriteLock? = null

        try {
            writeLock = _lock.writeLock()


            storage = getStorage(isReadonly = false)


            // 尝试使用上次编译结果的 builder
            val cubeBuilder: CubeBuilder = tryGetCubeBuilderFromLastBuild(storage)
                ?:
                // 如果没有上次的构建结果，则从数据库获取
                getCubeBuilderFromDB(storage)


            // 创建session
            val session = cubeBuilder.x.session!!

            // 这里直接把锁给构造好
            return MetadataWriterContext(
                cubeBuilder,
                session,
                storage,
                writeLock!!,
                this)
        } catch (ex: Exception) {
            // Reached only when building the context fails; a storage that was already opened is
            // closed because no context will own it.
            storage?.close()
            writeLock?.unlock()

            throw ex
        }
    }

    // 保存事件回调
    protected open fun onSaved(ctx: IMetadataWriterContext, builder: CubeBuilder,
                               storage: XObjectStorage) {
        // Kept for a single use: the next build takes it instead of reloading from storage, then
        // clears it. The last built cube no longer holds the saved metadata, so the next writer
        // context reads it from storage.
        _lastCubeBuilder = builder
        _lastCube = null
    }


    /// 元数据写入上下文，关闭时释放存储器与写锁
    private class MetadataWriterContext(
        override val cubeBuilder: CubeBuilder,
        // 构建器
        private val session: XObjectSession, // 会话
        private val storage: XObjectStorage, // 存储器
        private val writeLock: ReentrantReadWriteLock.WriteLock, // 写锁
        private val db: MetadataDatabase
    ) :
        Closeable,
        IMetadataWriterContext {

        /**
         * Guards close so a second call neither closes the storage again nor unlocks a write lock
         * that was already released.
         */
        private var _isClosed: Boolean = false

        // 是否已经关闭
        override val isClosed: Boolean
            get() = _isClosed

        override fun close() {
            if (!_isClosed) {

                // 关闭存储器
                storage.close()


                // 关闭写锁
                writeLock.unlock()

                _isClosed = true
            }
        }

        // 保存元数据
        override fun save() {
            // 直接保存
            session.save()


            // 执行事件回调
            db.onSaved(this, cubeBuilder, storage)
        }
    }


    // 获取Builder
    override fun build(): Cube {
        var cube: Cube

        // The write lock, as build takes and clears the saved builder and sets the last cube.
        val lock = _lock.writeLock()
        // Held through cubeBuilder.build() as well, so no writer context can open while a cube is
        // being built.
        lock.lock()

        // 只读
        var storage: XObjectStorage? = null
        // Stays null when the saved builder is used, so the finally block closes only a storage
        // this call opened.
        try {
            // 获取Builder以及对应对象
            var cubeBuilder = _lastCubeBuilder
            // Without a saved builder, the metadata is loaded from storage under the lock.
            if (cubeBuilder == null) {
                storage = getStorage(isReadonly = true)
                // 获取元数据，并进行反序列化
                cubeBuilder = getCubeBuilderFromDB(storage)
            } else {
                // 置空
                _lastCubeBuilder = null
            }


            // 构建对象
            cube = cubeBuilder.build()


            // 同步结果
            _lastCube = cube

            return cube
        } finally {
            storage?.close()
            lock.unlock()
        }
    }

    // 获取元数据，并进行反序列化
    private fun getCubeBuilderFromDB(storage: XObjectStorage): CubeBuilder {
        // Loads every object from the storage into a new session; the metadata root is the object
        // keyed __root__, created if absent, so an empty store still yields a builder.
        val session = XObjectSession.loadAll(storage)

        // 获取唯一键的对象
        val xCube: XObject = session.getOrCreateObject("__root__")

        // 解析对象
        val newBuilder = CubeBuilder(xCube)
        return newBuilder
    }

    // 尝试从上次构建结果，获取Builder
    private fun tryGetCubeBuilderFromLastBuild(storage: XObjectStorage): CubeBuilder? {
        val lastCube = _lastCube
        if (lastCube != null) {
            // A new session on the writable storage takes the builder's root object, so the writer
            // context saves through this storage without reloading it.
            val session = storage.createSession()

            // 使用上次构建结果
            val newBuilder = CubeBuilder(lastCube)
            session.addObjectOnOpen(newBuilder.x)

            return newBuilder
        }

        return null
    }

    // 复制到其它磁盘中
    override fun copyTo(targetPath: String) {
        // 写入锁，保证不会写入
        val writeLock = _lock.writeLock()
        writeLock.lock()


        try {
            // File.copyTo does not overwrite by default, so an existing target file throws and
            // stops the copy; finally still releases the lock.
            for (file in fileNames) {
                val source = Paths.get(path, file).toFile()
                val target = Paths.get(targetPath, file).toFile()
                source.copyTo(target)
            }
        } finally {
            writeLock.unlock()
        }
    }

    // 释放资源
    override fun close() {
        // Only sets the flag, under the write lock so it waits for any build, copy or open writer
        // context; later getStorage calls then fail their require.
        if (!_isClosed) {
            val writeLock = _lock.writeLock()
            writeLock.lock()
            try {
                _isClosed = true
            } finally {
                writeLock.unlock()
            }
        }
    }

    companion object {
        /**
         * Throws only when cube.json yields a version greater than the server's; an equal or lower
         * version, or none at all, returns quietly.
         */
        fun checkMetadataVersionFromCubeJson(jsonFile: File) {
            // 服务器当前版本号，取不到时按5.3处理
            val currentServerVersion = Version.currentVersion ?: Version(5, 3)

            // cube.json里面只有个元数据版本号
            var version: Version? = null
            try {
                val fileSize = jsonFile.length()

                // 只有文件大小在此范围内时，才读取其中的版本号
                if (28L <= fileSize && fileSize < 35L) {
                    val txt = jsonFile.readText(Charsets.UTF_8)
                    if (txt.contains("metadataVersion"))
                    {
                        val obj = JsonHelper.mapper.readValue(txt, TempCubeJson::class.java)

                        version = Version.createVersion(obj.metadataVersion)
                    }
                }
            } catch (e: Exception) {
                // 忽略异常
            }


            // 判断版本号
            if (version == null || version.compareTo(currentServerVersion) <= 0) {
                return
            }

            throw Res.getRuntimeException(Res.MetadataXFileDatabaseException_1, currentServerVersion,
                version)
        }

        /// <summary>
        ///  临时元数据内容
        /// </summary>
        private class TempCubeJson {
            var metadataVersion: String = ""
        }
    }
}
