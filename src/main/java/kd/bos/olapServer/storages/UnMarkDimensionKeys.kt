/*
 * Builds a full dimension key when the base keys cover only the leading dimensions, filling each
 * later dimension with the position of the partition's fixed member.
 */
package kd.bos.olapServer.storages

import kd.bos.olapServer.dataEntities.DimensionKeysBase
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.IPartitionItem

class UnMarkDimensionKeys(cube: Cube, partitionItem: IPartitionItem, baseKeys: IDimensionKeys) : DimensionKeysBase(cube) {
    private val _keys:IntArray

    override fun get(dimensionIndex: Int) = _keys[dimensionIndex]

    init {
        // With five dimensions and three base keys, indices 0 to 2 copy the base keys.
        _keys=IntArray(cube.dimensions.count){
            if( it < baseKeys.count){
                baseKeys[it]
            }else{
                partitionItem.getFixedMember(cube.dimensions[it]).position
            }
        }
    }
}
