package kd.bos.olapServer.monitorReports

/**
 * A problem of the server, such as low disk space.
 * @param cubeName the cube it concerns, null for the whole server
 * @param deniedPrivileges the PrivilegeType codes, or-ed, refused while the report stands
 */
class HealthReport(
    val id: String,
    val cubeName: String?,
    val message: String,
    val level: HealthReportLevel,
    val deniedPrivileges: Int
)
