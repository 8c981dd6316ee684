package kd.bos.olapServer.metadata.builds

import java.util.UUID

/**
 * Fills the formats a cube.json leaves out: a dimension's dataFormat is "rk" for continuous data
 * and "dk" otherwise, its indexFormat "mv3", a measure's dataFormat "object"; members without an
 * id get a new one.
 */
class FileFormatChecker(path: String, private val builder: CubeBuilder) {

    fun repair() {
        for (dim in builder.dimensions) {
            if (dim.dataFormat.isEmpty()) {
                dim.dataFormat = if (dim.continuousData) "rk" else "dk"
            }
            if (dim.indexFormat.isEmpty()) {
                dim.indexFormat = "mv3"
            }
            for (member in dim.members) {
                if (member.id == null) {
                    member.id = UUID.randomUUID()
                }
            }
        }
        for (measure in builder.measures) {
            if (measure.dataFormat.isEmpty()) {
                measure.dataFormat = "object"
            }
        }
    }
}
