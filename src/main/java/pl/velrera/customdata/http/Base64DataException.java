/*
 * Checked exception, an IOException subtype, that carries only a detail message about Base64 data.
 */
package pl.velrera.customdata.http;

import java.io.IOException;

public class Base64DataException extends IOException {
    public Base64DataException(String detailMessage) {
        super(detailMessage);
    }
}
