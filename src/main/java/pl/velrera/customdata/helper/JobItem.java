/*
 * Declares an empty class with no fields or methods.
 */
package pl.velrera.customdata.helper;

public class JobItem{
}
