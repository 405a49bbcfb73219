// Stand-in for PolyScope: a component of a node's view; it keeps its state and reports selections.
package polyscope;

import com.ur.urcap.api.ui.component.InputButton;
import com.ur.urcap.api.ui.component.InputRadioButton;
import com.ur.urcap.api.ui.component.InputTextField;
import com.ur.urcap.api.ui.component.LabelComponent;
import com.ur.urcap.api.ui.component.SelectDropDownList;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * One object stands for every kind of component, keeps what is set on it in public fields, and
 * lets its type field decide how toString describes it. A radio button clears the other widgets of
 * its view that share its non-null group, and an in-range list selection is passed to the view by
 * id.
 */
public class Widget implements InputButton, InputRadioButton, InputTextField, LabelComponent, SelectDropDownList {

	private final View view;
	public final String id;
	public final Class<?> type;
	private final String group;
	public String text = "";
	public boolean enabled = true;
	public boolean visible = true;
	public boolean selected;
	public BufferedImage image;
	public final List<Object> items = new ArrayList<Object>();
	public int selectedIndex = -1;

	Widget(View view, String id, Class<?> type, String group) {
		this.view = view;
		this.id = id;
		this.type = type;
		this.group = group;
	}

	@Override
	public void setText(String text) {
		this.text = text;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public void setImage(BufferedImage image) {
		this.image = image;
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	/** Radio buttons of one group in the HTML are exclusive. */
	@Override
	public void setSelected() {
		for (Widget widget : view.widgets.values()) {
			if (group != null && group.equals(widget.group)) {
				widget.selected = false;
			}
		}
		selected = true;
	}

	@Override
	public void addItem(Object item) {
		items.add(item);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getSelectedIndex() {
		return selectedIndex;
	}

	@Override
	public void removeAllItems() {
		items.clear();
		selectedIndex = -1;
	}

	/** A selection made by code reaches the node as a user's selection does. */
	@Override
	public void selectItemAtIndex(int index) {
		if (index >= 0 && index < items.size()) {
			selectedIndex = index;
			view.selected(id);
		}
	}

	/** Text as the user reads it, HTML markup left out. */
	public static String plain(Object text) {
		return String.valueOf(text).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
	}

	@Override
	public String toString() {
		String state = (enabled ? "" : " disabled") + (visible ? "" : " hidden");
		if (type == InputRadioButton.class) {
			return id + ": radio button" + (selected ? " selected" : "") + state;
		}
		if (type == SelectDropDownList.class) {
			List<String> names = new ArrayList<String>();
			for (Object item : items) {
				names.add(plain(item));
			}
			return id + ": list " + (selectedIndex < 0 ? "no selection" : selectedIndex + " \"" + names.get(selectedIndex) + "\"")
					+ " of " + names + state;
		}
		String kind = type == InputButton.class ? "button" : type == InputTextField.class ? "text field" : "label";
		String picture = image == null ? "" : " image " + image.getWidth() + "x" + image.getHeight();
		return id + ": " + kind + " \"" + plain(text) + "\"" + picture + state;
	}
}
