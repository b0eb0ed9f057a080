/*
 * Two public strings, set once by the constructor.
 */
package model;

/**
 * A market: its label (the prefix of new group names) and a description.
 */
public class IndexInfo {
	public String prefix;
	public String name;

	public IndexInfo(String prefix, String name) {
		this.prefix = prefix;
		this.name = name;
	}
}
