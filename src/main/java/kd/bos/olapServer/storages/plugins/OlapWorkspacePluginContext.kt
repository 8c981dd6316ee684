package kd.bos.olapServer.storages.plugins

import kd.bos.olapServer.storages.OlapWorkspace

/**
 * What the plugins of an OLAP workspace see of it.
 */
class OlapWorkspacePluginContext(val olapWorkspace: OlapWorkspace)
