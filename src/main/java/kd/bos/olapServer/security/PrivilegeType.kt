package kd.bos.olapServer.security

/**
 * Operations a request may need; each code is one bit, so codes can be or-ed into a mask.
 */
enum class PrivilegeType(val code: Int) {
    Read(1),
    Compute(2),
    SingleCubeBackup(4),
    SingleCubeRecovery(8),
    TotalBackup(16),
    TotalRecovery(32)
}
