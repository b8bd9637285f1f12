/*
 * Checks that a wiring-editor InputScheduler rebuilds its comma-separated record string unchanged,
 * stores true as "1", and that its edit popup fills the "s1" UI fields, where the id and scheduler
 * list both read "id,x", from the first and third record fields.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import plugins.wiringeditor.InputScheduler;

class InputSchedulerTest
{
	@Test
	void recordStringRoundTripsAndTheEditPopupSetsItsUIValues() throws Exception
	{
		// Record fields are: id, an empty field, "x", name and "0". toDBString is expected to give
		// back exactly this string.
		InputScheduler input = new InputScheduler("id,,x,name,0");
		assertEquals("id,,x,name,0", input.toDBString());
		input.setValue(true);
		assertEquals("1", input.getValue());
		assertEquals("page:scheduler.input.edit", input.select("p", true, false, "s1"));
		assertEquals("id,x", SystemState.ui.get("s1 input.id text"));
		assertEquals("name", SystemState.ui.get("s1 input.name text"));
		assertEquals("id,x", SystemState.ui.get("s1 input.scheduler list"));
	}
}
