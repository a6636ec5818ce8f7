/*
 * Contract for values that can give their JSON form as escaped bytes.
 */
package pl.velrera.customdata.http;

public interface JsonValueInterface {
    byte[] getEscapedJsonValue();
}
