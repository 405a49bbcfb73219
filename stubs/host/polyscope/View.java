// Stand-in for PolyScope: a node's view, bound from the node's HTML, that hands the user's input to the node.
package polyscope;

import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.ui.annotation.Input;
import com.ur.urcap.api.ui.annotation.Label;
import com.ur.urcap.api.ui.annotation.Select;
import com.ur.urcap.api.ui.component.InputEvent;
import com.ur.urcap.api.ui.component.InputRadioButton;
import com.ur.urcap.api.ui.component.SelectEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class View {

	private static final Pattern ELEMENT = Pattern.compile("<\\w+([^>]*)>");

	public final String id;
	public final Object node;
	public final Model model;
	public final Map<String, Widget> widgets = new LinkedHashMap<String, Widget>();
	private final Map<String, List<Method>> handlers = new LinkedHashMap<String, List<Method>>();

	/** Puts a component into each field bound with @Input, @Label or @Select, in the HTML's order. */
	View(String id, Object node, Model model, InputStream html) throws Exception {
		this.id = id;
		this.node = node;
		this.model = model;
		Map<String, String> groups = new LinkedHashMap<String, String>();
		// The page is not rendered as PolyScope does: only opening tags with a double-quoted id
		// attribute are read, to pair each id with its name attribute.
		Matcher element = ELEMENT.matcher(read(html));
		while (element.find()) {
			String elementId = attribute(element.group(1), "id");
			if (elementId != null) {
				groups.put(elementId, attribute(element.group(1), "name"));
			}
		}
		Map<String, Field> fields = new LinkedHashMap<String, Field>();
		for (Class<?> type = node.getClass(); type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (id(field) != null) {
					fields.put(id(field), field);
				}
			}
			for (Method method : type.getDeclaredMethods()) {
				if (id(method) != null) {
					handlers.computeIfAbsent(id(method), key -> new ArrayList<Method>()).add(method);
				}
			}
		}
		for (String fieldId : fields.keySet()) {
			if (!groups.containsKey(fieldId)) {
				throw new IllegalStateException("The view of " + id + " has no element with id \"" + fieldId + "\"");
			}
		}
		for (Map.Entry<String, String> entry : groups.entrySet()) {
			Field field = fields.get(entry.getKey());
			if (field != null) {
				Widget widget = new Widget(this, entry.getKey(), field.getType(), entry.getValue());
				field.setAccessible(true);
				field.set(node, widget);
				widgets.put(entry.getKey(), widget);
			}
		}
	}

	private static String read(InputStream html) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = html.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		html.close();
		return out.toString("UTF-8");
	}

	private static String attribute(String attributes, String name) {
		Matcher value = Pattern.compile("\\b" + name + "\\s*=\\s*\"([^\"]*)\"").matcher(attributes);
		return value.find() ? value.group(1) : null;
	}

	private static String id(AnnotatedElement element) {
		if (element.getAnnotation(Input.class) != null) {
			return element.getAnnotation(Input.class).id();
		}
		if (element.getAnnotation(Label.class) != null) {
			return element.getAnnotation(Label.class).id();
		}
		return element.getAnnotation(Select.class) == null ? null : element.getAnnotation(Select.class).id();
	}

	public Widget widget(String widgetId) {
		Widget widget = widgets.get(widgetId);
		if (widget == null) {
			throw new IllegalArgumentException("No component " + widgetId + " in the view of " + id + ". Known: " + widgets.keySet());
		}
		if (!widget.enabled || !widget.visible) {
			throw new IllegalArgumentException(widgetId + " is " + (widget.enabled ? "hidden" : "disabled"));
		}
		return widget;
	}

	/** A click on a button or radio button: ON_PRESSED, then ON_CHANGE. */
	public void press(String widgetId) {
		Widget widget = widget(widgetId);
		if (widget.type == InputRadioButton.class) {
			widget.setSelected();
		}
		fire(widgetId, (InputEvent) () -> InputEvent.EventType.ON_PRESSED);
		fire(widgetId, (InputEvent) () -> InputEvent.EventType.ON_CHANGE);
	}

	public void select(String widgetId, int index) {
		Widget widget = widget(widgetId);
		if (index < 0 || index >= widget.items.size()) {
			throw new IllegalArgumentException("No item " + index + " in " + widget);
		}
		widget.selectItemAtIndex(index);
	}

	public void type(String widgetId, String text) {
		widget(widgetId).setText(text);
		fire(widgetId, (InputEvent) () -> InputEvent.EventType.ON_CHANGE);
	}

	void selected(String widgetId) {
		fire(widgetId, (SelectEvent) () -> SelectEvent.EventType.ON_SELECT);
	}

	private void fire(String widgetId, Object event) {
		for (Method method : handlers.getOrDefault(widgetId, new ArrayList<Method>())) {
			if (method.getParameterTypes()[0].isInstance(event)) {
				try {
					method.setAccessible(true);
					method.invoke(node, event);
				} catch (InvocationTargetException e) {
					throw new IllegalStateException(widgetId + ": " + e.getCause(), e.getCause());
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	void open() {
		if (node instanceof InstallationNodeContribution) {
			((InstallationNodeContribution) node).openView();
		} else {
			((ProgramNodeContribution) node).openView();
		}
	}

	void close() {
		if (node instanceof InstallationNodeContribution) {
			((InstallationNodeContribution) node).closeView();
		} else {
			((ProgramNodeContribution) node).closeView();
		}
	}
}
