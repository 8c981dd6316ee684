package kd.bos.olapServer.monitorReports

import kd.bos.olapServer.security.IAccessStrategy

/**
 * A problem of the server, such as low disk space; while it stands, the workspace's access
 * strategies hold it as the rule that denies its privileges.
 * @param cubeName the cube it concerns, null for the whole server
 * @param deniedPrivileges the PrivilegeType codes, or-ed, refused while the report stands
 */
class HealthReport(
    val id: String,
    val cubeName: String?,
    val message: String,
    val level: HealthReportLevel,
    val deniedPrivileges: Int
) : IAccessStrategy
