/*
 * Declares an empty class with no fields or methods.
 */
package com.telrator.idspace.menu_top.option;

public class StructApp {

}
