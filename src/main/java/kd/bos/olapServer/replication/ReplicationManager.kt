/*
 * Holds this process's replication role as a singleton: at most one master or slave endpoint,
 * built from replication.xml in init and swapped by the role-switch methods. The status sits in an
 * atomic reference, and each successful change through the setter or compareAndSetStatus swaps the
 * workspace's status access strategy and updates the logger, so access rules follow the role.
 * Backup and recovery claim a temporary status by compare-and-set and restore the earlier status
 * in finally blocks, which makes a second concurrent backup or recovery fail. init must run first,
 * because the role switches, replay, backup, recovery and the VIP check dereference the stored
 * workspace, config or context.
 */
package kd.bos.olapServer.replication

import java.net.NetworkInterface
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicReference

import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.security.IAccessStrategy
import kd.bos.olapServer.security.StatusAccessStrategy
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res

import org.slf4j.Logger
import org.slf4j.LoggerFactory

object ReplicationManager {
    /// 主端
    private var _master: IReplicationMaster? = null

    /**
     * Throws a NullPointerException when no master is running, so callers check enableMaster
     * first.
     */
    val master: IReplicationMaster
        get() = _master!!

    public val enableMaster: Boolean
        get() = _master != null

    /// 备端
    private var _slave: IReplicationSlave? = null

    public val slave: IReplicationSlave
        get() = _slave!!

    public val enableSlave: Boolean
        get() = _slave != null

    /**
     * Cube ids whose changes replication skips; id 0 stands for every cube, as isDisable shows.
     */
    private val disableCubes = CopyOnWriteArraySet<Int>()
    private var _conf: ReplicationConf? = null
    private var _olap: OlapWorkspace? = null
    /**
     * Starts as None; close writes None straight into this reference without going through
     * updateAccessStrategies.
     */
    private val _status: AtomicReference<ReplicationStatus> = AtomicReference(ReplicationStatus.None)
    /**
     * The setter stores the value unconditionally; use compareAndSetStatus when the change depends
     * on the current status.
     */
    var status: ReplicationStatus
        get() = _status.get()
        set(value) {
            _status.set(value)
            updateAccessStrategies(value)
        }

    private var _statusStrategy: IAccessStrategy? = null

    val logger: OlapLogger

    init {
        val logger: Logger = LoggerFactory.getLogger("ReplicationLog")
        this.logger = OlapLogger(logger, _olap, status)
    }

    /// 带锁的status访问,不应该在其他线程中修改当前的_status
    @Synchronized
    private fun updateAccessStrategies(value: ReplicationStatus) {
        logger.status = value
        // The previous strategy is removed before the new one is added, so this object keeps at
        // most one StatusAccessStrategy in the workspace list.
        _statusStrategy?.also { _olap!!.accessStrategies.remove(it) }
        _statusStrategy = StatusAccessStrategy(value)
        _olap!!.accessStrategies.add(_statusStrategy!!)
        logger.info { "set new status:${value}" }
    }

    /**
     * Strategies are updated only when the swap succeeds; a false return leaves both status and
     * strategies unchanged.
     */
    public fun compareAndSetStatus(expect: ReplicationStatus, update: ReplicationStatus): Boolean {
        val ret = _status.compareAndSet(expect, update)
        if (ret) {
            updateAccessStrategies(update)
        }
        return ret
    }

    /// 主从切换线程，关闭时等待其结束
    var switchThread: Thread? = null

