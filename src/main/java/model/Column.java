/*
 * Display column settings held as public fields. The constructor stores each value without checks.
 */
package model;

/**
 * A display column: its title, width, unit and whether it is shown.
 */
public class Column {
	public String name;
	public int width;
	public String unit;
	public boolean visible;

	public Column(String name, int width, String unit, boolean visible) {
		this.name = name;
		this.width = width;
		this.unit = unit;
		this.visible = visible;
	}
}
