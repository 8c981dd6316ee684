/*
 * Keeps one lazily opened CubeWorkspace per cube, keyed by the upper-cased cube name and built
 * from the OLAP metadata stored under a root directory. Cubes are registered as Lazy entries, and
 * a CubeWorkspace is only opened when a lookup first reads it. Metadata commands (create, alter,
 * drop, repair) reload the metadata under the lock manager's write lock and add, notify or remove
 * entries to match. A state field gates use: 1 while open, 4 while closing, 5 once closed. A
 * single-thread scheduler runs periodic gc over the loaded workspaces and the temp buffer pool,
 * and backup and recovery move one ".backup" file per cube plus index.json.
 */
package kd.bos.olapServer.storages

import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.ClosedFileSystemException
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantReadWriteLock

import kd.bos.olapServer.backup.CubeBackup
import kd.bos.olapServer.backup.CubeRecovery
import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.common.EventArgs
import kd.bos.olapServer.common.EventHandlerList
import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.function.FunctionManager
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer.metadata.IdGenerator
import kd.bos.olapServer.metadata.OlapMetadata
import kd.bos.olapServer.metadata.builds.OlapMetadataBuilder
import kd.bos.olapServer.monitorReports.HealthReport
import kd.bos.olapServer.monitorReports.HealthReportContainer
import kd.bos.olapServer.monitorReports.HealthReportLevel
import kd.bos.olapServer.replication.ReplicationManager
import kd.bos.olapServer.security.AccessStrategyCollection
import kd.bos.olapServer.security.PrivilegeType
import kd.bos.olapServer.storages.plugins.CubeWorkspaceEventArgs
import kd.bos.olapServer.storages.plugins.OlapWorkspacePlugin
import kd.bos.olapServer.storages.plugins.OlapWorkspacePluginContext
import kd.bos.olapServer.storages.plugins.PluginCollection
import kd.bos.olapServer.storages.pools.ObjectPool
import kd.bos.olapServer.tools.Res

import kotlin.concurrent.write

class OlapWorkspace(olapMetadata:OlapMetadata, rootPath:String) {
    /**
     * Volatile because reBuildMetadata and recoveryOlap replace the whole object, and readers on
     * other threads must see the new reference.
     */
    @Volatile
    private var olapMetadata: OlapMetadata = olapMetadata
        set(value) { field = value }

    val metadata: OlapMetadata get() =olapMetadata

    val rootPath:String

    /**
     * A Lazy value lets a cube be known without opening its files; the initial capacity comes from
     * the cube count.
     */
    private val _workspaces= ConcurrentHashMap<String, Lazy<CubeWorkspace>>(olapMetadata.cubes.count)

    private val _idGenerator: IdGenerator

    fun assignNextId(): Int {
        return _idGenerator.assignNextId()
    }

    val accessStrategies = AccessStrategyCollection()
    /**
    OLAP状态报告
     */
    val healthReports = HealthReportContainer(accessStrategies)
    /**
     * OLAP锁管理器
     */
    val lockManager = OlapLockManager()
  /**
   * 0 until init finishes, 1 while open, 4 while close runs and 5 afterwards; checkState and gc
   * accept only 1.
   */
  @Volatile
  private var _state = 0

  /**
   * Reconciles the map with a metadata snapshot: it adds entries for cubes not yet present and
   * drops entries whose cube is gone.
   */
  private fun buildOlapWorkspaces(newMetadata:OlapMetadata){
      newMetadata.cubes.forEach {
          val cubeId = it.id
          val cubeName = it.name
          val key = cubeName.uppercase()
          // Existing entries are kept, so a workspace that is already loaded survives a repair
          // untouched.
          if(!_workspaces.containsKey(key)){
              putWorkspace(cubeId, it.name)
          }
      }
      val removedCubes:ArrayList<String> = ArrayList()
      // Keys are copied to a list and collected first, so entries are not removed from the map
      // while it is being walked.
      _workspaces.keys().toList().forEach{
          val cubeName = it
          if(!newMetadata.cubes.contains(cubeName)){
              removedCubes.add(cubeName)
          }
      }
      // A loaded workspace of a removed cube is closed, so its files and buffers are released.
      removedCubes.forEach{
          _workspaces.remove(it)?.let { w -> if (w.isInitialized()) w.value.close() }
      }
  }


