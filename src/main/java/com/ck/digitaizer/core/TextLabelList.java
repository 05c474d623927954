package com.ck.digitaizer.core;

import java.util.ArrayList;

/*
 * Simple array list to hold TextLabels.
 */
public class TextLabelList extends ArrayList<TextLabel>
{
	/**
	 * A fixed id keeps the serialized form stable when the class changes.
	 */
	private static final long serialVersionUID = 7816459008404822276L;
}
