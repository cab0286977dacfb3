/*
 * Read-only reply holder; labelList stays null when the reply lacks it.
 */
package com.talbetec.modle;

import java.util.List;

/**
 * Reply of act 220: the labels, each with its child labels.
 */
public class ListLabel {

	private List<Label> labelList;

	public List<Label> getLabelList() {
		return labelList;
	}
}
