/*
 * Registers the main YouRing program node. It supplies the id "YouRingNode", the title and the
 * HTML layout, does not allow child nodes, and creates a UringProgramNodeContribution bound to the
 * framework's data model for each node.
 */
package com.ur.urcap.uring.impl;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.ProgramNodeService;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;

import java.io.InputStream;

public class UringProgramNodeService implements ProgramNodeService {

	@Override
	public String getId() {
		return "YouRingNode";
	}

	@Override
	public String getTitle() {
		return "YouRing";
	}

	@Override
	public InputStream getHTML() {
		return this.getClass().getResourceAsStream("/com/ur/urcap/uring/impl/programnode.html");
	}

	@Override
	public boolean isDeprecated() {
		return false;
	}

	@Override
	public boolean isChildrenAllowed() {
		return false;
	}

	@Override
	public ProgramNodeContribution createNode(URCapAPI api, DataModel model) {
		return new UringProgramNodeContribution(api, model);
	}
}
