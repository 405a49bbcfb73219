// Stand-in for PolyScope's URCap API: only what this plug-in calls.
package com.ur.urcap.api.domain.program.nodes.builtin.configurations.movenode;

public interface MoveNodeConfig {
}
