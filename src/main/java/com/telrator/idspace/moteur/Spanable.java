/*
 * Declares an empty class with no fields or methods.
 */
package com.telrator.idspace.moteur;

public class Spanable {
}