  /**
   * putIfAbsent keeps the first Lazy if the name is registered twice. Its SYNCHRONIZED body runs
   * once even under concurrent first access, and if it throws, nothing is cached, so the next
   * access tries to load again.
   */
  private fun putWorkspace(cubeId:Int, cubeName:String){
      val workspaceKey=cubeName.uppercase()
      _workspaces.putIfAbsent(workspaceKey, lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
          val cubeDataPath = Paths.get(rootPath, cubeName).toString()
          val workspace = CubeWorkspace(cubeDataPath, cubeId)
          // The comparison is case-sensitive: a key "SALES" created from "sales" fails when the
          // stored metadata says "Sales".
          if(cubeName != workspace.metadata.name)
              throw IllegalArgumentException("cubeName:$cubeName, but metadata.Name:${workspace.metadata.name}")
          // The loading event fires inside the lazy lock, before any caller receives the
          // workspace.
          this.onCubeWorkspaceLoading(CubeWorkspaceEventArgs(workspace.plugins.context))
          workspace
      })
  }

    val plugins: PluginCollection<OlapWorkspacePlugin, OlapWorkspacePluginContext>
    val functions: FunctionManager

    private val pluginContext: OlapWorkspacePluginContext
    /**
     * No Lazy is evaluated here, so no cube is opened and cubeWorkspaceLoading, declared below,
     * exists before any loading event can fire. rootPath is set before IdGenerator uses it.
     */
    init
    {
        this.rootPath = rootPath
        _idGenerator=IdGenerator(this.rootPath)
        buildOlapWorkspaces(this@OlapWorkspace.olapMetadata)
        lockManager.markIsFormal(this.olapMetadata.cubes)
        _state = 1
        pluginContext = OlapWorkspacePluginContext(this)
        plugins = PluginCollection(pluginContext)
        functions = FunctionManager.createDefault()
    }

    /**
     * 加载CubeWorkspace之前被触发的事件
     */
    val cubeWorkspaceLoading= EventHandlerList<OlapWorkspacePluginContext, CubeWorkspaceEventArgs>()
    private fun onCubeWorkspaceLoading(e: CubeWorkspaceEventArgs){
        cubeWorkspaceLoading.invoke(pluginContext, e)
    }
    /**
     * An unknown name throws the resource exception, and the first call for a known name loads the
     * cube on this thread.
     */
    fun getCubeWorkspace(cubeName:String):CubeWorkspace{
        checkState()
        val lazyWorkspace = _workspaces [cubeName.uppercase()]
        if(lazyWorkspace == null){
            throw Res.getRuntimeException(Res.OlapWorkspaceException_1, cubeName)
        }
        return lazyWorkspace.value
    }

    /**
     * 获取已加载的Workspace
     */
    internal val loadedWorkspaces: List<CubeWorkspace>
        get() {
            // Reads only entries that are already initialized, so listing never opens a cube.
            return _workspaces.values.mapNotNull { if (it.isInitialized()) it.value else null }
        }

    /**
     * Returns null only for an unknown name; a known but unloaded cube is loaded by this call.
     */
    fun tryGet(cubeName: String):CubeWorkspace?{
        checkState()
        val lazyWorkspace = _workspaces [cubeName.uppercase()]
        return lazyWorkspace?.value
    }

    /**
     * An id missing from the current metadata gives null instead of an exception.
     */
    fun tryGetByCubeId(cubeId: Int):CubeWorkspace?{
        val cubeName = this.metadata.cubes.tryGetCubeNameById(cubeId) ?: return null
        return tryGet(cubeName)
    }
    fun getCubeWorkspaceByCubeId(cubeId: Int):CubeWorkspace{
        return getCubeWorkspace(this.metadata.cubes.getCubeNameById(cubeId))
    }
    /**
     * 元数据是否自由
     */
    val isFree: Boolean get() {
        //元数据是否自由
        return !_workspaces.any{ it.value.isInitialized() && it.value.value.metadataLock.hasHolder() }
    }

    /**
     * Returns 0 for an unknown or not yet loaded cube without loading it, and it skips the state
     * check.
     */
    fun getTransactionVersion(cubeName: String):Long{
        val lazyWorkspace = _workspaces [cubeName.uppercase()]
        return if(lazyWorkspace != null && lazyWorkspace.isInitialized()) lazyWorkspace.value.transactionManager.lastCommittedTransactionId else 0L
    }
    /**
     * workspaces是否包含该Cube
     */
    fun contains(cubeName:String):Boolean{
        // Kotlin's uppercase() is also locale-independent, so this key matches the ones
        // putWorkspace builds.
        return _workspaces.containsKey(cubeName.uppercase(Locale.ROOT))
    }

    /**
     * Created on first use; gc and close touch the pool only if it was created.
     */
    private val _tempPool = lazy { ByteBufferResourcePool() }
    val tempPool:ByteBufferResourcePool get()= _tempPool.value

    private fun checkState(){
        if(_state != 1)
            throw ClosedFileSystemException()
    }

    /**
     * idBefore is read from the old metadata before any rebuild, because after a drop the reloaded
     * metadata no longer knows the cube's id. Only an already loaded workspace is captured.
     */
    fun updateMetadata(action: CommandTypes, updateCubeName: String?){
        checkState()
        val currentWorkspaces=_workspaces
        var workspace: CubeWorkspace? = null
        val cubeNameUpperCase=updateCubeName?.uppercase(Locale.ROOT)
        val idBefore = updateCubeName?.let { olapMetadata.cubes.tryGet(it)?.id }
        if(cubeNameUpperCase != null){
            val lazyObj = currentWorkspaces [cubeNameUpperCase]
            if(lazyObj != null && lazyObj.isInitialized()){
                workspace = lazyObj.value
            }
        }
        when (action) {
            // Metadata is reloaded first so that the new cube's id can be looked up for its entry.
            CommandTypes.create -> {
                if(updateCubeName != null){
                    reBuildMetadata()
                    val cubeId=olapMetadata.cubes.get(updateCubeName).id
                    putWorkspace(cubeId, updateCubeName)
                }
            }
          // Only a loaded workspace is notified; an unloaded cube has nothing open to refresh.
          CommandTypes.alter -> {
              if(workspace != null && cubeNameUpperCase != null){
                  workspace.onMetadataUpdated()
              }

          }
          // The workspace is closed before the metadata reload and before its entry is removed.
          CommandTypes.drop -> {
              workspace?.close()
              reBuildMetadata()
              _workspaces.remove(cubeNameUpperCase)
          }
          // Rebuilds from disk and reconciles every entry, not just the named cube.
          CommandTypes.repair -> {
              val newMetadata=reBuildMetadata()
              buildOlapWorkspaces(newMetadata)
          }
          else -> {

          }
        }
        // A replication master sends the change to its slaves: an alter in order with its cube's
        // rows, a change of the root's cubes (id 0) on its own.
        if (updateCubeName != null) ReplicationManager.masterRedo(rootPath, idBefore ?: olapMetadata.cubes.tryGet(updateCubeName)?.id ?: 0)
            ?.addDDLRecord(rootPath, idBefore.takeIf { action == CommandTypes.alter } ?: 0, action, updateCubeName)
    }

    fun reloadOlapMetadata(){
        checkState()
        reBuildMetadata()
    }

    /**
     * The reload runs under the lock manager's write lock, and new cubes are marked formal before
     * the new metadata is published.
     */
    private fun reBuildMetadata(): OlapMetadata{
        return lockManager.enterWrite {
            val newMetadata = OlapMetadataBuilder.readFrom(rootPath).build()
            lockManager.markIsFormal(newMetadata.cubes)
            this.olapMetadata = newMetadata
            newMetadata
        }
    }

    /**
     * One thread runs every scheduled gc, and close shuts it down.
     */
    private val gcPool= Executors.newScheduledThreadPool(1)
    companion object{
        /**
         * gc 操作间隔，秒为单位.
         */
         var GcTimePeriod:Long = ObjectPool.resourceTimeout + 10L
    }

    /**
     * 按指定间隔(秒)定期执行gc, 小于0时使用默认间隔GcTimePeriod
     */
    fun startGC(gcTimePeriod: Long = -1L):Boolean{
        // A negative argument picks GcTimePeriod. An argument of 0 schedules nothing and returns
        // false, as does any call after close.
        val currentGcTimePeriod = if(gcTimePeriod < 0) GcTimePeriod else gcTimePeriod
        if(_state == 1 && currentGcTimePeriod > 0L){
            // The first run comes after one full period. Each successful call adds another
            // repeating task, and the throttle in gc absorbs the extra runs.
            gcPool.scheduleAtFixedRate(::gc, currentGcTimePeriod, currentGcTimePeriod, TimeUnit.SECONDS)
            return true
        }
        return false
    }

    private var _lastGcNanoTime:Long = 0L

    private fun gc(){

        if(_state != 1)
            return
        // Skips a run within half of GcTimePeriod of the last one, whatever period was scheduled;
        // with GcTimePeriod 70 the gap is 35,000,000,000 ns.
        if(System.nanoTime() - _lastGcNanoTime < GcTimePeriod * 1000L * 1_000_000L /2)
            return
        // Exceptions are printed rather than rethrown, since a scheduled task that throws is not
        // run again by the executor.
        try {
            _workspaces.entries.forEach {
                val v = it.value
                if(v.isInitialized()){
                    val workspace = v.value
                    workspace.gc()
                }
            }
            if(_tempPool.isInitialized()) {
                _tempPool.value.gc()
            }
            collecting.invoke(pluginContext, EventArgs.Default)
        }
        catch (ex: Exception) {
            println(ex)
        }
        finally {
            // The timestamp is set even after a failure, so a failing gc is also throttled.
            _lastGcNanoTime = System.nanoTime()
        }
    }

    /**
     * 执行Gc操作时触发事件
     */
    val collecting= EventHandlerList<OlapWorkspacePluginContext, EventArgs>() //COLLECTING事件
    /**
     * 备份Olap
     * @param backupPath 备份路径
     */
    fun backupOlap(backupPath:String){
        // The token is checked before each cube, and cubes after a cancel are simply not written.
        // Reading the Lazy value loads a cube that is not yet open.
        val continueToken = CancellableToken.getContinueToken()
        _workspaces.forEach { (cubeName, cubeWorkSpace) ->
            if(continueToken.canContinue()) {
                try {
                    val metaCubeName=cubeWorkSpace.value.metadata.name
                    // The file is named after the metadata name, "Sales" giving "Sales.backup",
                    // while errors report the upper-cased map key.
                    val backupFile = File(Paths.get(backupPath, metaCubeName + ".backup").toString())
                    val fileOutputStream= FileOutputStream(backupFile)
                    fileOutputStream.use {outputStream->
                        CubeBackup(cubeWorkSpace.value, outputStream, this@OlapWorkspace.rootPath).use { cubeBackup ->
                            cubeBackup.backup()
                        }
                    }
                } catch (ex:Exception){
                    throw RuntimeException(cubeName+ ' '+ex.message, ex)
                }
            }
        }
        // recoveryOlap takes the cube list from the backup's index.json.
        File(rootPath, "index.json").copyTo(File(backupPath, "index.json"), true)
    }

    /**
     * 恢复Olap
     * @param backupPath 备份路径
     */
    fun recoveryOlap(backupPath:String){
        // Recovery needs an empty map, so it cannot overwrite cubes that are open.
        if(this._workspaces.size != 0)
            throw Res.getRuntimeException(Res.OlapWorkspaceException_2)
        val files = File(backupPath).listFiles { _, name -> name.endsWith(".backup") }
        // listFiles returns null when the directory is missing or unreadable, and then nothing is
        // restored.
        files?:return
        files.forEach { file->
            DataInputStream(FileInputStream(file)).use { input ->
                val filename=file.name
                // Strips the suffix: "Sales.backup" gives cube name "Sales".
                val cubeName = filename.substring(0, filename.length - ".backup".length)
                CubeRecovery(this, cubeName, rootPath, input).recovery()
            }
        }
        // The cube list from the backup replaces the root's list and is saved. The map is then
        // rebuilt as unloaded entries and the metadata reference swapped.
        val newBuilder = OlapMetadataBuilder.readFrom(backupPath)
        val builder = OlapMetadataBuilder.readFrom(rootPath)
        builder.cubes.clear()
        builder.cubes.addAll(newBuilder.cubes)
        builder.save()
        val newOlapMetadata = builder.build()
        this._workspaces.clear()
        this.buildOlapWorkspaces(newOlapMetadata)
        this.olapMetadata = newOlapMetadata
    }

    /// <summary>
    /// 释放OLapWorkspace, 停止执行GC.
    /// </summary>
    fun close(){
        // Quick exit without locking; the state is checked again under the write lock, so only one
        // caller performs the close.
        if(_state != 1)
            return
        val lock = _stateLock
        lock.write {
            if (_state == 1) {
                // State 4 makes checkState throw and scheduled gc return from here on.
                _state = 4
                this.gcPool.shutdown()
                var ex: Exception? = null
                val threads = ArrayList<Thread>()
                _workspaces.entries.forEach {
                    val v = it.value
                    if(v.isInitialized()){
                        // Each loaded workspace closes on its own thread, and all threads are
                        // joined before the pool and plugins close.
                        threads.add(kotlin.concurrent.thread {
                            try {
                                v.value.close()
                            }
                            catch (vex: Exception) {
                                ex = vex
                            }
                        })
                    }
                }
                threads.forEach{
                    it.join()
                }
                if (_tempPool.isInitialized()){
                    _tempPool.value.close()
                }
                plugins.close()
                _state = 5
                // A failure recorded by a closing thread is rethrown only after everything else is
                // closed and the state is 5.
                if (ex != null) {
                    throw ex!!
                }
            }
        }
    }

    private val _stateLock= ReentrantReadWriteLock()


    /**
     * Pair of (time of measurement in ms, free space in MB) from the last disk check.
     */
    private var lastGetSpacePair: Pair<Long, Long>? = null
    private val freeSpaceFile: File by lazy {  File(rootPath) }

    fun checkExecuteByFreeSpace(): Long {
        val last = lastGetSpacePair;
        val currentTime = System.currentTimeMillis()
        // Re-measures on the first call, after 2 minutes when below 50 GB (51,200 MB), or after 20
        // minutes otherwise; in between, the cached value is returned.
        if (last == null || last.second < 50L * 1024 && currentTime - last.first > (2/*min*/ * 60 * 1000) ||
            last.second >= 50L * 1024 && currentTime - last.first > (20/*min*/ * 60 * 1000)
        ) {
            // Bytes divided twice by 1024 give MB; the message shows whole GB, so 3,500 MB prints
            // as 3.
            val freeSpace = freeSpaceFile.freeSpace / 1024 / 1024
            val reportId = "Out-Of-Disk-Space";
            // At 2 GB or less, the report's mask is the complement of the Read and
            // SingleCubeBackup bits.
            if (0 <= freeSpace && freeSpace <= 2 * 1024) {
                val report = HealthReport(
                    reportId, null,
                    Res.format(Res.OlapWorkspaceException_3, freeSpace / 1024),
                    HealthReportLevel.Error,
                    (PrivilegeType.Read.code or PrivilegeType.SingleCubeBackup.code).inv()
                )
                healthReports.commit(report);
            } else if (2 * 1024 + 1 <= freeSpace && freeSpace <= 5 * 1024) {
                val report = HealthReport(
                    reportId, null,
                    Res.format(Res.OlapWorkspaceException_3, freeSpace / 1024),
                    HealthReportLevel.Error,
                    PrivilegeType.Compute.code or PrivilegeType.TotalRecovery.code
                            or PrivilegeType.TotalBackup.code or PrivilegeType.SingleCubeRecovery.code
                );
                healthReports.commit(report)
            } else {
                // lastGetSpacePair still holds the previous reading, so the report is cleared only
                // when space rises above 5 GB from 5 GB or less.
                val lastPair = lastGetSpacePair
                if (lastPair != null && lastPair.second <= 5 * 1024) {
                    healthReports.solveById(reportId)
                }
            }
            // The cache is updated only when a measurement was taken.
            lastGetSpacePair = Pair(currentTime, freeSpace)
        }
        return lastGetSpacePair!!.second
    }
}
