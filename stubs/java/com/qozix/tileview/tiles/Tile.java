/*
 * Stand-in for the TileView library (com.qozix.tileview), which no Maven repository serves:
 * own small code, written from this project's calls only.
 */
package com.qozix.tileview.tiles;

/**
 * One tile of a detail level: its column, row and the data given with the level.
 */
public class Tile {

	private final int column;
	private final int row;
	private final Object data;

	public Tile(int column, int row, Object data) {
		this.column = column;
		this.row = row;
		this.data = data;
	}

	public int getColumn() {
		return column;
	}

	public int getRow() {
		return row;
	}

	public Object getData() {
		return data;
	}
}
