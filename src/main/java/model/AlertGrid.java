/*
 * The constructor fills all 27 cells, each named after its row, so no cell is null until one is
 * replaced.
 */
package model;

/**
 * The alarm rules of a position: 9 rows of 3 rules each, one row per watched quote value, plus the
 * program to call and the volume and price cycle watches.
 */
public class AlertGrid {
	public static class CallProgram {
		public boolean enabled = false;
		public boolean calledClose = false;
		public String program = "";
		public String parameter = "";
	}

	public static class CycleWatch {
		public boolean zoomIn = false;
		public boolean zoomOut = false;
		public Amount zoomInValue = new Amount();
		public Amount zoomOutValue = new Amount();
		public int cycle = 10;

		/**
		 * cycle is ignored, so a watch whose only change is its cycle still counts as empty.
		 */
		public boolean isEmpty() {
			return !zoomIn && !zoomOut && zoomInValue.getValue() == 0 && zoomOutValue.getValue() == 0;
		}
	}

	/**
	 * One name per row. Its length must stay 9 to match the constructor's loops.
	 */
	static String[] rowNames = { "现价", "涨幅", "涨跌", "换手率", "委比", "委差", "振幅", "成交量", "成交额" };

	public AlarmSetting[][] cells = new AlarmSetting[9][3];
	public boolean alarmEnabled = true;
	public CallProgram callProgram = new CallProgram();
	public CycleWatch bargain = new CycleWatch();
	public CycleWatch priceCycle = new CycleWatch();

	public AlertGrid() {
		for (int row = 0; row < 9; row++) {
			for (int col = 0; col < 3; col++) {
				cells[row][col] = new AlarmSetting(rowNames[row]);
			}
		}
	}

	/**
	 * row must be 0 to 8. A row is empty only when all three of its cells are.
	 */
	public boolean isRowEmpty(int row) {
		for (int col = 0; col < 3; col++) {
			if (!cells[row][col].isEmpty()) {
				return false;
			}
		}
		return true;
	}
}