    /// 全局这个函数调用不支持多线程安全竞争,均不做判断,一定是在初始化或者关闭的调用情况下使用
    private var _context:ReplicationContext? = null
    public fun init(olap: OlapWorkspace,confPath: String,context:ReplicationContext) {
        _olap = olap
        logger.setOlapWorkspace(olap)
        _context = context // 防止后面改变主从切换使用
        var configFile = Paths.get(confPath, "replication.xml").toFile()
        // Returning here leaves _conf null, so enableMaster and enableSlave stay false and
        // getBackupPath returns an empty string.
        if (!configFile.exists()) {
            // 配置文件已不存在表示不需要启用主从
            return
        }
        _conf = ReplicationConf.read(configFile)
        // A node configured as both master and slave fails init with
        // ReplicationManagerException_2.
        if (_conf!!.get_master().masterReplication && _conf!!.get_slave().slaveReplication) {
            _conf!!.checkValid()
            throw Res.getRuntimeException(Res.ReplicationManagerException_2)
        }

        if (_conf!!.get_master().masterReplication) {
            _conf!!.checkValid()
            // start runs before the assignment, so if start throws, _master stays null.
            ReplicationMaster(_conf!!,olap,context).also { it.start();_master = it }
        }
        if (_conf!!.get_slave().slaveReplication) {
            ReplicationSlave(_conf!!,olap,context).also { it.start();_slave = it }
        }
    }
    public fun getBackupPath():String{
        if(_conf == null){
            return ""
        } else{
            return _conf!!.get_node().backupPath
        }
    }

    public fun disableCube(cubeId: Int) {
        disableCubes.add(cubeId)
    }

    public fun enableCube(cubeId: Int) {
        disableCubes.remove(cubeId)
    }

    /** The master's redo when this is the master of rootPath's OLAP and replication does not skip cube cubeId. */
    public fun masterRedo(rootPath: String, cubeId: Int): LocalRedo? =
        _master?.localRedo?.takeIf { it.path == LocalRedo.folderOf(rootPath) && !isDisable(cubeId) }

    public fun isDisable(cubeId: Int): Boolean {
        // Example: with disableCubes holding {0}, isDisable(7) is true; cubeId -1 counts as
        // disabled whatever the set holds.
        return disableCubes.contains(cubeId) or disableCubes.contains(0) or (cubeId == -1)
    }

    public fun slaveToMaster() {
        _slave?.close()
        _slave = null
        // The new master reuses the conf, workspace and context kept by init; _conf!! throws if
        // init returned early for lack of replication.xml.
        _master = ReplicationMaster(_conf!!,_olap!!,_context!!).also { it.start() }
    }

    /// 该函数将会在外部单线程中被使用
    public fun masterToSlave() {
        _master?.close()
        _master = null
        var tempSlave = ReplicationSlave(_conf!!,_olap!!,_context!!)
        // Up to ten start attempts, one second apart; after the tenth failure the temporary slave
        // is closed and _slave stays null, so neither role is enabled.
        for (i in 1..10) {
            try {
                tempSlave.start()
                logger.info { "start成功" }
                _slave = tempSlave
                break
            } catch (ex: Exception) {
                Thread.sleep(1000)
                logger.warn { "第${i}次尝试连接新MASTER，失败" }
                if (i == 10) {
                    logger.error(ex) { "主自动切换为从，失败" }
                    tempSlave.close()
                }
            }
        }
    }

    /// 获取当前是VIP的唯一方法
    public fun isVipHost(): Boolean {
        val e = NetworkInterface.getNetworkInterfaces();
        while (e.hasMoreElements()) {
            val item = e.nextElement()
            for (interfaceAddress in item.interfaceAddresses) {
                // Compares the textual form of every local interface address with the configured
                // VIP; a match means this host holds the VIP.
                if (interfaceAddress.address.hostAddress == _conf!!.get_node().getVip()) {
                    if(_status.get() == ReplicationStatus.Slave){
                        logger.info { "VIP: " + interfaceAddress.address.hostAddress + ", 状态："+ status }
                    }
                    return true
                }
            }
        }
        return false
    }

    public fun canSwitch(): Boolean {
        // Without a master a switch is always allowed; with one, it depends on the workspace being
        // free.
        return if (enableMaster) _olap!!.isFree else true
    }

