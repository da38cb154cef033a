/*
 * Record pairing a patrol name and type ID with a count.
 */
package com.syrovan.webservice;

public class CountedHistory {
	public int PatrolCount;
	public String PatrolName;
	public String PatrolTypeID;
}
