/*
 * Unchecked exception whose message the update status label displays.
 */
package com.solvefen.client;

public class ClientException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ClientException(String message) {
		super(message);
	}

}
