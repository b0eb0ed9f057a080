/*
 * match starts null, and the caller reads it after the lookup.
 */
package model;

/**
 * Out parameter of AlertManager.findDuplicate.
 */
public class MatchHolder {
	public Alarm match = null;
}