    // 进行自动备份功能
    // 参数应该放在前端进行效验,所以这里不再做另一层效验
    public fun backupOlap(type: BackupType){
        // The slave path is tried first; the finally block restores Slave even when the backup
        // throws.
        if(compareAndSetStatus(ReplicationStatus.Slave,ReplicationStatus.Backup)){
            try {
                if(type == BackupType.Total){
                    _slave?.totalBackup()
                }
                else if(type == BackupType.Increment){
                    _slave?.incrementBackup()
                }
            }
            finally {
                compareAndSetStatus(ReplicationStatus.Backup,ReplicationStatus.Slave)
            }
        }else{
            // Reached when the node is not Slave; any status other than Master, such as None,
            // Recover or a backup already running, ends in ReplicationManagerException_3.
            if(_status.get() == ReplicationStatus.Master) _master?.checkCanTotalBackup()
            if(compareAndSetStatus(ReplicationStatus.Master,ReplicationStatus.Backup)){
                try{
                    if(type == BackupType.Total){
                        _master?.totalBackup()
                    }
                    else if(type == BackupType.Increment){
                        _master?.incrementBackup()
                    }
                }
                finally {
                    compareAndSetStatus(ReplicationStatus.Backup,ReplicationStatus.Master)
                }
            }else{
                throw Res.getRuntimeException(Res.ReplicationManagerException_3,_status.get())
            }
        }
    }

    public fun replayRedo(controlConfig: ControlConfig,redoPath:String){
        // Equal start and end LSNs mean there is nothing to replay, so no coordinator is started.
        val slaveContext = SlaveLSNContext(controlConfig.recoveryStartLSN,controlConfig.recoveryEndLSN)
        if(controlConfig.recoveryStartLSN == controlConfig.recoveryEndLSN){
            return
        }
        val coordinator = ReplayCoordinator(_olap!!,slaveContext,redoPath,null)
        coordinator.start()
        // Polls every 10 ms until the read position reaches recoveryEndLSN, or closes the
        // coordinator and throws once it reports an error.
        while (true){
            if(coordinator.isError()){
                coordinator.close()
                throw Res.getRuntimeException(Res.ReplicationManagerException_1)
            }
            // The check is equality, so the loop ends only when the read position lands exactly on
            // recoveryEndLSN.
            if(slaveContext.nextReadPage == controlConfig.recoveryEndLSN){
                break
            }
            Thread.sleep(10)
        }
        coordinator.close()
        // A record of the last pages may fail after they were read.
        if (coordinator.isError()) throw Res.getRuntimeException(Res.ReplicationManagerException_1)
    }

    // 进行自动恢复功能
    // 参数应该放在前端进行效验,所以这里不再做另一层效验
    public fun recoveryOlap(backupPath:String){
        // Recovery may start only from None; a master, slave, backup or running recovery status
        // throws ReplicationManagerException_4.
        if(!compareAndSetStatus(ReplicationStatus.None,ReplicationStatus.Recover)){
            throw Res.getRuntimeException(Res.ReplicationManagerException_4,_status.get())
        }
        try{
            OlapBackupRecover(_olap!!,_conf!!).recovery(backupPath)
        }catch (e:Exception){
            logger.error { "数据恢复失败。异常信息 $e：" + e.stackTrace.joinToString(separator = "\n\t") }
            throw e // 由上层进行再抛出
        }finally {
            // Returns the status to None whether the recovery succeeded or threw.
            compareAndSetStatus(ReplicationStatus.Recover,ReplicationStatus.None)
        }
    }

    public fun close() {
        // Waits for a running role switch first, so a switch cannot start a new master or slave
        // after they are closed.
        switchThread?.join()
        logger.info { this::class.java.simpleName + " close()" }
        if (enableMaster) {
            _master?.close()
            _master = null
        }
        if (enableSlave) {
            _slave?.close()
            _slave = null
        }
        disableCubes.clear()
        // Set directly, so the last StatusAccessStrategy added to the workspace is not removed
        // here.
        _status.set(ReplicationStatus.None)
    }
}
