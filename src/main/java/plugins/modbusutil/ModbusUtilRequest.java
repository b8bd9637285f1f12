/*
 * Holds one scheduled write from the file: its settings, plus statistics and flags that scheduler
 * events update and the page displays.
 */
package plugins.modbusutil;

class ModbusUtilRequest {
	String datapointName;
	String datapointValue;
	long intervalMillis; // milliseconds
	String variableName; // Null for no variable
	int lineNumber;
	boolean skip;
	long lastMeasuredIntervalMillis; // Display
	long lastRunTimeMillis;
	long minResponseTimeMillis; // Display
	long maxResponseTimeMillis; // Display
	boolean error;
	String description;

	ModbusUtilRequest(String datapointName, String datapointValue, long intervalMillis, String variableName, String description, int line) {
		this.datapointName = new String(datapointName);
		this.datapointValue = new String(datapointValue);
		this.intervalMillis = intervalMillis;
		// An empty variable or description is stored as null, which callers treat as absent.
		this.variableName = (variableName == null || variableName.length() == 0) ? null : new String(variableName);
		lineNumber = line;
		this.description = (description == null || description.length() == 0) ? null : new String(description);
		// The value -1 marks statistics that have no sample yet.
		this.lastMeasuredIntervalMillis = -1;
		this.minResponseTimeMillis = -1;
		this.maxResponseTimeMillis = -1;
	}
}
