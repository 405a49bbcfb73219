/*
 * Registers the YouTeach program node with PolyScope: it supplies the id and title, loads the view
 * HTML from the classpath, allows children, and builds a new YouTeachNodeContribution for each
 * node.
 */
package com.ur.urcap.uring.impl;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.ProgramNodeService;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;

import java.io.InputStream;

public class YouTeachNodeService implements ProgramNodeService {

	@Override
	public String getId() {
		return "YouTeach";
	}

	@Override
	public String getTitle() {
		return "YouTeach";
	}

	@Override
	// Get the node view as an HTML document in an input stream.
	public InputStream getHTML() {

		// getResourceAsStream returns null if this path is missing from the jar.
		return getClass().getResourceAsStream("/com/ur/urcap/uring/impl/youteach_program_node.html");

	}

	@Override
	public boolean isDeprecated() {
		return false;
	}

	@Override
	public boolean isChildrenAllowed() {

		// Children must be allowed, because the contribution adds its MoveJ as a child of this
		// node.
		return true;
	}

	@Override
	public ProgramNodeContribution createNode(URCapAPI api, DataModel model) {

		return new YouTeachNodeContribution(api,model);
	}

}
