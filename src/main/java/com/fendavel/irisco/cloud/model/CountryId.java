/*
 * Empty class with no fields or methods; it only declares the type.
 */
package com.fendavel.irisco.cloud.model;

public class CountryId {
	
}
