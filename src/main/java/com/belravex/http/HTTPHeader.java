/*
 * Immutable name and value pair. The name keeps its case as given, and lookups in the request and
 * response classes compare names ignoring case.
 */
package com.belravex.http;

/**
 * One "Name: value" line of a request or response.
 */
public class HTTPHeader {

	private String name;
	private String value;

	public HTTPHeader(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
