/*
 * Holds a label and its pickable child labels as parsed from a server reply; both levels return
 * name from toString(), so list adapters and wheels display the name, or null when it is missing.
 * childLabel has no setter, so only a parser that writes fields directly can fill it, and it stays
 * null when the reply omits it.
 */
package com.talbetec.modle;

import java.io.Serializable;
import java.util.List;

/**
 * A topic label with its child labels (act 220), or one label of a topic (act 200). The wheels
 * show toString(), the name.
 */
public class Label {

	private String id;
	private String name;
	private List<ChildLabel> childLabel;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<ChildLabel> getChildLabel() {
		return childLabel;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * A label that can be picked. checked is kept on the client only.
	 */
	public static class ChildLabel implements Serializable {

		/**
		 * A fixed value, so a serialized ChildLabel stays readable after compatible field changes;
		 * checked is not transient and is serialized with the rest.
		 */
		private static final long serialVersionUID = 1L;

		private String id;
		private String name;
		private boolean checked;

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public boolean isChecked() {
			return checked;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
