/*
 * Checks two rules for reading server JSON into models: a comment keeps a JSON null user_name as
 * null, and a Relations id above the int range is read whole as a long.
 */
package com.dalrolor.weima.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 服务器回答的 JSON 读成模型的规则 */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

	@Test
	public void nullFieldsOfACommentStayEmpty() throws Exception {
		AnyBarcodeComment comment = new AnyBarcodeComment("{\"id\":7,\"user_id\":null,\"user_name\":null,\"content\":\"好\"}");
		assertEquals(7, comment.getId());
		assertNull(comment.getUser_name());
		assertEquals("好", comment.getContent());
	}

	@Test
	public void relationIdBeyondIntStaysWhole() throws Exception {
		// 3000000000 is above Integer.MAX_VALUE, 2147483647, so an int could not hold it.
		assertEquals(3000000000L, new Relations("{\"id\":3000000000,\"watched\":true}").getId());
	}
}
