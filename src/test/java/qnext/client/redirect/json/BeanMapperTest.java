/*
 * Checks that BeanMapper.convert fills an EmailGroup from a map shaped like parsed JSON and keeps
 * both member names of the list property, in order.
 */
package qnext.client.redirect.json;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import qnext.client.server.storage.EmailGroup;

public class BeanMapperTest {

	/** An e-mail group's member list, as the login reply carries it, keeps its names. */
	@Test
	public void listPropertyKeepsItsElements() {
		Map<String, Object> group = new HashMap<String, Object>();
		group.put("name", "Family");
		group.put("members", new ArrayList<Object>(Arrays.asList("bob@mail.example", "carol@mail.example")));
		EmailGroup converted = (EmailGroup) new BeanMapper().convert(EmailGroup.class, group);
		assertEquals(Arrays.asList("bob@mail.example", "carol@mail.example"), converted.getMembers());
	}
}
