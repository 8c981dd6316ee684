package kd.bos.olapServer.common

/**
 * A server or metadata version, major.minor, ordered by major then minor.
 */
class Version(val major: Int, val minor: Int) : Comparable<Version> {

    override fun compareTo(other: Version): Int =
        if (major != other.major) major.compareTo(other.major) else minor.compareTo(other.minor)

    override fun toString(): String = "$major.$minor"

    companion object {
        /** The version in the manifest of the jar holding this class; null when run from classes. */
        val currentVersion: Version? by lazy {
            Version::class.java.`package`?.implementationVersion?.let { createVersion(it) }
        }

        /** Parses "5.3" (parts after the second are ignored); null when the text is not a version. */
        fun createVersion(text: String?): Version? {
            val parts = text?.trim()?.split('.') ?: return null
            if (parts.size < 2) return null
            val major = parts[0].toIntOrNull() ?: return null
            val minor = parts[1].toIntOrNull() ?: return null
            return Version(major, minor)
        }
    }
}
