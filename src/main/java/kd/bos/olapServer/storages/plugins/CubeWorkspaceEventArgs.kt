package kd.bos.olapServer.storages.plugins

import kd.bos.olapServer.common.EventArgs
import kd.bos.olapServer.storages.CubeWorkspace

/**
 * Data of an event about a cube workspace: the context of the workspace's plugins, which is the
 * workspace itself.
 */
class CubeWorkspaceEventArgs(val cubeWorkspace: CubeWorkspace) : EventArgs()
