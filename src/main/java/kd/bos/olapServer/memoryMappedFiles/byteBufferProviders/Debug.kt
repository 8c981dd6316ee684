package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

object Debug {
    /**
     * Checked only when assertions are enabled (-ea).
     */
    fun Assert(condition: Boolean) {
        assert(condition)
    }

    /**
     * Always checked; throws IllegalArgumentException.
     */
    fun Require(condition: Boolean) {
        require(condition)
    }
}
