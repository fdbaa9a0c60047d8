/*
 * Produces random UUID strings that serve as entity IDs.
 */
package com.lansatec.tachoapp.datasource;

import java.util.UUID;

public class IdGenerator {
	
	public String generate() {
		return UUID.randomUUID().toString();
	}
	
}
