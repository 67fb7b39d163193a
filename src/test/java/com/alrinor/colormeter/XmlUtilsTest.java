/*
 * Writes a map holding one value of each type through XmlUtils.writeMapXml into memory, reads it
 * back with readMapXml and checks the two maps are equal.
 */
package com.alrinor.colormeter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class XmlUtilsTest {

	/* Each value type that AppConfig exports reads back with its type and value */
	@Test
	public void mapRoundTrip() throws Exception {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("_Version", 10000);
		// The label holds the XML special characters <, &, > and quotes, which must survive the
		// round trip.
		map.put("_label", "Night <&> \"day\"");
		map.put("DemoInstEnabled", true);
		map.put("Readout_0_Space", 0x0102);
		map.put("LastTs", 1765950000123L);
		map.put("Iso", 100.5f);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XmlUtils.writeMapXml(map, out);
		Map<String, ?> back = XmlUtils.readMapXml(new ByteArrayInputStream(out.toByteArray()));
		// HashMap equality compares boxed types too, so an Integer read back as a Long fails here.
		assertEquals(map, back);
	}
}
