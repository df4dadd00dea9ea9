/*
 * Declares an empty class that holds no state and defines no behavior.
 */
package com.telrator.idspace.moteur;

public class CustomVideoRenderer
{
}
