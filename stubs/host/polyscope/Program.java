// Stand-in for PolyScope: the program tree, its built-in move and waypoint nodes, value factories and script writer.
package polyscope;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.domain.program.ProgramModel;
import com.ur.urcap.api.domain.program.nodes.ProgramNode;
import com.ur.urcap.api.domain.program.nodes.ProgramNodeFactory;
import com.ur.urcap.api.domain.program.nodes.builtin.MoveNode;
import com.ur.urcap.api.domain.program.nodes.builtin.WaypointNode;
import com.ur.urcap.api.domain.program.nodes.builtin.configurations.movenode.MoveJMotionParameters;
import com.ur.urcap.api.domain.program.nodes.builtin.configurations.movenode.MoveNodeConfig;
import com.ur.urcap.api.domain.program.nodes.builtin.configurations.movenode.MoveNodeConfigFactory;
import com.ur.urcap.api.domain.program.nodes.builtin.configurations.waypointnode.BlendParameters;
import com.ur.urcap.api.domain.program.nodes.builtin.configurations.waypointnode.WaypointMotionParameters;
import com.ur.urcap.api.domain.program.nodes.builtin.configurations.waypointnode.WaypointNodeConfig;
import com.ur.urcap.api.domain.program.nodes.builtin.configurations.waypointnode.WaypointNodeConfigFactory;
import com.ur.urcap.api.domain.program.structure.TreeNode;
import com.ur.urcap.api.domain.program.structure.TreeStructureException;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.domain.validation.ErrorHandler;
import com.ur.urcap.api.domain.value.Pose;
import com.ur.urcap.api.domain.value.PoseFactory;
import com.ur.urcap.api.domain.value.ValueFactoryProvider;
import com.ur.urcap.api.domain.value.jointposition.JointPositionFactory;
import com.ur.urcap.api.domain.value.jointposition.JointPositions;
import com.ur.urcap.api.domain.value.simple.Angle;
import com.ur.urcap.api.domain.value.simple.AngularAcceleration;
import com.ur.urcap.api.domain.value.simple.AngularSpeed;
import com.ur.urcap.api.domain.value.simple.Length;
import com.ur.urcap.api.domain.value.simple.SimpleValueFactory;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Program implements ProgramModel, ProgramNodeFactory, ValueFactoryProvider, SimpleValueFactory, PoseFactory,
		JointPositionFactory {

	private final Map<ProgramNodeContribution, Tree> roots = new LinkedHashMap<ProgramNodeContribution, Tree>();

	/** Adds a node to the end of the program. */
	void add(ProgramNodeContribution node, boolean childrenAllowed) {
		roots.put(node, new Tree(null, childrenAllowed));
	}

	@Override
	public Tree getRootTreeNode(ProgramNodeContribution node) {
		return roots.get(node);
	}

	@Override
	public ProgramNodeFactory getProgramNodeFactory() {
		return this;
	}

	@Override
	public MoveNode createMoveNode() {
		return new Move();
	}

	@Override
	public WaypointNode createWaypointNode() {
		return new Waypoint();
	}

	@Override
	public SimpleValueFactory getSimpleValueFactory() {
		return this;
	}

	@Override
	public PoseFactory getPoseFactory() {
		return this;
	}

	@Override
	public JointPositionFactory getJointPositionFactory() {
		return this;
	}

	/**
	 * The unit argument is ignored and the number is kept as given; the URCap API keeps the unit
	 * with the value and converts it on request.
	 */
	@Override
	public AngularSpeed createAngularSpeed(double value, AngularSpeed.Unit unit) {
		return new Values("", value);
	}

	@Override
	public AngularAcceleration createAngularAcceleration(double value, AngularAcceleration.Unit unit) {
		return new Values("", value);
	}

	@Override
	public Pose createPose(double x, double y, double z, double rx, double ry, double rz, Length.Unit lengthUnit,
			Angle.Unit angleUnit) {
		// Both unit arguments are ignored here too, so the numbers are taken as metres and
		// radians.
		return new Values("p", x, y, z, rx, ry, rz);
	}

	@Override
	public JointPositions createJointPositions(double base, double shoulder, double elbow, double wrist1, double wrist2,
			double wrist3, Angle.Unit unit) {
		return new Values("", base, shoulder, elbow, wrist1, wrist2, wrist3);
	}

	static String number(double value) {
		return new DecimalFormat("0.######", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(value);
	}

	/** Metres and radians, or degrees per second (squared) for MoveJ speed and acceleration. */
	static class Values implements Pose, JointPositions, AngularSpeed, AngularAcceleration {
		final String prefix;
		final double[] values;

		Values(String prefix, double... values) {
			this.prefix = prefix;
			this.values = values;
		}

		@Override
		public String toString() {
			List<String> numbers = new ArrayList<String>();
			for (double value : values) {
				numbers.add(number(value));
			}
			return values.length == 1 ? numbers.get(0) : prefix + numbers;
		}
	}

	static class MoveJ implements MoveJMotionParameters, MoveNodeConfig {
		final Values speed;
		final Values acceleration;

		MoveJ(Values speed, Values acceleration) {
			this.speed = speed;
			this.acceleration = acceleration;
		}
	}

	static class Move implements MoveNode, MoveNodeConfigFactory {
		MoveJ config;

		@Override
		public MoveNodeConfigFactory getConfigFactory() {
			return this;
		}

		@Override
		public void setConfig(MoveNodeConfig config) {
			this.config = (MoveJ) config;
		}

		@Override
		public MoveJMotionParameters createMoveJMotionParameters(AngularSpeed jointSpeed, ErrorHandler speedErrorHandler,
				AngularAcceleration jointAcceleration, ErrorHandler accelerationErrorHandler) {
			// The error handlers are never called and no range is checked; the URCap API validates
			// speed and acceleration and reports through them.
			return new MoveJ((Values) jointSpeed, (Values) jointAcceleration);
		}

		@Override
		public MoveNodeConfig createMoveJConfig(MoveJMotionParameters motionParameters) {
			return (MoveJ) motionParameters;
		}

		@Override
		public String toString() {
			return config == null ? "MoveJ" : "MoveJ speed " + config.speed + " deg/s, acceleration " + config.acceleration + " deg/s2";
		}
	}

	static class Setting implements BlendParameters, WaypointMotionParameters {
		final String name;

		Setting(String name) {
			this.name = name;
		}
	}

	static class FixedPosition implements WaypointNodeConfig {
		final Values pose;
		final Values joints;
		final Setting blend;

		FixedPosition(Values pose, Values joints, Setting blend) {
			this.pose = pose;
			this.joints = joints;
			this.blend = blend;
		}
	}

	static class Waypoint implements WaypointNode, WaypointNodeConfigFactory {
		FixedPosition config;

		@Override
		public WaypointNodeConfigFactory getConfigFactory() {
			return this;
		}

		@Override
		public void setConfig(WaypointNodeConfig config) {
			this.config = (FixedPosition) config;
		}

		@Override
		public BlendParameters createNoBlendParameters() {
			return new Setting("no blend");
		}

		@Override
		public BlendParameters createSharedBlendParameters() {
			return new Setting("shared blend");
		}

		@Override
		public WaypointMotionParameters createSharedMotionParameters() {
			return new Setting("shared motion");
		}

		@Override
		public WaypointNodeConfig createFixedPositionConfig(Pose pose, JointPositions jointPositions,
				BlendParameters blendParameters, WaypointMotionParameters motionParameters) {
			// The motion parameters are dropped, and the blend and motion settings are only names,
			// not values taken from the program.
			return new FixedPosition((Values) pose, (Values) jointPositions, (Setting) blendParameters);
		}

		@Override
		public String toString() {
			return config == null ? "Waypoint (not set)" : "Waypoint pose " + config.pose + " joints " + config.joints + ", " + config.blend.name;
		}
	}

	/** A node in the tree; a move node added to it comes with its first waypoint. */
	public static class Tree implements TreeNode {
		final ProgramNode node;
		final boolean childrenAllowed;
		public final List<TreeNode> children = new ArrayList<TreeNode>();
		boolean locked;

		Tree(ProgramNode node, boolean childrenAllowed) {
			this.node = node;
			this.childrenAllowed = childrenAllowed;
		}

		@Override
		public void setChildSequenceLocked(boolean locked) {
			// The lock is only recorded for tree printing and changes nothing else in this stub.
			this.locked = locked;
		}

		@Override
		public TreeNode addChild(ProgramNode child) throws TreeStructureException {
			// This stub allows only a waypoint under a move node, and only a non-waypoint node
			// under any other node that allows children; a new move node always comes with one
			// unset waypoint.
			if (!childrenAllowed || (node instanceof Move) != (child instanceof Waypoint)) {
				throw new TreeStructureException(child + " cannot be a child of " + (node == null ? "this node" : node));
			}
			Tree tree = new Tree(child, child instanceof Move);
			children.add(tree);
			if (child instanceof Move) {
				tree.children.add(new Tree(new Waypoint(), false));
			}
			return tree;
		}

		@Override
		public List<TreeNode> getChildren() {
			return children;
		}

		@Override
		public ProgramNode getProgramNode() {
			return node;
		}

		void print(StringBuilder out, String indent) {
			if (node != null) {
				out.append(indent).append(node).append('\n');
			} else if (locked) {
				out.append(indent).append("(children locked)\n");
			}
			for (TreeNode child : children) {
				((Tree) child).print(out, node == null ? indent : indent + "  ");
			}
		}

		/** A move node writes a movej to each waypoint's joint positions. */
		void write(Script script) {
			if (node instanceof Move) {
				MoveJ config = ((Move) node).config;
				for (TreeNode child : children) {
					FixedPosition position = ((Waypoint) child.getProgramNode()).config;
					if (position != null) {
						script.appendLine("movej(" + position.joints + (config == null ? "" : ", a="
								+ number(Math.toRadians(config.acceleration.values[0])) + ", v="
								+ number(Math.toRadians(config.speed.values[0]))) + ")");
					}
				}
			}
		}
	}

	/** Writes a node's script; writeChildren writes the children of the node being written. */
	public static class Script implements ScriptWriter {
		final StringBuilder text = new StringBuilder();
		Tree tree;

		@Override
		public void appendLine(String line) {
			text.append(line).append('\n');
		}

		@Override
		public void appendRaw(String raw) {
			text.append(raw);
		}

		@Override
		public void writeChildren() {
			// Only move nodes in the tree write anything, each set waypoint giving one movej line;
			// PolyScope writes the script of every child node.
			for (TreeNode child : tree == null ? new ArrayList<TreeNode>() : tree.children) {
				((Tree) child).write(this);
			}
		}

		@Override
		public String toString() {
			return text.toString();
		}
	}
}
