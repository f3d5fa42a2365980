package com.jalvofen.report.shared;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * <code>TabularData</code> holds rows of values, all of the same width.
 * A collection or an array gives one row per element (an element that is
 * itself an Object[] is a whole row, anything else a one-column row).
 */
public class TabularData {

	private List rows = new ArrayList();

	public TabularData(Collection c) {
		for (Iterator it = c.iterator(); it.hasNext();)
			addRow(it.next());
	}

	public TabularData(Object[] o) {
		this(Arrays.asList(o));
	}

	public TabularData(Object[][] o) {
		this(Arrays.asList((Object[]) o));
	}

	public TabularData(TabularData t) {
		rows.addAll(t.rows);
	}

	private void addRow(Object row) {
		Object[] r = row instanceof Object[] ? (Object[]) row : new Object[] {row};
		if (!rows.isEmpty() && r.length != getColumnCount())
			throw new IllegalArgumentException("a row of " + r.length
					+ " columns among rows of " + getColumnCount());
		rows.add(r);
	}

	public int getColumnCount() {
		return rows.isEmpty() ? 0 : ((Object[]) rows.get(0)).length;
	}

	public void clear() {
		rows.clear();
	}

	/**
	 * Appends the rows of <code>t</code>.
	 * @throws	IllegalArgumentException	when the widths differ
	 */
	public void addAll(TabularData t) {
		if (!rows.isEmpty() && !t.rows.isEmpty() && t.getColumnCount() != getColumnCount())
			throw new IllegalArgumentException(t.getColumnCount() + " columns added to "
					+ getColumnCount() + " columns");
		rows.addAll(t.rows);
	}

	/**
	 * The rows as "a, b; c, d".
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < rows.size(); i++) {
			Object[] r = (Object[]) rows.get(i);
			for (int j = 0; j < r.length; j++)
				sb.append(j > 0 ? ", " : i > 0 ? "; " : "").append(r[j]);
		}
		return sb.toString();
	}
}
