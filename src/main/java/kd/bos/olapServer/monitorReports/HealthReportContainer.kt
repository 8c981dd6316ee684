package kd.bos.olapServer.monitorReports

import kd.bos.olapServer.security.AccessStrategyCollection
import java.util.concurrent.ConcurrentHashMap

/**
 * Current health reports by id, each held by accessStrategies while it stands. A report committed
 * with an id in use replaces the older one.
 */
class HealthReportContainer(val accessStrategies: AccessStrategyCollection) {
    private val _reports = ConcurrentHashMap<String, HealthReport>()

    fun commit(report: HealthReport) {
        _reports.put(report.id, report)?.also { accessStrategies.remove(it) }
        accessStrategies.add(report)
    }

    fun solveById(id: String) {
        _reports.remove(id)?.also { accessStrategies.remove(it) }
    }
}
