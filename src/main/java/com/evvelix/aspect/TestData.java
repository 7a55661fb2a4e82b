package com.evvelix.aspect;

import java.util.Date;

/**
 * A plain object for Serializer.main to serialize.
 */
class TestData {
	private int number = 7;

	private String text = "text";

	private Date date = new Date();

	private int[] values = new int[] { 1, 2, 3 };

	private Object other = new Object();
}
