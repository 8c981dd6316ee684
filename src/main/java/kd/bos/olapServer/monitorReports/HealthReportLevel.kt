/*
 * Severity of a HealthReport; Error is its only level.
 */
package kd.bos.olapServer.monitorReports

enum class HealthReportLevel {
    Error
}
