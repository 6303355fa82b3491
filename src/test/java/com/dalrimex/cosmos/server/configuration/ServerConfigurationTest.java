/*
 * Loads the stock test configuration before each test and checks how findMethodByUrl matches a URL
 * and verb to a method. On a match it returns a UrlModel holding the named URL segments, and
 * otherwise null.
 */
package com.dalrimex.cosmos.server.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalrimex.cosmos.server.configuration.model.UrlModel;

import org.dom4j.DocumentException;
import org.junit.Before;
import org.junit.Test;

public class ServerConfigurationTest {
	private ServerConfiguration configuration;

	@Before
	public void load() throws DocumentException {
		configuration = new ServerConfiguration();
		configuration.load("src/test/resources/stockConfiguration.xml");
	}

	@Test
	public void findsPostMethodWithItsUrlParameters() {
		// The two trailing segments, 23 and 12, are bound to item and units, and no other values
		// are collected.
		UrlModel url = configuration.findMethodByUrl("/stock/rest/items/23/12", "POST");
		assertEquals("addItems", url.getMethodModel().getName());
		assertEquals(2, url.getUrlParameterValues().size());
		assertEquals("23", url.getUrlParameterValues().get("item"));
		assertEquals("12", url.getUrlParameterValues().get("units"));
	}

	@Test
	public void findsNothingForWrongVerbExtraSegmentOrOtherPrefix() {
		assertNull(configuration.findMethodByUrl("/stock/rest/items/23/12", "GET"));
		// An extra trailing segment makes the match fail instead of being ignored.
		assertNull(configuration.findMethodByUrl("/stock/rest/items/23/12/7", "POST"));
		assertNull(configuration.findMethodByUrl("/other/rest/items/23/12", "POST"));
	}

	@Test
	public void methodWithoutHttpAnswersAnyVerb() {
		// getItem matches all three verbs tried, and each time the single segment 5 is bound to
		// item.
		for (String verb : new String[] { "GET", "POST", "DELETE" }) {
			UrlModel url = configuration.findMethodByUrl("/stock/rest/items/5", verb);
			assertEquals("getItem", url.getMethodModel().getName());
			assertEquals("5", url.getUrlParameterValues().get("item"));
		}
	}

	@Test(expected = DocumentException.class)
	public void unreadableFileMakesLoadThrow() throws DocumentException {
		new ServerConfiguration().load("src/test/resources/missing.xml");
	}
}
