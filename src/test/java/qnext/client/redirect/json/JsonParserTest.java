package qnext.client.redirect.json;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class JsonParserTest {

	/** A parser used again keeps no position from its last input, so valid JSON still parses. */
	@Test
	public void secondParseOnTheSameParserReadsValidInput() {
		JsonParser parser = new JsonParser();
		assertEquals(Long.valueOf(7), parser.parse("7"));
		assertEquals(Arrays.asList(Long.valueOf(5)), parser.parse("[5]"));
	}

	/** An integer too long for a long, such as a 20-digit id, still gives a value. */
	@Test
	public void integerBeyondLongRangeGivesADouble() {
		assertEquals(Double.valueOf(1.0E19), new JsonParser().parse("10000000000000000000"));
	}
}
