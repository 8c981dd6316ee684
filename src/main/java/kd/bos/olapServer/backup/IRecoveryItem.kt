/*
 * A backup entry that decodes and restores its own content.
 */
package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Decoder

interface IRecoveryItem {
    fun recovery(decoder: Decoder)
}
